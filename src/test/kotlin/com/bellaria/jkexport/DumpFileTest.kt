/*
 * Opens dump files through the document picker as a user would. It checks the result section, the
 * Convert again flow, and the errors for files that are not dumps. Each open writes the text into
 * a fresh temp directory and answers the picker with a file URI, so the source line shows the file
 * name. The sample dump comes from the test resources.
 */
package com.bellaria.jkexport

import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2, 3, 4: open a dump file, convert it again, and the result section. */
@RunWith(RobolectricTestRunner::class)
class DumpFileTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * !! fails at once if the resource is absent from the test classpath.
     */
    private val sample = javaClass.getResource("/sample.dump.json")!!.readText()

    private fun open(text: String, name: String = "menu.dump.json") {
        // A fresh temp directory per call means two opens in one test never share a file.
        val file = File(kotlin.io.path.createTempDirectory().toFile(), name).apply { writeText(text) }
        rule.pick("Open file", Uri.fromFile(file))
    }

    @Test
    fun opensADumpFileAndShowsItIsReady() {
        open(sample)
        rule.waitForText("✓ Ready to import")
        // For an opened file, the source line is the file name rather than host and port.
        rule.onNodeWithText("Source: menu.dump.json").assertExists()
        rule.onNodeWithText("2 categories · 4 items (2 with sizes) · 4 modifier groups · 10 options").assertExists()
        rule.onNodeWithText("1 blank button(s) skipped").assertExists()
        // The converter's notes appear as bullet lines under the counts.
        rule.onNodeWithText("• \"Gift Card\": gift card item — skipped").assertExists()
        rule.onNodeWithText("• \"Cheese Pizza\": Extra Cheese mixed into the size group → split into \"Cheese Pizza Extras\"").assertExists()
    }

    @Test
    fun convertAgainUsesTheNewMenuName() {
        open(sample)
        rule.waitForText("Convert again")
        // Convert again rebuilds the menu from the already loaded dump with the typed name,
        // without reopening the file.
        rule.onNodeWithText("Menu name").performTextInput("Lunch Menu")
        rule.onNodeWithText("Convert again").performScrollTo().performClick()
        rule.waitForIdle()
        val menu = rule.activity.model().result!!.file["menu"] as Map<*, *>
        assertEquals("Lunch Menu", menu["name"])
    }

    @Test
    fun refusesFilesThatAreNotDumps() {
        open("[1, 2]")
        // pick() has already waited for busy to clear, so the error is readable from the model
        // before it shows on screen.
        assertEquals("Not a dump file (expected a JSON object)", rule.activity.model().error)
        rule.waitForText("Not a dump file (expected a JSON object)")
        // A JSON object that lacks items is refused, and the message names the missing key.
        open("""{"categories": [], "groups": [], "modifiers": []}""")
        rule.waitForText("Not a JK POS dump file (\"items\" is missing)")
    }

    @Test
    fun showsWhyThePortalWillRejectTheMenu() {
        // a category without a name: the converter keeps it, the validator refuses it
        open(sample.replace("\"Name\":\"Pizza\"", "\"Name\":null"))
        // The red heading replaces the ready line, and each validator error gets its own bullet.
        rule.waitForText("✗ The portal will reject this file")
        rule.onNodeWithText("• categories[0].name is required").assertExists()
    }
}
