/*
 * Reads a view's solid background colour as six lowercase hex digits. A null view, a non-colour
 * background or a gradient without a single colour gives ff8800.
 */
package com.bg.sdk.common.helper;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * The theme colour passed to web pages as "color" (hex RGB, no '#').
 */
public class BGColorHelper {
    private static final String DEFAULT_COLOR = "ff8800";

    public static String getBGColor(View view) {
        if (view == null) {
            return DEFAULT_COLOR;
        }
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            return toHex(((ColorDrawable) background).getColor());
        }
        if (background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null) {
            // Takes the state list's default colour, ignoring pressed and other states.
            return toHex(((GradientDrawable) background).getColor().getDefaultColor());
        }
        return DEFAULT_COLOR;
    }

    private static String toHex(int color) {
        // Drops alpha and zero-pads to six digits: 0x80123456 gives "123456" and 0xFF000A0B gives
        // "000a0b".
        return String.format("%06x", color & 0xFFFFFF);
    }
}
