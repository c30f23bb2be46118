/*
 * Builds five unrelated pieces of UI behind one Function3 object, and a stored selector picks
 * which one runs. The pieces are a padded, titled column, the content of a context menu, a
 * press-gesture modifier for a text field, an animated magnifier modifier and a typeface span
 * applied to a text range. The first four read the composer from p2 and keep their state in
 * remembered slots. Each body reads those slots with rememberedValue in a fixed order, so the
 * order of steps inside a body must stay stable between compositions.
 */
package com.bellaria.jkexport

import android.graphics.Typeface
import android.text.Spannable
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.`Arrangement$SpacedAligned`
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.text.`TextFieldPointerModifier_commonKt$$ExternalSyntheticLambda1`
import androidx.compose.foundation.text.`TextFieldPressGestureFilterKt$tapPressTextFieldModifier$1$2$1`
import androidx.compose.foundation.text.selection.SelectionMagnifierKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.internal.`TextFieldImplKt$$ExternalSyntheticLambda0`
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.`Recomposer$$ExternalSyntheticLambda4`
import androidx.compose.runtime.SnapshotStateKt__DerivedStateKt
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.Modifier
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.SuspendingPointerInputFilterKt
import androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.node.UiApplier
import androidx.compose.ui.text.`AndroidParagraphIntrinsics$$ExternalSyntheticLambda0`
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.android.style.TypefaceSpan
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.`TypefaceResult$Immutable`

/**
 * `f$0` and `f$1` hold the two captured values, and `$r8$classId` selects the body that invoke
 * runs. Each body casts the captures to its own types, so pairing a selector with the wrong
 * captures fails with ClassCastException.
 */
class `MainActivityKt$$ExternalSyntheticLambda19`(
    @JvmField val `f$0`: Any?,
    @JvmField val `f$1`: Any?,
    @JvmField val /* synthetic */ `$r8$classId`: Byte
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * In cases 0 to 3, p2 is the composer. Cases 0 and 1 also read p3 as changed flags, and cases
     * 2 and 3 ignore p1 and p3. The final case instead treats the arguments as a SpanStyle and a
     * start and end index.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val classId = `$r8$classId`
        val companion = `Modifier$Companion`.`$$INSTANCE`
        val empty = `Composer$Companion`.Empty
        val unit = Unit
        val secondCapture = `f$1`
        val firstCapture = `f$0`
        // Any selector other than 0 to 3 falls through to the typeface-span body.
        when (classId.toInt()) {
            0 -> {
                // Titled column section
                val title = firstCapture as String
                val content = secondCapture as ComposableLambdaImpl
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                // The body runs unless the flags let the composer skip. For example, p3 = 16 gives
                // (16 and 0x11) == 16, so the second argument is false. When skipping,
                // skipToGroupEnd keeps the previous output.
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // The column has 16 of padding on all sides and 10 of vertical spacing between
                    // children, with children aligned to the start.
                    val modifier = SpacerKt.padding_3ABfNKs(companion, 16.0f)
                    val lambda = `Arrangement$$ExternalSyntheticLambda0`(0.toByte())
                    val measurePolicy = ColumnKt.columnMeasurePolicy(
                        `Arrangement$SpacedAligned`(10.0f, lambda), `Alignment$Companion`.Start, composer, 6
                    )
                    // The key hash, the local scope and the materialized modifier are read before
                    // startReusableNode, so they describe this call site rather than the new node.
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    // On first composition a layout node is created, and on recomposition the
                    // existing one is reused.
                    if (composer.inserting) {
                        composer.createNode()
                    } else {
                        composer.useNode()
                    }
                    // The measure policy, locals and key hash are set before reconcile_impl, and
                    // the modifier is set after it.
                    Updater.set_impl(composer, measurePolicy, `ComposeUiNode$Companion`.SetMeasurePolicy)
                    Updater.set_impl(composer, map, `ComposeUiNode$Companion`.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, `ComposeUiNode$Companion`.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, `ComposeUiNode$Companion`.SetModifier)
                    val weight = FontWeight.SemiBold
                    // The title is drawn first in SemiBold with MainActivityKt.Navy, so it sits
                    // above the content passed in.
                    TextKt.Text_Nvy7gAk(
                        title, null, MainActivityKt.Navy, 0L, weight, 0L, 0L, 0, false, 0, 0, null,
                        composer, 1573248, 262074
                    )
                    content.invoke(composer, 0)
                    // This closes the node opened by startReusableNode. Without it, the caller's
                    // groups would be misaligned.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            1 -> {
                // Context menu content
                @Suppress("UNCHECKED_CAST")
                val function = firstCapture as Function1<Any?, Any?>
                val colors = secondCapture as ContextMenuColors
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // Composer.Empty marks a slot that is not yet filled, so the ContextMenuScope
                    // is created once and kept across recompositions.
                    var remembered = composer.rememberedValue()
                    if (remembered === empty) {
                        remembered = ContextMenuScope()
                        composer.updateRememberedValue(remembered)
                    }
                    val scope = remembered as ContextMenuScope
                    // The scope is reused, so its list is cleared before the builder function
                    // refills it. Otherwise, items from earlier compositions would accumulate.
                    scope.composables.clear()
                    function.invoke(scope)
                    scope.`Content$foundation`(colors, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            2 -> {
                // Press gesture modifier for a text field
                val lambda = firstCapture as `TextFieldPointerModifier_commonKt$$ExternalSyntheticLambda1`
                val interactionSource = secondCapture as MutableInteractionSourceImpl
                val composer = p2 as GapComposer
                // This replace group matches composer.end(false) before the return, and it keeps
                // the remembered slots below it grouped together.
                composer.startReplaceGroup(-102778667)
                var rememberedScope = composer.rememberedValue()
                if (rememberedScope === empty) {
                    rememberedScope = Updater.createCompositionCoroutineScope(composer)
                    composer.updateRememberedValue(rememberedScope)
                }
                val scope = rememberedScope as kotlinx.coroutines.CoroutineScope
                var rememberedState = composer.rememberedValue()
                if (rememberedState === empty) {
                    rememberedState = Updater.`mutableStateOf$default`(null)
                    composer.updateRememberedValue(rememberedState)
                }
                val state = rememberedState as MutableState<*>
                // The handler reads the lambda through this state, so a new lambda is seen without
                // rebuilding the handler.
                val updatedLambda = Updater.rememberUpdatedState(lambda, composer)
                val changed = composer.changed(interactionSource)
                var rememberedEffect = composer.rememberedValue()
                // The dispose callback is rebuilt whenever the interaction source changes, so it
                // always refers to the current source together with the press state.
                if (changed || rememberedEffect === empty) {
                    rememberedEffect = `Recomposer$$ExternalSyntheticLambda4`(state, interactionSource, 14.toByte())
                    composer.updateRememberedValue(rememberedEffect)
                }
                Updater.DisposableEffect(interactionSource, rememberedEffect as Function1<*, *>, composer)
                // The pointer handler is rebuilt if the coroutine scope instance, the interaction
                // source or the updated-lambda state changes.
                val invalid = composer.changedInstance(scope) or composer.changed(interactionSource) or
                    composer.changed(updatedLambda)
                var rememberedHandler = composer.rememberedValue()
                if (invalid || rememberedHandler === empty) {
                    rememberedHandler = `TextFieldPressGestureFilterKt$tapPressTextFieldModifier$1$2$1`(
                        scope, state, interactionSource, updatedLambda
                    )
                    composer.updateRememberedValue(rememberedHandler)
                }
                // The interaction source is also the pointerInput key, so a new source restarts
                // the gesture handling.
                val pointerModifier = SuspendingPointerInputFilterKt.pointerInput(
                    companion, interactionSource, rememberedHandler as PointerInputEventHandler
                )
                composer.end(false)
                return pointerModifier
            }
            3 -> {
                // Animated magnifier position
                val function = firstCapture as Function0<*>
                @Suppress("UNCHECKED_CAST")
                val modifierFactory = secondCapture as Function1<Any?, Any?>
                val composer = p2 as GapComposer
                composer.startReplaceGroup(759876635)
                var rememberedState = composer.rememberedValue()
                if (rememberedState === empty) {
                    // The derived state is created once from the function, so later changes are
                    // observed through its value rather than by replacing it.
                    rememberedState = SnapshotStateKt__DerivedStateKt.derivedStateOf(function)
                    composer.updateRememberedValue(rememberedState)
                }
                val state = rememberedState as State<*>
                var rememberedAnimatable = composer.rememberedValue()
                if (rememberedAnimatable === empty) {
                    // The Animatable starts at the state's current Offset and is created only
                    // once, so it keeps animating from wherever it is rather than being reset on
                    // recomposition.
                    val value = state.value as Offset
                    val packedValue = value.packedValue
                    val converter = SelectionMagnifierKt.UnspecifiedSafeOffsetVectorConverter
                    val threshold = SelectionMagnifierKt.OffsetDisplacementThreshold
                    val offset = Offset(threshold)
                    rememberedAnimatable = Animatable(value, converter, offset, 8)
                    composer.updateRememberedValue(rememberedAnimatable)
                }
                val animatable = rememberedAnimatable as Animatable
                val changedInstance = composer.changedInstance(animatable)
                var rememberedEffect = composer.rememberedValue()
                if (changedInstance || rememberedEffect === empty) {
                    rememberedEffect = `ExportViewModel$extract$1`(state, animatable, null, 9.toByte())
                    composer.updateRememberedValue(rememberedEffect)
                }
                // The effect is keyed on Unit, so it is launched once for this composition and is
                // not restarted when the state changes.
                Updater.LaunchedEffect(composer, unit, rememberedEffect as Function2<*, *, *>)
                val internalState = animatable.internalState
                val changed = composer.changed(internalState)
                var rememberedProvider = composer.rememberedValue()
                // The provider lambda is recreated only when the animatable's internal state
                // object changes.
                if (changed || rememberedProvider === empty) {
                    rememberedProvider = `TextFieldImplKt$$ExternalSyntheticLambda0`(internalState, 1.toByte())
                    composer.updateRememberedValue(rememberedProvider)
                }
                // The modifier factory receives the position provider and must return a Modifier,
                // or the cast fails.
                val magnifierModifier = modifierFactory.invoke(rememberedProvider as Function0<*>) as Modifier
                composer.end(false)
                return magnifierModifier
            }
            else -> {
                // Typeface span for a text range
                val spannable = firstCapture as Spannable
                val lambda = secondCapture as `AndroidParagraphIntrinsics$$ExternalSyntheticLambda0`
                val style = p1 as SpanStyle
                val start = p2 as Int
                val end = p3 as Int
                // A missing weight falls back to FontWeight.Normal, a missing style to 0 and
                // missing synthesis to 65535, so the resolver always gets concrete values.
                val fontFamily = style.fontFamily
                val fontWeight = style.fontWeight
                val weight = if (fontWeight == null) FontWeight.Normal else fontWeight
                val fontStyle = style.fontStyle
                val fontStyleValue = if (fontStyle != null) fontStyle.value else 0
                val fontSynthesis = style.fontSynthesis
                val fontSynthesisValue = if (fontSynthesis != null) fontSynthesis.value else 65535
                val intrinsics = lambda.`f$0`
                val result = (intrinsics.fontFamilyResolver as FontFamilyResolverImpl)
                    .resolve_DPcqOEQ(fontFamily, weight, fontStyleValue, fontSynthesisValue)
                val typeface: Typeface
                // A result that is not Immutable is wrapped together with the previous
                // resolvedTypefaces, and the wrapper replaces them on the intrinsics. The typeface
                // then comes from the wrapper's root.
                if (result !is `TypefaceResult$Immutable`) {
                    val resolvedTypefaces = intrinsics.resolvedTypefaces
                    val tracker = UiApplier(result, resolvedTypefaces)
                    intrinsics.resolvedTypefaces = tracker
                    val root = tracker.root
                    typeface = root as Typeface
                } else {
                    val value = result.value
                    typeface = value as Typeface
                }
                // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either end of
                // the range does not take on this typeface.
                spannable.setSpan(TypefaceSpan(typeface, 0.toByte()), start, end, 33)
                return unit
            }
        }
    }
}
