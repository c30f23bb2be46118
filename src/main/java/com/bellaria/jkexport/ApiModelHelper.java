/*
 * Static helpers that call Android and java.time APIs: they set justification on a StaticLayout
 * builder, create a bitmap in a chosen color space and return the UTC zone, while noOp does
 * nothing.
 */
package com.bellaria.jkexport;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.text.StaticLayout;

import java.time.ZoneId;
import java.time.ZoneOffset;

public abstract class ApiModelHelper {
    public static void setJustificationMode(StaticLayout.Builder builder, int justificationMode) {
        builder.setJustificationMode(justificationMode);
    }

    public static void noOp() {
    }


    public static Bitmap createBitmap(int width,
                               int height,
                               Bitmap.Config config,
                               ColorSpace colorSpace) {
        // Passes no display metrics and asks for an alpha channel.
        return Bitmap.createBitmap(null, width, height, config,
                true, colorSpace);
    }

    public static ZoneId utc() {
        return ZoneOffset.UTC;
    }

}
