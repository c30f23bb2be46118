/*
 * Runs the app's update card and AppUpdater against a local UpdateServer that serves a manifest
 * and an APK from a temp folder, with the installed app at versionCode 1. The fields are set up
 * before the activity rule starts the app, so the app's first check reaches the versionCode 2
 * server started here. serve points the jkexport.update.manifest system property at each server it
 * starts. AppUpdater is an object, so its state outlives a test; it is reset here and set directly
 * in stateRules.
 */
package com.bellaria.jkexport

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.bellaria.jkexport.update.AppUpdater
import com.bellaria.jkexport.update.AppUpdater.State
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import updateserver.UpdateServer

/** Job 8: the update card against the update-server stand-in; the installed app is versionCode 1. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A leftover file in the updates cache folder, which the first test expects to be gone once
     * the app has started.
     */
    private val stale = File(context.cacheDir, "updates/stale.apk").apply { parentFile!!.mkdirs(); writeText("old") }
    private val folder = createTempDirectory().toFile()
    private val apk = File(folder, "jkexport-1.1.apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
    private val server = serve(2, "1.1", "Faster export").also { AppUpdater.state = State.Idle }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun serve(versionCode: Int, versionName: String, notes: String = "") =
        UpdateServer.start(0, folder, versionCode, versionName, notes).also {
            System.setProperty("jkexport.update.manifest", it.manifestUrl())
        }

    @After fun stop() {
        server.close()
        // After each test the property points at a local port where none of these servers listens,
        // so a later check cannot reach a closed test's server.
        System.setProperty("jkexport.update.manifest", "http://127.0.0.1:9/latest.json")
    }

    @Test
    fun checksDownloadsAndInstalls() {
        assertFalse(stale.exists())
        rule.waitForText("Version 1.1 is available.\nFaster export")
        rule.onNodeWithText("Download").performScrollTo().performClick()
        rule.waitForText("Version 1.1 is ready to install.")
        // The app stores the download under its own name, ocpos-jk-export-1.1.apk, in the same
        // updates cache folder.
        assertArrayEquals(apk.readBytes(), File(context.cacheDir, "updates/ocpos-jk-export-1.1.apk").readBytes())

        // installs from this app are not allowed yet
        rule.onNodeWithText("Install").performScrollTo().performClick()
        // Not now dismisses the permission prompt and opens nothing. The next Install brings the
        // prompt back for Open settings.
        rule.onNodeWithText("Not now").performClick()
        rule.onNodeWithText("Allow installs from this source").assertDoesNotExist()
        rule.onNodeWithText("Install").performClick()
        rule.onNodeWithText("Open settings").performClick()
        val settings = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.bellaria.jkexport", settings.dataString)

        // Once the package manager allows installs, Install starts the installer with a content
        // Uri under the app's files authority and a read grant.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Install").performClick()
        val install = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.bellaria.jkexport.files/updates/ocpos-jk-export-1.1.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun stateRules() = runBlocking {
        // This waits for the app's own check against the class-level server. Each serve(...).use
        // below then starts a server, repoints the property at it and closes it when the block
        // ends.
        rule.waitForText("Version 1.1 is available.")
        // a version not above the installed one is no update
        serve(1, "1.0").use { AppUpdater.checkForUpdates() }
        rule.waitForText("You're on the latest version.")

        // a download that does not match the manifest's sha256 is refused, keeping the manifest for Retry
        serve(2, "1.1").use {
            AppUpdater.checkForUpdates()
            // The file changes after the check, so the downloaded bytes no longer match the
            // checksum in the manifest already fetched.
            apk.appendText("tampered")
            AppUpdater.downloadUpdate()
        }
        val refused = AppUpdater.state as State.Error
        assertTrue(refused.message, refused.message.startsWith("sha256 mismatch"))
        assertEquals(2, refused.manifest!!.versionCode)
        rule.waitForText("Retry")

        serve(2, "1.1").use {
            AppUpdater.checkForUpdates()
            AppUpdater.downloadUpdate()
            val ready = AppUpdater.state as State.ReadyToInstall
            // a downloaded APK is kept by a check of the same version and by a failed check
            AppUpdater.checkForUpdates()
            assertSame(ready, AppUpdater.state)
            // Closing the server makes the next check fail, yet the ReadyToInstall state stays the
            // very same object.
            it.close()
            AppUpdater.checkForUpdates()
            assertSame(ready, AppUpdater.state)
        }

        // with no server the card says so, and Retry checks again
        AppUpdater.state = State.Idle
        // From Idle, a failed check becomes an Error that carries no manifest.
        AppUpdater.checkForUpdates()
        val failed = AppUpdater.state as State.Error
        assertTrue(failed.message, failed.message.startsWith("Could not check for updates."))
        assertNull(failed.manifest)
        rule.waitForText("Retry")

        // an HTTP error while downloading
        serve(2, "1.1").use {
            AppUpdater.checkForUpdates()
            // Deleting the APK after the check makes the download fail, and the state's message
            // reads "HTTP 404".
            apk.delete()
            AppUpdater.downloadUpdate()
        }
        assertEquals("HTTP 404", (AppUpdater.state as State.Error).message)
    }
}
