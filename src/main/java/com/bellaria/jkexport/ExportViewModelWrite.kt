package com.bellaria.jkexport

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun ExportViewModel.write(done: String, uri: Uri, text: String) = run("Saving…") {
    withContext(Dispatchers.IO) { ExportViewModelWriteLambda(0, uri, text, this@write)(this) }
    // Runs only after the write returns; if it throws, the error shows instead.
    message = done
}
