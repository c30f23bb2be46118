package com.bellaria.jkexport

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsToTheExportScreen() {
        for (text in listOf("1. JK POS database", "Server IP", "Port", "Database", "User", "Password",
            "2. Menu file", "Read menu", "Open file", "SOFTWARE UPDATE")) {
            rule.onNodeWithText(text).performScrollTo().assertExists()
        }
    }
}

/** The activity's own ExportViewModel, as viewModel() gives it to the screen. */
fun MainActivity.model(): ExportViewModel =
    androidx.lifecycle.ViewModelProvider(this)[ExportViewModel::class.java]
