/*
 * One Function0 object holds a byte tag and a target and, on each call, runs one of several
 * unrelated bodies chosen by that tag. Each body casts the target to the type it expects, so the
 * tag and the target type must agree. Both are fixed at construction. The Brush constructor always
 * picks the shader branch.
 */
package com.bellaria.jkexport

import android.graphics.Shader
import android.view.inputmethod.BaseInputConnection
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.ParcelableSnapshotMutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.`BrushKt$ShaderBrush$1`
import androidx.compose.ui.text.input.TextInputServiceAndroid
import androidx.compose.ui.text.platform.style.ShaderBrushSpan
import androidx.compose.ui.window.PopupLayout
import androidx.lifecycle.ViewModelKt
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistryOwner
import com.bellaria.jkexport.update.AppUpdater
import kotlin.`UIntArray$Iterator`
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.internal.Platform_commonKt

/**
 * Several merged lambda bodies; [kind] selects which one [invoke] runs on [target].
 */
class `MainActivityKt$$ExternalSyntheticLambda7` : Function0<Any?> {
    @JvmField
    val kind: Byte

    @JvmField
    val target: Any?

    constructor(brush: Brush, size: Long) {
        // The size argument is not stored, so it has no effect on what invoke returns.
        kind = 2
        target = brush
    }

    override fun invoke(): Any? {
        // Starts as the target so that tag 9 and the fallback branch can return through the final
        // line.
        var result: Any? = target
        // If the target does not match the type a tag expects, the cast in that branch throws
        // ClassCastException.
        when (kind.toInt()) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                (result as ManagedActivityResultLauncher<Array<String>, *>)
                    .launch(arrayOf("application/json", "application/octet-stream", "text/plain", "*/*"))
                return Unit
            }
            1 -> {
                val inputService = result as TextInputServiceAndroid
                // Passing false creates a connection that is not a full editor.
                return BaseInputConnection(inputService.view, false)
            }
            2 -> return (result as `BrushKt$ShaderBrush$1`).`$shader`
            3 -> {
                val span = result as ShaderBrushSpan
                val state: ParcelableSnapshotMutableState = span.`size$delegate`
                val shader: Shader?
                // 9205357640488583168 is the packed value of Size.Unspecified
                if ((state.value as Size).packedValue == 9205357640488583168L ||
                    Size.isEmpty_impl((state.value as Size).packedValue)
                ) {
                    shader = null
                } else {
                    val shaderBrush = span.shaderBrush
                    val packedValue = (state.value as Size).packedValue
                    shader = shaderBrush.`$shader`
                }
                return shader
            }
            4 -> return PopupLayout.`canCalculatePosition_delegate$lambda$0`(result as PopupLayout)
            5 -> return ViewModelKt.getSavedStateHandlesVM(result as MainActivity)
            6 -> {
                val owner = result as SavedStateRegistryOwner
                // Adds a Recreator built from the same owner as an observer of the owner's
                // lifecycle.
                owner.lifecycle.addObserver(Recreator(owner, 0.toByte()))
                return Unit
            }
            7 -> return (result as AppUpdater.State.Downloading).progress
            8 -> {
                @Suppress("UNCHECKED_CAST")
                val array = result as Array<Any?>
                return `UIntArray$Iterator`(array)
            }
            // Tag 9 returns the target unchanged.
            9 -> {}
            else -> {
                // Any tag not matched above, including negative bytes, treats the target as a
                // serial descriptor and returns its hash code.
                val descriptor = result as SerialDescriptorImpl
                result = Platform_commonKt.hashCodeImpl(descriptor, descriptor.typeParametersDescriptors)
            }
        }
        return result
    }

    constructor(target: Any?, kind: Byte) {
        this.kind = kind
        this.target = target
    }
}
