/*
 * Shows the captured string as plain Text with every other parameter left at its default.
 */
package com.bellaria.jkexport

import androidx.compose.material3.TextKt
import androidx.compose.runtime.GapComposer

/**
 * Both selector values run identical code, so `$r8$classId` does not change the output.
 */
class `MainActivityKt$$ExternalSyntheticLambda21`(
    @JvmField val `f$0`: String?,
    @JvmField val /* synthetic */ `$r8$classId`: Byte
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val classId = `$r8$classId`
        val unit = Unit
        when (classId.toInt()) {
            0 -> {
                val composer = p1 as GapComposer
                val intValue = p2 as Int
                // Here the skip test masks with 3 rather than 0x11. For example, p2 = 2 gives (2
                // and 3) == 2, so the second argument is false, and the composer may skip and keep
                // the previous text.
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    TextKt.Text_Nvy7gAk(`f$0`, null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            else -> {
                val composer = p1 as GapComposer
                val intValue = p2 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    TextKt.Text_Nvy7gAk(`f$0`, null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }
}
