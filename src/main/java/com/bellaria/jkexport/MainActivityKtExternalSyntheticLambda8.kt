package com.bellaria.jkexport

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.CardKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.`Recomposer$$ExternalSyntheticLambda6`
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight

/**
 * Composable body of the dump review card: the first argument is the composer,
 * the second carries Compose's changed flags.
 */
class `MainActivityKt$$ExternalSyntheticLambda8`(
    @JvmField val model: ExportViewModel,
    @JvmField val validator: MenuFileValidator.Result,
    @JvmField val converter: JkMenuConverter.Result,
    @JvmField val open: ManagedActivityResultLauncher<*, *>,
    @JvmField val pick: ManagedActivityResultLauncher<*, *>,
    @JvmField val context: Context
) : Function2<Any?, Any?, Any?> {
    /**
     * Renders the review card: source line, validation verdict with counts or errors,
     * skipped-blank count, notes, warnings, a row of two buttons, then a text button.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val skippedBlankCount = converter.skippedBlank
        val composer = composerArg as GapComposer
        val changed = changedArg as Int
        // The body is skipped only when the low two bits of changed equal 2 (inputs unchanged) and
        // bit 1 does not force execution.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            val source = "Source: " + model.dumpSource
            val bodySmall = (composer.consume(TypographyKt.LocalTypography) as Typography).bodySmall
            TextKt.Text_Nvy7gAk(source, null, Color.Gray, 0L, null, 0L, 0L, 0, false, 0, 0, bodySmall, composer, 384, 131066)
            if (validator.ok) {
                // Every branch opens exactly one replace group and closes it, so the slot layout
                // matches across recompositions whichever branch runs.
                composer.startReplaceGroup(1150944751)
                TextKt.Text_Nvy7gAk("\u2713 Ready to import", null, Green, 0L, FontWeight.SemiBold, 0L,
                    0L, 0, false, 0, 0, null, composer, 1573254, 262074)
                val counts = validator.counts
                if (counts == null) {
                    // A null counts value still opens an empty group, so the end calls below
                    // always balance.
                    composer.startReplaceGroup(1151081367)
                } else {
                    composer.startReplaceGroup(1151081368)
                    TextKt.Text_Nvy7gAk(counts.categories.toString() + " categories \u00b7 " + counts.items + " items ("
                            + counts.sizedItems + " with sizes) \u00b7 " + counts.modifierGroups
                            + " modifier groups \u00b7 " + counts.options + " options", null, 0L, 0L, null, 0L, 0L, 0,
                        false, 0, 0, null, composer, 0, 262142)
                }
                composer.end(false)
                // The first end closes the counts group and the second closes the ready-to-import
                // group.
                composer.end(false)
            } else {
                composer.startReplaceGroup(1151440379)
                TextKt.Text_Nvy7gAk("\u2717 The portal will reject this file", null, Red, 0L,
                    FontWeight.SemiBold, 0L, 0L, 0, false, 0, 0, null, composer, 1573254, 262074)
                // Each error gets its own bullet line under the red heading.
                for (error in validator.errors) {
                    TextKt.Text_Nvy7gAk("\u2022 " + error as String, null, Red, 0L, null, 0L,
                        0L, 0, false, 0, 0, (composer.consume(TypographyKt.LocalTypography) as Typography).bodySmall,
                        composer, 384, 131066)
                }
                composer.end(false)
            }
            // The skipped-blank line appears only for a count of at least 1. Zero opens an empty
            // group instead.
            if (skippedBlankCount > 0) {
                composer.startReplaceGroup(1145531936)
                TextKt.Text_Nvy7gAk(skippedBlankCount.toString() + " blank button(s) skipped", null, 0L, 0L, null, 0L, 0L, 0, false, 0,
                    0, (composer.consume(TypographyKt.LocalTypography) as Typography).bodySmall, composer, 0, 131070)
            } else {
                composer.startReplaceGroup(1143288836)
            }
            composer.end(false)
            // Notes and warnings each sit in their own group, so their lists can change length
            // without shifting later slots.
            composer.startReplaceGroup(1145536259)
            val notes = converter.notes
            val notesSize = notes.size
            for (i in 0 until notesSize) {
                TextKt.Text_Nvy7gAk("\u2022 " + notes[i] as String, null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0,
                    (composer.consume(TypographyKt.LocalTypography) as Typography).bodySmall, composer, 0, 131070)
            }
            composer.end(false)
            composer.startReplaceGroup(1145539634)
            val warnings = validator.warnings
            val warningsSize = warnings.size
            for (i in 0 until warningsSize) {
                TextKt.Text_Nvy7gAk("\u26a0 " + warnings[i] as String, null, Amber, 0L, null, 0L, 0L,
                    0, false, 0, 0, (composer.consume(TypographyKt.LocalTypography) as Typography).bodySmall,
                    composer, 384, 131066)
            }
            composer.end(false)
            val companion = Modifier.Companion
            SpacerKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 4.0f))
            // Row with 12dp spacing between the two action buttons
            val rowPolicy = RowKt.rowMeasurePolicy(
                Arrangement.SpacedAligned(12.0f, `Arrangement$$ExternalSyntheticLambda0`(0.toByte())),
                Alignment.Companion.Top, composer, 6
            )
            // The key hash, composition locals and materialized modifier are read before the row
            // node is entered, then written to the node in this order.
            val keyHash = composer.compositeKeyHashCode.hashCode()
            val locals = composer.currentCompositionLocalScope()
            val rowModifier = AbsoluteAlignment.materializeModifier(composer, companion)
            composer.startReusableNode()
            // A new node is created on first composition and the existing one is reused
            // afterwards.
            if (composer.inserting) {
                composer.createNode()
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, rowPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
            Updater.set_impl(composer, locals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            Updater.set_impl(composer, keyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, rowModifier, ComposeUiNode.Companion.SetModifier)
            // Every button is disabled while model.busy is non-null, so no second action can start
            // mid-operation.
            val pickEnabled = model.busy == null
            // Both row buttons get weight 1 and split the row width equally.
            val pickModifier = RowScopeInstance.`weight$default`(1.0f)
            val pickChanged = composer.changedInstance(pick) or composer.changedInstance(model)
            var pickClick = composer.rememberedValue()
            val empty = Composer.Companion.Empty
            // The click lambda is rebuilt only on first composition (Empty sentinel) or when pick
            // or model is a different instance. Otherwise the remembered one is reused.
            if (pickChanged || pickClick === empty) {
                pickClick = `MainActivityKt$$ExternalSyntheticLambda14`(pick, model, 0.toByte())
                composer.updateRememberedValue(pickClick)
            }
            CardKt.Button(pickClick as Function0<*>, pickModifier, pickEnabled, null, null, null, null, null, JsJson.`lambda$1371290546`,
                composer, 805306368, 504)
            val outlinedEnabled = model.busy == null
            val outlinedModifier = RowScopeInstance.`weight$default`(1.0f)
            val modelChanged = composer.changedInstance(model)
            val context = context
            val outlinedChanged = modelChanged or composer.changedInstance(context)
            var outlinedClick = composer.rememberedValue()
            if (outlinedChanged || outlinedClick === empty) {
                outlinedClick = `Recomposer$$ExternalSyntheticLambda6`(model, context, 20.toByte())
                composer.updateRememberedValue(outlinedClick)
            }
            CardKt.OutlinedButton(outlinedClick as Function0<*>, outlinedModifier, outlinedEnabled, null, null, null, null, JsJson.`_lambda$_915727308`,
                composer, 805306368)
            // Closes the row's node group opened by startReusableNode.
            composer.end(true)
            val openChanged = composer.changedInstance(open) or composer.changedInstance(model)
            var openClick = composer.rememberedValue()
            if (openChanged || openClick === empty) {
                openClick = `MainActivityKt$$ExternalSyntheticLambda14`(open, model, 1.toByte())
                composer.updateRememberedValue(openClick)
            }
            // This text button sits below the row, outside its node.
            CardKt.TextButton(openClick as Function0<*>, null, model.busy == null, null, null, null,
                JsJson.`_lambda$_1536773541`, composer, 805306368, 506)
        } else {
            // Skipping still advances past this group, keeping the slot positions valid.
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
