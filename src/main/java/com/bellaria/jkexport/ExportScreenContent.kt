/*
 * Builds the export screen body as one scrolling, width-capped column whose every part is read
 * from ExportViewModel on each recomposition. The two input sections come from ExportSectionLambda
 * with kinds 1 and 2. The action row either starts a read through model.extract or opens the
 * system document picker. Progress, error and message lines appear only while their model fields
 * are non-null. The save and raw launchers and the context are handed only to ResultSectionLambda,
 * so in this file they are reachable only after a result and its validation both exist.
 */
package com.bellaria.jkexport

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bellaria.jkexport.update.AppUpdateCard

/**
 * Scaffold content of the export screen: the intro text, the database and
 * menu file sections, the extract buttons, progress, notices, the result
 * section once a result and its validation exist, and the update card.
 */
class ExportScreenContent(
    private val model: ExportViewModel,
    private val pickDatabaseLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val rawLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
) {

    @Composable
    operator fun invoke(contentPadding: PaddingValues) {
        // Order of modifiers matters: scaffold padding comes first, then imePadding so the
        // keyboard does not cover the fields. The inner 16dp padding sits after verticalScroll, so
        // it scrolls with the content instead of staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // On wide screens the content is capped at 600dp and centred by the outer column; on
            // narrow ones fillMaxWidth lets it take the full width.
            Column(
                modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    "Reads the menu from a JK POS database and saves it as an OCPOS menu file. Upload the file in the tenant portal: Menu › Import Menu. Nothing is changed in the JK POS database.",
                    color = Color.DarkGray,
                    style = MaterialTheme.typography.bodyMedium
                )
                Section("1. JK POS database") { ExportSectionLambda(model, 1)() }
                Section("2. Menu file") { ExportSectionLambda(model, 2)() }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Reading is allowed only when idle and every connection field is filled. The
                    // port must parse as an Int: "1433" enables the button, while "14a3" or ""
                    // disables it. The password is checked by length rather than isNotBlank, so a
                    // password of spaces still counts.
                    Button(
                        onClick = model::extract,
                        modifier = Modifier.weight(1f).height(52.dp),
                        enabled = model.busy == null && model.server.isNotBlank() &&
                                model.database.isNotBlank() &&
                                model.user.isNotBlank() && model.password.length > 0 && model.port.toIntOrNull() != null
                    ) {
                        Text("Read menu")
                    }
                    OutlinedButton(
                        onClick = { pickDatabaseLauncher.launch(arrayOf("*/*")) },
                        modifier = Modifier.height(52.dp),
                        enabled = model.busy == null
                    ) {
                        Text("Open file")
                    }
                }
                // Reading model.busy once into a local lets Kotlin treat it as non-null inside the
                // branch and keeps the check and the displayed text consistent.
                val busy = model.busy
                if (busy != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 3.dp)
                        Text(busy)
                    }
                }
                // Error and message are independent, so both can show at once, with the error
                // first.
                model.error?.let { Notice(it, Red) }
                model.message?.let { Notice(it, Green) }
                val result = model.result
                val validation = model.validation
                // A result without a validation, or the reverse, keeps the whole result section
                // hidden.
                if (result != null && validation != null) {
                    Section("3. Result") {
                        ResultSectionLambda(model, validation, result, saveLauncher, rawLauncher, context)()
                    }
                }
                // The update card is always shown last, whatever the export state.
                AppUpdateCard()
            }
        }
    }
}
