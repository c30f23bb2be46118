/*
 * Renders a Compose card that reads the shared AppUpdater.state and turns it into a status line, a
 * button label, a busy flag and a click action, then shows the installed version and, while
 * downloading, a progress bar. Each state branch assigns the same five locals, and the handlers
 * call back into AppUpdater to check, download or install. Installing opens the system installer
 * on a FileProvider URI for the downloaded file, and a local flag raises a dialog that leads to
 * the unknown-sources settings screen. parse builds an AppUpdater.Manifest from a JSON string.
 */
package com.bellaria.jkexport.update

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * An "About & updates" card. Shows the installed version + the
 * current update state and a single context-aware action button.
 */
@Composable
fun AppUpdateCard(
    modifier: Modifier = Modifier,
) {
    // Activities are started from this composition's context, while the package manager and
    // FileProvider calls use AppUpdater.appContext.
    val ctx = LocalContext.current
    // Coroutines launched in this scope are cancelled when the card leaves the composition.
    val scope = rememberCoroutineScope()
    val state = AppUpdater.state
    // Only the Install handler sets this, when the installer was not launched; every dialog button
    // and dismissal clears it.
    var showSettings by remember { mutableStateOf(false) }

    // These vals have no initializers, so Kotlin requires every branch of the when to assign all
    // five before they are read.
    val label: String
    val detail: String
    val buttonText: String
    val busy: Boolean
    val onClick: () -> Unit
    // Binding s smart-casts each branch, so it can read manifest, progress or message directly.
    when (val s = state) {
        is AppUpdater.State.Idle -> {
            label = "Tap Check to look for a newer version."
            buttonText = "Check"
            busy = false
            onClick = { scope.launch { AppUpdater.checkForUpdates() } }
            detail = label
        }
        is AppUpdater.State.Checking -> {
            label = "Checking for updates…"
            buttonText = "Checking…"
            busy = true
            onClick = { scope.launch { AppUpdater.checkForUpdates() } }
            detail = label
        }
        is AppUpdater.State.UpToDate -> {
            label = "You're on the latest version."
            buttonText = "Check"
            busy = false
            onClick = { scope.launch { AppUpdater.checkForUpdates() } }
            detail = label
        }
        is AppUpdater.State.Available -> {
            val notes = s.manifest.notes
            // Notes go on a new line only if they are not blank. For example, "2.1" with notes
            // "Fixes" gives "Version 2.1 is available.\nFixes".
            label = "Version ${s.manifest.versionName} is available." +
                (if (notes.isNotBlank()) "\n$notes" else "")
            buttonText = "Download"
            busy = false
            onClick = { scope.launch { AppUpdater.downloadUpdate() } }
            detail = label
        }
        is AppUpdater.State.Downloading -> {
            // progress is shown as a fraction scaled to percent, and toInt truncates, so 0.427
            // shows as 42%.
            label = "Downloading ${s.manifest.versionName}… ${(s.progress * 100).toInt()}%"
            buttonText = "Downloading…"
            busy = true
            onClick = { scope.launch { AppUpdater.checkForUpdates() } }
            detail = label
        }
        is AppUpdater.State.ReadyToInstall -> {
            label = "Version ${s.manifest.versionName} is ready to install."
            buttonText = "Install"
            busy = false
            onClick = {
                var launched = false
                val st = AppUpdater.state
                if (st is AppUpdater.State.ReadyToInstall) {
                    // Before API 26 (O) there is no per-app install permission to check, so
                    // installing counts as allowed.
                    val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        AppUpdater.appContext.packageManager.canRequestPackageInstalls() else true
                    if (canInstall) {
                        // The content URI uses the authority packageName + ".files".
                        val uri = FileProvider.getUriForFile(
                            AppUpdater.appContext,
                            "${AppUpdater.appContext.packageName}.files",
                            st.file,
                        )
                        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI.
                        // NEW_TASK is set alongside it.
                        val intent = Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // If startActivity throws, the state becomes Error and keeps the manifest,
                        // so Retry downloads again. launched is then false, so the settings dialog
                        // also opens.
                        launched = runCatching { ctx.startActivity(intent); true }
                            .onFailure { e ->
                                Log.e("AppUpdater", "launch installer failed", e)
                                AppUpdater.state = AppUpdater.State.Error(
                                    "Could not open the installer. ${e.message ?: ""}".trim(),
                                    st.manifest,
                                )
                            }
                            .getOrDefault(false)
                    }
                }
                // Installer not opened: ask the user to allow installs from this app.
                if (!launched) {
                    showSettings = true
                }
            }
            detail = label
        }
        is AppUpdater.State.Error -> {
            label = s.message
            buttonText = "Retry"
            busy = false
            onClick = {
                scope.launch {
                    // Retry downloads again when a manifest is known. Otherwise it starts a fresh
                    // check.
                    if (s.manifest != null) AppUpdater.downloadUpdate() else AppUpdater.checkForUpdates()
                }
            }
            detail = label
        }
    }

    // Secondary text uses onSurface at 65% opacity.
    val secondary = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "SOFTWARE UPDATE",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Weight 1f gives the text column the remaining width, which keeps the button at
                // the right edge.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Version ${AppUpdater.getInstalledVersionName()}", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Text(detail, color = secondary, fontSize = 12.sp)
                }
                // The button is disabled while the state is Checking or Downloading.
                Button(onClick = onClick, enabled = !busy) { Text(buttonText) }
            }
            if (state is AppUpdater.State.Downloading) {
                // state is a local val, so the is-check smart-casts it here to read progress.
                LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
            }
        }
    }

    if (showSettings) {
        AlertDialog(
            onDismissRequest = { showSettings = false },
            confirmButton = {
                TextButton(onClick = {
                    showSettings = false
                    runCatching {
                        // This settings action with a package: URI opens this app's
                        // install-permission screen. runCatching swallows a failure, so the dialog
                        // just closes.
                        ctx.startActivity(
                            Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                .setData(Uri.parse("package:${ctx.packageName}")),
                        )
                    }
                }) { Text("Open settings") }
            },
            dismissButton = { TextButton(onClick = { showSettings = false }) { Text("Not now") } },
            title = { Text("Allow installs from this source") },
            text = { Text("To install the update, allow installing apps from JkExport, then tap Install again.") },
        )
    }
}

@Throws(JSONException::class)
fun parse(json: String): AppUpdater.Manifest {
    // Malformed JSON throws JSONException here. A missing versionCode or apkUrl throws below,
    // because getInt and getString require those keys.
    val o = JSONObject(json)
    // Optional fields get defaults: an empty versionName, sha256 and notes, a sizeBytes of -1 and
    // a minVersionCode of 0. sha256 is lowercased, so "AB12" becomes "ab12".
    return AppUpdater.Manifest(
        versionCode = o.getInt("versionCode"),
        versionName = o.optString("versionName", ""),
        apkUrl = o.getString("apkUrl"),
        sha256 = o.optString("sha256", "").lowercase(),
        sizeBytes = o.optLong("sizeBytes", -1L),
        minVersionCode = o.optInt("minVersionCode", 0),
        notes = o.optString("notes", ""),
    )
}
