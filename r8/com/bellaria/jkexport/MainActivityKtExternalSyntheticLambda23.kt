/*
 * Holds every argument of a MainActivityKt.Field_Dp13Hfc call so that invoke can repeat that call
 * with a given composer. maxLength and defaults are narrowed when stored and widened back when
 * replayed.
 */
package com.bellaria.jkexport

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class `MainActivityKt$$ExternalSyntheticLambda23`(
    num: String?,
    text: String?,
    action: Function1<*, *>?,
    modifier: Modifier?,
    maxLength: Int,
    multiline: Boolean,
    readOnly: Boolean,
    testTag: String?,
    changed: Int,
    defaults: Int
) : Function2<Any?, Any?, Any?> {

    @JvmField val `f$0`: String?
    @JvmField val `f$1`: String?
    @JvmField val `f$2`: Function1<*, *>?
    @JvmField val `f$3`: Modifier?
    @JvmField val `f$4`: Byte
    @JvmField val `f$5`: Boolean
    @JvmField val `f$6`: Boolean
    @JvmField val `f$7`: String?
    @JvmField val `f$8`: Int
    @JvmField val `f$9`: Short

    init {
        this.`f$0` = num
        this.`f$1` = text
        this.`f$2` = action
        this.`f$3` = modifier
        // Only values from -128 to 127 survive the Byte narrowing unchanged. For example, 200 is
        // stored as -56 and is later passed as -56.
        this.`f$4` = maxLength.toByte()
        this.`f$5` = multiline
        this.`f$6` = readOnly
        this.`f$7` = testTag
        this.`f$8` = changed
        // Only values from -32768 to 32767 survive the Short narrowing unchanged. For example,
        // 40000 comes back as -25536.
        this.`f$9` = defaults.toShort()
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        // Bit 0 is set on the stored changed flags before updateChangedFlags. The p2 argument is
        // not used.
        val updateChangedFlags = Updater.updateChangedFlags(`f$8` or 1)
        MainActivityKt.Field_Dp13Hfc(
            this.`f$0`,
            this.`f$1`,
            this.`f$2`,
            `f$3`,
            `f$4`.toInt(),
            this.`f$5`,
            this.`f$6`,
            `f$7`,
            composer,
            updateChangedFlags,
            `f$9`.toInt()
        )
        return Unit
    }
}
