/*
 * Checks that MainActivity opens on the export screen, and gives other UI tests a way to reach the
 * activity's view model and drive the system document picker. A picker round trip works like this:
 * a button press makes the activity start an intent for a result, Robolectric records it instead
 * of opening a picker, and the test answers it by hand. The helpers then wait until the model is
 * no longer busy.
 */
package com.bellaria.jkexport

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsToTheExportScreen() {
        // performScrollTo brings each label into view first, so sections lower on the screen are
        // found as well; assertExists fails on the first missing label.
        for (text in listOf("1. JK POS database", "Server IP", "Port", "Database", "User", "Password",
            "2. Menu file", "Read menu", "Open file", "SOFTWARE UPDATE")) {
            rule.onNodeWithText(text).performScrollTo().assertExists()
        }
    }
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The activity's own ExportViewModel, as viewModel() gives it to the screen. */
fun MainActivity.model(): ExportViewModel =
    androidx.lifecycle.ViewModelProvider(this)[ExportViewModel::class.java]

/** Presses [button] and answers the document picker it starts with [uri] (null: closed without one). */
fun AppRule.pick(button: String, uri: Uri?): Intent {
    onNodeWithText(button).performScrollTo().performClick()
    waitForIdle()
    // Robolectric records the launched intent rather than starting a picker, and this call hands
    // it back so the test can answer it.
    val started = shadowOf(activity).nextStartedActivityForResult
    // A null uri answers RESULT_CANCELED with no data, the same as closing the picker. Otherwise
    // it answers RESULT_OK with the uri as the intent data.
    shadowOf(activity).receiveResult(started.intent, if (uri != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
        uri?.let { Intent().setData(it) })
    // Delivering the result starts the app's work, so this waits up to 20 seconds for busy to
    // return to null before the started intent is returned to the caller.
    waitUntil(20_000) { activity.model().busy == null }
    waitForIdle()
    return started.intent
}

/** Waits until a text that holds [text] shows. */
fun AppRule.waitForText(text: String) =
    waitUntil(20_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
