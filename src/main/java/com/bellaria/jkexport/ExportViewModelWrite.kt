package com.bellaria.jkexport

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ExportViewModel.write(done: String, uri: Uri, text: String) {
    withContext(Dispatchers.IO) { writeInBackground(uri, text) }
    // Runs only after the write returns; if it throws, message keeps its old value.
    message = done
}
