/*
 * Runs the Read menu flow end to end against a local TDS server. The test types each field through
 * the UI, presses the button, and polls the activity's ExportViewModel until it is idle with
 * either an error or a result. The server starts on a free port per test instance and is closed in
 * stop(). The success case checks the on-screen summary and what is remembered in preferences. The
 * failure case checks the first words of the error for each kind of bad input.
 */
package com.bellaria.jkexport

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tds.TdsServer

/** Job 1: "Read menu" against the SQL Server stand-in, as a user types and presses it. */
@RunWith(RobolectricTestRunner::class)
class DatabaseReadTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Port 0 gives each test a free port, and server.port() reports it.
     */
    private val server = TdsServer.start(0, "reader", "secret", "JKRTDB")

    @After fun stop() = server.close()

    /**
     * Clears first, because readMenu runs several times in one test and new input would otherwise
     * append to the previous value.
     */
    private fun type(label: String, text: String) {
        rule.onNodeWithText(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    private fun readMenu(password: String, database: String = "JKRTDB", port: Int = server.port()): String {
        type("Server IP", "127.0.0.1")
        type("Port", port.toString())
        type("Database", database)
        type("User", "reader")
        type("Password", password)
        rule.onNodeWithText("Read menu").performScrollTo().performClick()
        // Waits up to 20 seconds for an idle model holding an error or a result. An empty string
        // is returned when no error was set.
        rule.waitUntil(20_000) { rule.activity.model().let { it.busy == null && (it.error != null || it.result != null) } }
        return rule.activity.model().error ?: ""
    }

    @Test
    fun readsTheMenuAndShowsTheResult() {
        assertEquals("", readMenu("secret"))
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("✓ Ready to import")).fetchSemanticsNodes().isNotEmpty() }
        // After a database read, the source line is host:port/database.
        rule.onNodeWithText("Source: 127.0.0.1:${server.port()}/JKRTDB").assertExists()
        rule.onNodeWithText("2 categories · 4 items (2 with sizes) · 4 modifier groups · 10 options").assertExists()
        rule.onNodeWithText("1 blank button(s) skipped").assertExists()
        val model = rule.activity.model()
        // The dump records the server's reported version and holds exactly one table per
        // JkDump.QUERIES key.
        assertEquals(TdsServer.VERSION, model.dump!!.serverVersion)
        assertEquals(JkDump.QUERIES.keys, model.dump!!.tables.keys)
        // the fields are remembered, the password is not
        val prefs = model.prefs
        assertEquals("127.0.0.1", prefs.getString("server", null))
        assertEquals(null, prefs.getString("password", null))
    }

    @Test
    fun failuresShowWhatToCheck() {
        // the button waits for every field and a numeric port
        rule.onNodeWithText("Read menu").assertIsNotEnabled()
        readMenu("secret")
        // One successful read has filled every field; a port with a space is not numeric, so the
        // button turns disabled again.
        type("Port", "14 33")
        rule.onNodeWithText("Read menu").assertIsNotEnabled()
        assertTrue(readMenu("wrong").startsWith("Login failed. Check the user name and password."))
        assertTrue(readMenu("secret", database = "NOPE").startsWith("The database name is wrong or this user can't open it."))
        // Binding port 0 and closing the socket right away gives a port with no listener when
        // readMenu tries to connect.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        assertTrue(readMenu("secret", port = closed).startsWith("Can't reach the database."))
    }
}
