/*
 * Starts the app: it hands AppUpdater the application context, empties the update download folder,
 * starts an update check and shows AppRoot. AppRoot builds the view model and three launchers, one
 * to open a dump and two to write text, and passes them to the screen inside a Scaffold.
 */
package com.bellaria.jkexport

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.lifecycleScope
import com.bellaria.jkexport.update.AppUpdater
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This is set first because the sweep and the update check below both read it.
        AppUpdater.appContext = applicationContext.applicationContext
        // Sweep stale update downloads from previous runs — best-effort.
        runCatching {
            val dir = File(AppUpdater.appContext.cacheDir, "updates")
            dir.mkdirs()
            // listFiles() returns null when the folder can't be listed, so the sweep then does
            // nothing.
            dir.listFiles()?.forEach { it.delete() }
        }
        // Non-blocking update check on launch.
        lifecycleScope.launch {
            // This runs in lifecycleScope, so onCreate doesn't wait for it, and the check is
            // cancelled if the activity is destroyed.
            AppUpdater.checkForUpdates()
        }
        setContent { AppRoot() }
    }
}

/** The export screen with its model and pickers: the fuller form of [ExportScreen]. */
@Composable
fun AppRoot() {
    MaterialTheme {
        val model: ExportViewModel = viewModel()
        // The picker gives null when the user backs out, and then nothing is opened.
        val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) model.openDumpFile(uri)
        }
        val save = rememberWriteLauncher(model, "Menu file saved") { menuFileText(model) }
        val raw = rememberWriteLauncher(model, "Raw dump saved") { rawDumpText(model) }
        Scaffold(topBar = { ExportTopBar() }) { padding ->
            ExportScreenContent(model, open, save, raw, LocalContext.current)(padding)
        }
    }
}
