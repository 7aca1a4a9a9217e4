/*
 * Resolves theme attributes to colours and resource ids, and derives icon colours and off-state
 * colours from them. resolveTheme wraps a context in a theme, and each getter reads from whatever
 * theme its context carries.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour that the theme gives attr, or 0 when the theme does not set it. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An attribute set to a colour carries that colour in data. One that still points to a
        // resource, such as a colour state list file, is read through ContextCompat, which gives
        // that resource's default colour.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The resource that the theme's attr refers to, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        // TypedArrays are shared instances and must be recycled after use.
        values.recycle();
        return resId;
    }

    /** context with the theme themeResId laid over it; context itself for 0. */
    public static Context resolveTheme(Context context, int themeResId) {
        return themeResId == 0 ? context : new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, black when it has none. */
    public static int getPrimaryTextColor(Context themedContext) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /** activeColor faded by the theme's disabled alpha (half when it has none): the off state of a control. */
    public static int getSecondaryTextColor(Context themedContext, int activeColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only the alpha changes. With disabledAlpha 0.38, opaque black 0xFF000000 gets alpha
        // round(255 × 0.38) = 97, which is 0x61000000.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /** The colour that the theme themeResId draws the toolbar on: its colorPrimary. */
    public static int getThemeBackgroundColor(Context context, int themeResId) {
        return getAttrColor(resolveTheme(context, themeResId), R.attr.colorPrimary);
    }

    /** White on a dark background, black on a light one. */
    public static int getIconColor(int backgroundColor) {
        // For example, pure red has a luminance of about 0.21 and so gets white icons.
        return ColorUtils.calculateLuminance(backgroundColor) < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /** accentColor blended half-way towards backgroundColor, opaque: the off state of a control. */
    public static int getSecondaryIconColor(int backgroundColor, int accentColor) {
        // OR-ing with Color.BLACK forces the alpha byte to 0xFF. Red 0xFFFF0000 on white gives
        // 0xFFFF7F7F, since blendARGB truncates 127.5.
        return ColorUtils.blendARGB(accentColor, backgroundColor, 0.5f) | Color.BLACK;
    }
}
