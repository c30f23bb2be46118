/*
 * Forwards each input-method call to a RecordingInputConnection until the connection is closed,
 * after which every forwarding method returns a neutral result of false, 0 or null.
 * closeConnection is the only place the delegate is cleared: it closes the delegate, drops the
 * reference and then passes this wrapper to the onConnectionClosed callback, so later calls from
 * the input method no longer reach the recording connection. Three methods never consult the
 * delegate: commitContent and reportFullscreenMode always return false, and getHandler always
 * returns null. The delegate field has no synchronization, and each method reads it once into a
 * local.
 */
package androidx.compose.ui.text.input;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import androidx.compose.foundation.text.input.internal.RecordingInputConnection;

import kotlin.collections.AbstractMap$$ExternalSyntheticLambda0;

public class NullableInputConnectionWrapperApi24 implements InputConnection {

   /**
    * Null once closeConnection has run; every forwarding method tests it before use and falls back
    * to its neutral result.
    */
   public RecordingInputConnection delegate;
   /**
    * Receives this wrapper once, when closeConnection finds a live delegate.
    */
   public final AbstractMap$$ExternalSyntheticLambda0 onConnectionClosed;

   public NullableInputConnectionWrapperApi24(RecordingInputConnection delegate, AbstractMap$$ExternalSyntheticLambda0 onConnectionClosed) {
      this.onConnectionClosed = onConnectionClosed;
      this.delegate = delegate;
   }

   @Override
   public final boolean commitCorrection(CorrectionInfo correctionInfo) {
      // The field is read once into a local so the null test and the call use the same reference;
      // every forwarding method below repeats this pattern.
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.commitCorrection(correctionInfo);
      } else {
         // A closed connection reports the correction as not applied.
         result = false;
      }

      return result;
   }

   @Override
   public final boolean clearMetaKeyStates(int states) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.clearMetaKeyStates(states);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean commitCompletion(CompletionInfo correctionInfo) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.commitCompletion(correctionInfo);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
      // Rich content is refused even while a delegate is attached, because this method never
      // forwards to it.
      return false;
   }

   @Override
   public final boolean commitText(CharSequence text, int newCursorPosition) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.commitText(text, newCursorPosition);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.deleteSurroundingText(beforeLength, afterLength);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean endBatchEdit() {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         // Routes to endBatchEditInternal rather than an endBatchEdit method on the delegate,
         // while beginBatchEdit forwards to beginBatchEdit directly; the returned flag passes
         // through unchanged.
         result = delegate.endBatchEditInternal();
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean finishComposingText() {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.finishComposingText();
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final int getCursorCapsMode(int reqModes) {
      RecordingInputConnection delegate = this.delegate;
      int result;
      if (delegate != null) {
         result = delegate.getCursorCapsMode(reqModes);
      } else {
         // Zero means no capitalization mode applies at the cursor.
         result = 0;
      }

      return result;
   }

   @Override
   public final ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
      RecordingInputConnection delegate = this.delegate;
      ExtractedText result;
      if (delegate != null) {
         result = delegate.getExtractedText(request, flags);
      } else {
         // Null tells the input method that no extracted text is available.
         result = null;
      }

      return result;
   }

   @Override
   public final Handler getHandler() {
      // No handler is offered, whether or not a delegate is attached.
      return null;
   }

   @Override
   public final CharSequence getSelectedText(int flags) {
      RecordingInputConnection delegate = this.delegate;
      CharSequence result;
      if (delegate != null) {
         result = delegate.getSelectedText(flags);
      } else {
         result = null;
      }

      return result;
   }

   @Override
   public final CharSequence getTextAfterCursor(int length, int flags) {
      RecordingInputConnection delegate = this.delegate;
      CharSequence result;
      if (delegate != null) {
         result = delegate.getTextAfterCursor(length, flags);
      } else {
         result = null;
      }

      return result;
   }

   @Override
   public final CharSequence getTextBeforeCursor(int length, int flags) {
      RecordingInputConnection delegate = this.delegate;
      CharSequence result;
      if (delegate != null) {
         result = delegate.getTextBeforeCursor(length, flags);
      } else {
         result = null;
      }

      return result;
   }

   @Override
   public final boolean performContextMenuAction(int id) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.performContextMenuAction(id);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean performEditorAction(int editorAction) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.performEditorAction(editorAction);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean performPrivateCommand(String action, Bundle data) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.performPrivateCommand(action, data);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean reportFullscreenMode(boolean enabled) {
      // Fullscreen mode changes are never forwarded to the delegate.
      return false;
   }

   @Override
   public final boolean requestCursorUpdates(int cursorUpdateMode) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.requestCursorUpdates(cursorUpdateMode);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean sendKeyEvent(KeyEvent event) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.sendKeyEvent(event);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean setComposingRegion(int start, int end) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.setComposingRegion(start, end);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean setComposingText(CharSequence text, int newCursorPosition) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.setComposingText(text, newCursorPosition);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean setSelection(int start, int end) {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.setSelection(start, end);
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final boolean beginBatchEdit() {
      RecordingInputConnection delegate = this.delegate;
      boolean result;
      if (delegate != null) {
         result = delegate.beginBatchEdit();
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public final void closeConnection() {
      RecordingInputConnection delegate = this.delegate;
      // A second call finds the field null and does nothing, so the delegate is closed and the
      // callback fires at most once per wrapper.
      if (delegate != null) {
         if (delegate != null) {
            delegate.closeConnection();
         }

         // Cleared before the callback runs, so anything the callback does with this wrapper
         // already sees it closed and gets neutral results.
         this.delegate = null;
         this.onConnectionClosed.invoke(this);
      }

   }
}
