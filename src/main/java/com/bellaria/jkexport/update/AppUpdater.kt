package com.bellaria.jkexport.update

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Self-updater for OCPOS JK EXPORT.
 *
 * Checks a JSON manifest on the web server, compares versionCode against the installed app,
 * and downloads the APK (sha256-verified) into app-private cache.
 *
 * Manifest:
 * {
 *   "versionCode": <int>,
 *   "versionName": "<string>",
 *   "apkUrl": "<url>",
 *   "sha256": "<hex>",
 *   "sizeBytes": <long>,
 *   "minVersionCode": <int>,
 *   "notes": "..."
 * }
 */
object AppUpdater {

    // ── URLs ──────────────────────────────────────────────────────────────────────────────────
    // The APK path is not referenced in code — it always comes from the manifest's apkUrl.
    private const val MANIFEST_URL = "https://www.vendor.example/apps/ocpos-jk-export/latest.json"

    private const val TAG = "AppUpdater"

    /** The manifest URL: the system property jkexport.update.manifest points it at another server. */
    private val manifestUrl: String
        get() = System.getProperty("jkexport.update.manifest") ?: MANIFEST_URL

    // ── App context ───────────────────────────────────────────────────────────────────────────
    lateinit var appContext: Context

    // ── State machine ─────────────────────────────────────────────────────────────────────────
    sealed class State {
        object Idle : State()
        object Checking : State()
        data class UpToDate(val checkedAtMs: Long) : State()
        data class Available(val manifest: Manifest) : State()
        data class Downloading(val manifest: Manifest, val progress: Float) : State()
        data class ReadyToInstall(val manifest: Manifest, val file: File) : State()
        data class Error(val message: String, val manifest: Manifest? = null) : State()
    }

    data class Manifest(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val sha256: String,
        val sizeBytes: Long,
        val minVersionCode: Int,
        val notes: String
    )

    /**
     * AppUpdater and the update card change state; Compose observers recompose on each assignment.
     */
    var state by mutableStateOf<State>(State.Idle)

    /** Read the installed versionName for the "Installed vX" label. */
    fun getInstalledVersionName(): String = runCatching {
        @Suppress("DEPRECATION")
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "-"
    }.getOrDefault("-")

    // ── Shared plain-HTTP helpers (cache-busted, manual UA) ──────────────────────────────────
    private const val UA = "ocpos-jk-export/"

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // connectTimeout applies to connecting and readTimeout to each read, not to the whole
            // transfer.
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            setRequestProperty("Cache-Control", "no-cache")
            // e.g. "ocpos-jk-export/1.2", or "ocpos-jk-export/-" when the installed version cannot
            // be read.
            setRequestProperty("User-Agent", UA + getInstalledVersionName())
        }

    private fun httpGetText(url: String): String {
        val conn = open(url)
        return try {
            // Non-2xx responses throw here; callers catch this through runCatching.
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /** Stream the file to disk; total is the server's content length (-1 when unknown). */
    fun httpDownload(url: String, dest: File, onProgress: (Long, Long) -> Unit) {
        val conn = open(url)
        try {
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var lastReported = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Reports at most once per 256 KiB, e.g. a 1 MiB file gives four calls
                        // here.
                        if (done - lastReported >= 256 * 1024) {
                            lastReported = done
                            onProgress(done, total)
                        }
                    }
                    // The final call delivers the tail under 256 KiB, so progress always ends on
                    // the full byte count.
                    onProgress(done, total)
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /** sha256 of a file, streamed — avoids loading the whole APK into memory. */
    fun sha256Of(file: File): String {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // "%02x" pads each byte to two lowercase hex digits, so a SHA-256 digest is always 64
        // characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // ── 1. check ──────────────────────────────────────────────────────────────────────────────
    //
    // Fetch the manifest and compare against the installed version. A downloaded APK for the
    // same version is kept; on error an existing ReadyToInstall state is left intact.
    suspend fun checkForUpdates() {
        // A downloaded APK survives the whole check, so the UI never drops back to Checking or
        // Error while an install is pending.
        val current = state as? State.ReadyToInstall  // don't clobber a downloaded APK
        if (current == null) state = State.Checking
        val result = withContext(Dispatchers.IO) {
            runCatching {
                // The opt* calls turn missing fields into 0 or "" instead of failing; only
                // malformed JSON or HTTP errors reach onFailure.
                val body = JSONObject(httpGetText(manifestUrl))
                Manifest(
                    versionCode = body.optInt("versionCode", 0),
                    versionName = body.optString("versionName", ""),
                    apkUrl = body.optString("apkUrl", ""),
                    sha256 = body.optString("sha256", "").lowercase(),
                    sizeBytes = body.optLong("sizeBytes", 0L),
                    minVersionCode = body.optInt("minVersionCode", 0),
                    notes = body.optString("notes", "")
                )
            }
        }
        result.onSuccess { remote ->
            val installedVc = runCatching {
                @Suppress("DEPRECATION")
                val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                // toInt keeps the low 32 bits of longVersionCode, which hold versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt()
                else @Suppress("DEPRECATION") info.versionCode
            }.getOrDefault(0)
            state = when {
                // Keep an existing ReadyToInstall for the same version so a re-check doesn't drop
                // the downloaded APK.
                current != null && current.manifest.versionCode == remote.versionCode -> current
                // Strictly greater, so a missing remote versionCode (0) never offers an update.
                remote.versionCode > installedVc -> State.Available(remote)
                else -> State.UpToDate(System.currentTimeMillis())
            }
        }.onFailure { e ->
            Log.e(TAG, "update check failed: $manifestUrl", e)
            // On failure an existing ReadyToInstall is kept; the error only replaces other states.
            state = current ?: State.Error("Could not check for updates. ${e.message ?: ""}".trim())
        }
    }

    // ── 2. download ───────────────────────────────────────────────────────────────────────────
    //
    // Downloads into cache/updates/ocpos-jk-export-<versionName>.apk and verifies sha256 before
    // promoting to ReadyToInstall.
    suspend fun downloadUpdate() {
        // Returns without changing state unless the current state carries a manifest; an Error
        // without one cannot restart a download.
        val m = when (val s = state) {
            is State.Available -> s.manifest
            is State.Downloading -> s.manifest
            is State.ReadyToInstall -> s.manifest
            is State.Error -> s.manifest
            else -> null
        } ?: return

        state = State.Downloading(m, 0f)

        // Falls back to versionCode when versionName is blank; a retry for the same version writes
        // to the same file and overwrites it.
        val train = m.versionName.ifBlank { m.versionCode.toString() }  // e.g. "1.2"
        val dir = File(appContext.cacheDir, "updates").apply { mkdirs() }
        val dest = File(dir, "ocpos-jk-export-$train.apk")

        val result = withContext(Dispatchers.IO) {
            runCatching {
                httpDownload(m.apkUrl, dest) { done, total ->
                    val p = if (total > 0) done.toFloat() / total.toFloat() else 0f
                    state = State.Downloading(m, p.coerceIn(0f, 1f))
                }
                // Integrity gate: refuse to install anything that doesn't match the manifest hash.
                check(m.sha256.isNotEmpty()) { "Update manifest has no sha256." }
                val gotSha = sha256Of(dest)
                // sha256Of yields lowercase hex, and the comparison also ignores case.
                check(gotSha.equals(m.sha256.lowercase(), ignoreCase = true)) {
                    "sha256 mismatch: expected ${m.sha256}, got $gotSha"
                }
                dest
            }
        }

        result.onSuccess { file -> state = State.ReadyToInstall(m, file) }
            .onFailure { e ->
                Log.e(TAG, "update download failed: ${m.apkUrl}", e)
                state = State.Error(e.message ?: "Download failed.", m)
            }
    }
}
