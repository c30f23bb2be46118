/*
 * Starts the real MainActivity under Robolectric against a local TDS database server and a local
 * update server. It then prints every text on the screen and renders the window to
 * target/screen.png. Both servers start in field initializers on port 0, so the OS picks free
 * ports, which are read back through port() and manifestUrl(). The init block runs during
 * construction, before the compose rule starts the activity, so the system property and saved
 * connection fields are in place when the screen first loads. Both servers are closed at the end
 * of start().
 */
package com.bellaria.jkexport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.bellaria.jkexport.update.AppUpdater
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import tds.TdsServer
import updateserver.UpdateServer

/**
 * The start (README: mvn -B test -Dtest=AppStart): starts the two stand-ins, points the app at
 * them, starts the real MainActivity under Robolectric, prints the texts on the screen and writes
 * target/screen.png. Its name keeps the plain test run from picking it up.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Port 0 lets the OS pick a free port. The user reader and database JKRTDB match what init
     * saves in the connection preferences; the password is the one value init does not save.
     */
    private val database = TdsServer.start(0, "reader", "secret", "JKRTDB")
    /**
     * The directory is created and the APK file is written into it before UpdateServer.start
     * receives the directory, so the file already exists when the server starts serving.
     */
    private val updates = File("target/update").apply {
        mkdirs()
        File(this, "ocpos-jk-export-1.1.apk").writeText("placeholder APK served by the update stand-in\n")
    }.let { UpdateServer.start(0, it, 2, "1.1", "Served by the update stand-in.") }

    init {
        // Set before the rule starts MainActivity, so the manifest URL under this property already
        // points at the local update server.
        System.setProperty("jkexport.update.manifest", updates.manifestUrl())
        // commit() writes synchronously, so server, port and user are stored before the activity
        // reads the connection preferences.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("connection", Context.MODE_PRIVATE).edit()
            .putString("server", "127.0.0.1").putString("port", database.port().toString()).putString("user", "reader").commit()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("SQL Server stand-in: 127.0.0.1:${database.port()}, database JKRTDB, user reader, password secret")
        println("Update stand-in: ${updates.manifestUrl()}")
        // Waits up to 10 seconds for AppUpdater to leave Checking, so the captured screen shows
        // the check's outcome rather than its progress.
        rule.waitUntil(10_000) { AppUpdater.state !is AppUpdater.State.Checking }
        rule.waitForIdle()
        // useUnmergedTree reads each Text node on its own rather than merged into its parent, and
        // flatMap flattens nodes whose Text property holds several strings.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("── screen ──")
        texts.forEach(::println)
        // NATIVE graphics mode lets Robolectric draw real pixels. The decor view is drawn into an
        // ARGB_8888 bitmap of its own width and height.
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── target/screen.png written ──")
        updates.close()
        database.close()
    }
}
