/*
 * Renders the result of an export as a sequence of lines and buttons, drawing on a validation
 * result, a conversion result and the view model. The validator's ok flag chooses between a
 * summary of counts and a list of errors. Conversion notes and validation warnings follow in
 * either case. The buttons hand off the work: both launchers get a suggested file name built from
 * ExportViewModel.safeName of the effective menu name, while Share sends the menu text through a
 * system chooser.
 */
package com.bellaria.jkexport

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Body of the result section: source line, validation verdict with counts or errors,
 * skipped-blank count, notes, warnings, a row of two buttons, then a text button.
 */
class ResultSectionLambda(
    private val model: ExportViewModel,
    private val validator: MenuFileValidator.Result,
    private val converter: JkMenuConverter.Result,
    private val saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val rawLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
) {

    /**
     * As an operator, invoke lets an instance be called like a composable lambda. Its children go
     * into whatever layout the caller wraps around the call, so that caller decides how they
     * stack.
     */
    @Composable
    operator fun invoke() {
        val bodySmall = MaterialTheme.typography.bodySmall
        Text("Source: " + model.dumpSource, color = Color.Gray, style = bodySmall)
        if (validator.ok) {
            Text("\u2713 Ready to import", color = Green, fontWeight = FontWeight.SemiBold)
            // counts is nullable, so an ok result with no counts shows only the ready line.
            validator.counts?.let { counts ->
                Text(
                    "${counts.categories} categories \u00b7 ${counts.items} items (${counts.sizedItems} with sizes) \u00b7 " +
                        "${counts.modifierGroups} modifier groups \u00b7 ${counts.options} options"
                )
            }
        } else {
            Text("\u2717 The portal will reject this file", color = Red, fontWeight = FontWeight.SemiBold)
            // Each error gets its own bullet. An empty error list under a failed verdict leaves
            // only the red heading.
            for (error in validator.errors) Text("\u2022 $error", color = Red, style = bodySmall)
        }
        // The skipped-blank line appears only for a count of at least 1.
        if (converter.skippedBlank > 0) Text("${converter.skippedBlank} blank button(s) skipped", style = bodySmall)
        // Notes and warnings print whether or not validation passed, and notes always come before
        // warnings.
        for (note in converter.notes) Text("\u2022 $note", style = bodySmall)
        for (warning in validator.warnings) Text("\u26a0 $warning", color = Amber, style = bodySmall)
        Spacer(Modifier.height(4.dp))
        // Every button is disabled while model.busy is non-null, so no second action can start
        // mid-operation. Both row buttons get weight 1 and split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The click passes only the suggested name, with ".menu.json" appended, to the
            // launcher.
            Button(
                onClick = { saveLauncher.launch(ExportViewModel.safeName(model.effectiveMenuName) + ".menu.json") },
                modifier = Modifier.weight(1f),
                enabled = model.busy == null,
            ) { Text("Save menu file") }
            // Sharing bypasses the file picker: the menu text itself travels in EXTRA_TEXT of an
            // ACTION_SEND intent typed application/json, and the chooser lets the user pick the
            // receiving app.
            OutlinedButton(
                onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("application/json")
                        .putExtra(Intent.EXTRA_TEXT, menuFileText(model))
                    context.startActivity(Intent.createChooser(send, "Share menu file"))
                },
                modifier = Modifier.weight(1f),
                enabled = model.busy == null,
            ) { Text("Share") }
        }
        // Uses the same name stem as the save button but with ".dump.json", so the two saved files
        // share one stem.
        TextButton(
            onClick = { rawLauncher.launch(ExportViewModel.safeName(model.effectiveMenuName) + ".dump.json") },
            enabled = model.busy == null,
        ) { Text("Save raw dump") }
    }
}
