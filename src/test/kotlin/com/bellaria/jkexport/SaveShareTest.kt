/*
 * Drives MainActivity under Robolectric. Each test opens the bundled sample dump through the file
 * picker and waits until it validates, then saves it, reopens it or shares it. pick answers the
 * picker with the given Uri, or with null for a closed picker. It returns the picker's intent,
 * whose title is the suggested file name.
 */
package com.bellaria.jkexport

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 5, 6, 7: save the menu file, save the raw dump, share, after a dump file was opened. */
@RunWith(RobolectricTestRunner::class)
class SaveShareTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The resource is copied to a temp file so the picker can be answered with a file Uri. The
     * counts string is returned so that a later reopen can be compared with it.
     */
    private fun openSample(): String {
        val sample = File.createTempFile("sample", ".dump.json")
        sample.writeText(javaClass.getResource("/sample.dump.json")!!.readText())
        rule.pick("Open file", Uri.fromFile(sample))
        rule.waitForText("✓ Ready to import")
        return rule.activity.model().validation!!.counts.toString()
    }

    @Test
    fun savesTheMenuFile() {
        openSample()
        val out = File.createTempFile("menu", ".json")
        val intent = rule.pick("Save menu file", Uri.fromFile(out))
        assertEquals("JK POS Menu.menu.json", intent.getStringExtra(Intent.EXTRA_TITLE))
        rule.waitForText("Menu file saved")
        val text = out.readText()
        // The saved text must be exactly JsJson's output for the model's menu file plus one
        // trailing newline, with two-space indentation and with format and version first.
        assertEquals(buildString { JsJson.write(this, rule.activity.model().result!!.file, "") } + "\n", text)
        assertTrue(text.startsWith("{\n  \"format\": \"ocpos.menu-import\",\n  \"version\": 1,"))
    }

    @Test
    fun savesTheRawDumpThatOpensAgain() {
        val counts = openSample()
        val out = File.createTempFile("raw", ".json")
        // The target starts with other, longer content, which the saved dump must replace for the
        // parse and reopen below to match.
        out.writeText("old content that is longer than nothing")
        assertEquals("JK POS Menu.dump.json", rule.pick("Save raw dump", Uri.fromFile(out)).getStringExtra(Intent.EXTRA_TITLE))
        rule.waitForText("Raw dump saved")
        val dump = rule.activity.model().dump!!
        val saved = JsJson.parse(out.readText()) as Map<*, *>
        // The three header fields come first, then one key per query in JkDump.QUERIES order.
        assertEquals(listOf("database", "dumpedAt", "serverVersion") + JkDump.QUERIES.keys, saved.keys.toList())
        assertEquals(dump.dumpedAt, saved["dumpedAt"])
        rule.pick("Open file", Uri.fromFile(out))
        rule.waitForText("✓ Ready to import")
        assertEquals(counts, rule.activity.model().validation!!.counts.toString())
        assertEquals(dump, rule.activity.model().dump)
    }

    @Test
    fun aClosedPickerWritesNothing() {
        openSample()
        rule.pick("Save menu file", null)
        // With no Uri, nothing is written and no message is shown.
        assertEquals(null, rule.activity.model().message)
    }

    @Test
    fun sharesTheMenuText() {
        openSample()
        rule.onNodeWithText("Share").performScrollTo().performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The single-argument getParcelableExtra is deprecated from API 33, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(menuFileText(rule.activity.model()), send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
