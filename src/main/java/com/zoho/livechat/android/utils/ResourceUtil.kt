/*
 * Reads colours from the current theme and builds plain shape drawables. Every lookup falls back
 * instead of throwing: colours fall back to black and the theme name to LIGHT.
 */
package com.zoho.livechat.android.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import com.zoho.livechat.android.R

/** Colours and shapes of the chat theme. */
object ResourceUtil {
    @JvmStatic fun getColorAttribute(context: Context?, attr: Int): Int {
        // Black is returned when there is no context or when the theme lacks the attribute.
        context ?: return Color.BLACK
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true)) {
            // An attribute that points at a colour resource is resolved through getColor. An
            // inline colour literal has no resource id, and its ARGB value sits in data.
            if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
        } else Color.BLACK
    }

    @JvmStatic fun fetchAccentColor(context: Context?): Int = getColorAttribute(context, R.attr.colorAccent)

    /** "DARK" when the context's theme is a night theme, else "LIGHT". */
    @JvmStatic fun getThemeName(context: Context?): String? {
        val value = TypedValue()
        // isLightTheme stores 0 for false, so only a theme that sets it to false counts as dark. A
        // theme without it, or a null context, counts as light.
        val dark = context?.theme?.resolveAttribute(android.R.attr.isLightTheme, value, true) == true && value.data == 0
        return if (dark) "DARK" else "LIGHT"
    }

    /** A solid [color] shape: 0 a rectangle, 1 an oval. */
    @JvmStatic fun getBackgroundShape(shape: Int, color: Int): GradientDrawable =
        GradientDrawable().apply { this.shape = if (shape == 1) GradientDrawable.OVAL else GradientDrawable.RECTANGLE; setColor(color) }
}
