@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.bellaria.jkexport

import android.net.Uri
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Several coroutine bodies share this class; `$classId` selects which one runs.
class ExportViewModelExtractLambda(val `$classId`: Int, val `$progress`: Any?, val `$msg`: Any?) : suspend (CoroutineScope) -> Any? {

  constructor(`$classId`: Int, `$msg`: Any?) : this(`$classId`, null, `$msg`)

  @Suppress("UNCHECKED_CAST")
  override suspend fun invoke(scope: CoroutineScope): Any? {
    when (`$classId`) {
      0 -> {
        // Report a progress message to the callback.
        (`$progress` as (String) -> Unit)(`$msg` as String)
        return Unit
      }
      1 -> {
        // Replace the running cursor animation with a new job; the new job is
        // stored only if no other job was stored in the meantime.
        val state = `$msg` as CursorAnimationState
        // The previous job is taken out and the slot cleared, so the compare-and-set below can
        // store the new job; the taken job is handed to the new one.
        val previousJob = state.animationJob.getAndSet(null)
        val animationJob = state.animationJob
        val job = scope.launch { ExportViewModelOpenDumpFileLambda(4, previousJob, state).invoke(this) }
        // The loop retries only while the slot is still empty; once any other job has been stored,
        // this job is not stored and false is returned.
        while (true) {
          if (animationJob.compareAndSet(null, job)) return true
          if (animationJob.get() != null) return false
        }
      }
      2 -> {
        // Observe the lifecycle once it is initialized, otherwise cancel the scope's job.
        val impl = `$msg` as LifecycleCoroutineScopeImpl
        val lifecycle = impl.lifecycle
        // DESTROYED ranks below INITIALIZED, so a destroyed lifecycle cancels the scope instead of
        // gaining an observer.
        if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
          lifecycle.addObserver(impl)
        } else {
          scope.coroutineContext[Job]?.cancel(null)
        }
        return Unit
      }
      else -> {
        // Read the whole content behind the uri as UTF-8 text.
        val stream = (`$progress` as ExportViewModel).application.contentResolver.openInputStream(`$msg` as Uri)!!
        // use closes the stream even if reading fails; a null stream from the resolver throws
        // before this.
        return stream.use { String(it.readBytes(), Charsets.UTF_8) }
      }
    }
  }
}
