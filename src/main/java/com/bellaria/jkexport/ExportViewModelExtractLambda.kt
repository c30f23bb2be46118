@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.bellaria.jkexport

import android.app.Application
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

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
        val stream = (`$progress` as ExportViewModel).getApplication<Application>().contentResolver.openInputStream(`$msg` as Uri)!!
        // use closes the stream even if reading fails; a null stream from the resolver throws
        // before this.
        return stream.use { String(it.readBytes(), Charsets.UTF_8) }
      }
    }
  }
}
