/*
 * Emits one part of the export UI chosen by the Byte kind. Each text field is bound straight to an
 * ExportViewModel property through its current value and a setter lambda, so typing writes into
 * the model and recomposition shows the new value. ExportScreenContent creates this class with
 * kinds 1 and 2 for its first two sections.
 */
package com.bellaria.jkexport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Export screen content chosen by kind: 0 shows the whole export screen,
 * 1 the database connection form, any other value the menu file options.
 */
class ExportSectionLambda(
    private val model: ExportViewModel,
    private val kind: Byte,
) {

    @Composable
    operator fun invoke() {
        // Literals are converted to Byte so they compare with kind. Kind 2 and any unmatched
        // value, such as 5, both fall into the else branch.
        when (kind) {
            0.toByte() -> {
                ExportScreen(model)
            }

            1.toByte() -> {
                // The Uri keyboard is used for the server address.
                Field(
                    "Server IP",
                    model.server,
                    { model.server = it },
                    keyboardType = KeyboardType.Uri
                )
                // Weights 1 and 2 give Port one third of the row and Database two thirds.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Field(
                        "Port",
                        model.port,
                        { model.port = it },
                        Modifier.weight(1.0f),
                        KeyboardType.Number
                    )
                    Field(
                        "Database",
                        model.database,
                        { model.database = it },
                        Modifier.weight(2.0f)
                    )
                }
                Field(
                    "User",
                    model.user,
                    { model.user = it }
                )
                Field(
                    "Password",
                    model.password,
                    { model.password = it },
                    keyboardType = KeyboardType.Password,
                    password = true,
                    last = true
                )
                Text(
                    "Use a read-only account. The password is not saved on this device.",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            else -> {
                Field(
                    "Menu name",
                    model.menuName,
                    { model.menuName = it },
                    last = true,
                    hint = "JK POS Menu"
                )
                // Convert again is offered only once a read has produced a result, and it is
                // disabled while an operation is busy, like the other actions.
                if (model.result != null) {
                    TextButton(
                        onClick = model::reconvert,
                        enabled = model.busy == null
                    ) {
                        Text("Convert again")
                    }
                }
            }
        }
    }
}
