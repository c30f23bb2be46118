/*
 * Renders the export screen, whose connection and option fields write straight into an
 * ExportViewModel and whose buttons start an export from the server or open a picked dump file.
 * What the model holds drives the status notices and a preview card, which appears once the model
 * has a result file. The card's save buttons open create-document pickers. When a picker returns,
 * its callback builds the text from the model's current state and hands it to the model's write
 * method. Small helper composables below give the cards, text fields and notices a common look.
 */
package com.bellaria.jkexport

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Shared palette used by the composables below: Navy and Gold for the bar and preview card, Green,
 * Red and Amber for the notices.
 */
val Navy = Color(0xFF1B2A4A)
val Gold = Color(0xFFC9A227)
val Green = Color(0xFF2E7D32)
val Red = Color(0xFFC62828)
val Amber = Color(0xFF8D6E00)

/**
 * Reads model properties directly on each composition, so edits, busy state, errors and results
 * come back through the model rather than local state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportScreen(model: ExportViewModel = viewModel()) {
    val context = LocalContext.current

    // --- file pickers ---
    val dumpLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) model.openDumpFile(uri)
    }
    // The launch argument is only the suggested document name; the text is built by the lambda
    // after a document is chosen.
    val menuLauncher = rememberWriteLauncher(model, "Menu file saved") { menuFileText(model) }
    val rawLauncher = rememberWriteLauncher(model, "Raw dump saved") { rawDumpText(model) }

    Scaffold(
        topBar = { ExportTopBar() }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ---- Connection ----
            Section("Database connection") {
                Field("Host", model.server, { model.server = it })
                // Keeps digits only, so typing "54a3" stores "543"; an empty string stays empty.
                Field("Port", model.port, { model.port = it.filter(Char::isDigit) }, keyboardType = KeyboardType.Number)
                Field("Database", model.database, { model.database = it })
                Field("User", model.user, { model.user = it })
                Field("Password", model.password, { model.password = it }, password = true)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Both actions are disabled while busy is non-null, so the screen cannot start
                    // a second operation while one runs.
                    Button(enabled = model.busy == null, modifier = Modifier.weight(1f), onClick = {
                        model.rememberFields()
                        model.run("Connecting and exporting…") { model.exportFromServer() }
                    }) { Text("Export from server") }
                    OutlinedButton(enabled = model.busy == null, modifier = Modifier.weight(1f), onClick = {
                        dumpLauncher.launch(arrayOf("*/*"))
                    }) { Text("Pick dump file") }
                }
                Text(
                    "“Export from server” runs natively on your phone's network (no CORS). Fields are remembered locally on this phone only.",
                    fontSize = 12.sp, color = Color.Gray,
                )
            }

            // ---- Export options ----
            Section("Export options") {
                Field("Menu name", model.menuName, { model.menuName = it })
            }

            // ---- Status / errors ----
            model.busy?.let { msg -> Notice(msg, Amber) }
            // Each notice shows only when its value is non-null, so busy, error and message can
            // appear together in that order.
            model.error?.let { msg -> Notice(msg, Red) }
            model.message?.let { msg -> Notice(msg, Green) }

            // ---- Preview ----
            model.result?.file?.let { mf ->
                Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Navy)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The heading comes from the dump, so it shows "—" when a result exists
                        // without a dump.
                        Text(model.dump?.database ?: "—", color = Gold, fontWeight = FontWeight.Bold)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The `as? Collection<*>` cast counts a missing key or a
                            // non-collection value as 0; a Map is not a Collection in Kotlin, so a
                            // map under "items" also counts 0, while a 12-element list counts 12.
                            listOf(
                                "Items" to ((mf["items"] as? Collection<*>)?.size ?: 0),
                                "Screens" to ((mf["screens"] as? Collection<*>)?.size ?: 0),
                                "Promos" to ((mf["promotions"] as? Collection<*>)?.size ?: 0),
                            )
                                .forEach { (k, v) ->
                                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                            Text("$v", color = Gold, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                                            Text(k, color = Color(0xFFAFC0DD), fontSize = 10.sp)
                                        }
                                    }
                                }
                        }
                        // The suggested name is safeName of the effective menu name plus
                        // ".menu.json"; the user can still change it in the picker.
                        Button(modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Navy),
                            onClick = { menuLauncher.launch(ExportViewModel.safeName(model.effectiveMenuName) + ".menu.json") }) { Text("⬇  Save menu file") }
                        // This button sits inside the result card, so the raw dump can be saved
                        // only while a result file exists, although rawDumpText itself needs only
                        // the dump.
                        OutlinedButton(modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                            onClick = { rawLauncher.launch(ExportViewModel.safeName(model.effectiveMenuName) + ".dump.json") }) { Text("Save raw dump") }
                    }
                }
            }
            // Leaves room below the last card at the end of the scroll.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** The menu file as saved and shared; null while there is no result. */
fun menuFileText(model: ExportViewModel): String? =
    // The menu text gets a trailing newline and the raw dump does not.
    model.result?.let { buildString { JsJson.write(this, it.file, "") } + "\n" }

/** The raw dump as saved; null while no dump has been read. */
fun rawDumpText(model: ExportViewModel): String? =
    model.dump?.let {
        // header fields first, then every dumped table
        val json = linkedMapOf<String, Any?>("database" to it.database, "dumpedAt" to it.dumpedAt, "serverVersion" to it.serverVersion) + it.tables
        // Map `+` copies the header map and adds the tables, so the header keys keep their first
        // positions. A table named like a header key, say "database", replaces that header value
        // but stays in the header's position.
        buildString { JsJson.write(this, json, null) }
    }

/**
 * A create-document picker that writes [text] to the chosen document. The text is built when the
 * picker returns, not when the button was pressed; if it is null then, or no document was chosen,
 * nothing is written.
 */
@Composable
fun rememberWriteLauncher(model: ExportViewModel, done: String, text: () -> String?) =
    rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri != null) text()?.let { model.write(done, uri, it) }
    }

/**
 * Fixed title bar in the screen's Navy and white colours.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportTopBar() {
    TopAppBar(
        title = { Text("OFCMS Export") },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Navy, titleContentColor = Color.White),
    )
}

// ---------------- small composables ----------------

@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Light grey rounded card. The content lambda runs in ColumnScope, so callers can use column
    // modifiers and get the same 10 dp spacing as the title.
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F6F8))) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The title is drawn above the caller's content inside the same column.
            Text(title, color = Navy, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            content()
        }
    }
}

/**
 * Single-line text field with autocorrect off. A placeholder appears only when a hint is given.
 * None of the calls in ExportScreen pass last, so every field here shows the Next action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Field(
    label: String, value: String, onChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    last: Boolean = false,
    hint: String? = null,
) {
    // onChange receives every edit and decides what is stored. The value shown is whatever the
    // caller passes back, which is how the Port field's digit filter takes effect.
    OutlinedTextField(
        value = value, onValueChange = onChange, singleLine = true,
        label = { Text(label) },
        placeholder = if (hint != null) { { Text(hint) } } else null,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        // the last field closes the keyboard, the others move to the next one
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboardType, imeAction = if (last) ImeAction.Done else ImeAction.Next),
        modifier = modifier,
    )
}

/**
 * Full-width message whose background is the text colour at 8% alpha, so one colour sets both text
 * and tint.
 */
@Composable
fun Notice(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth()
            .background(color.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
            .padding(12.dp),
        color = color,
    )
}
