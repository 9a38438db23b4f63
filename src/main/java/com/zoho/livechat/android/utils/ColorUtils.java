package com.zoho.livechat.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import com.zoho.livechat.android.R;

/**
 * Colours resolved from the current theme and the shape drawables built from them.
 */
public class ColorUtils {

    /**
     * The colour a theme attribute holds. A colour state list gives its default colour; an
     * attribute the theme does not set gives 0.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /**
     * A shape (GradientDrawable.RECTANGLE, OVAL, ...) filled with color, with corner radius in
     * pixels and an outline of strokeWidth pixels; a strokeWidth of 0 draws no outline.
     */
    public static GradientDrawable createDrawable(int shape, int color, float radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = createDrawable(shape, color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * A shape filled with color, without corners or outline.
     */
    public static GradientDrawable createDrawable(int shape, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        return drawable;
    }

    public static int getAccentColor(Context context) {
        return getAttrColor(context, R.attr.accent_color);
    }

    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, androidx.appcompat.R.attr.colorPrimary);
    }

    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour with its alpha set to the given percentage (0-100) of full opacity.
     */
    public static int withAlpha(int color, int alphaPercent) {
        int alpha = Math.round(alphaPercent * 255 / 100f);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A colour string such as "#1E6FD9" or "#801E6FD9"; an unknown format throws
     * IllegalArgumentException.
     */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /**
     * The theme's name: "LIGHT" for a light theme, "DARK" otherwise.
     */
    public static String getThemeName(Context context) {
        TypedValue value = new TypedValue();
        boolean isLight = !context.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true)
                || value.data != 0;
        return isLight ? "LIGHT" : "DARK";
    }

    /**
     * The theme's mode flag (R.attr.livechatThemeMode); 0 when the theme does not set it.
     */
    public static int getThemeMode(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[]{R.attr.livechatThemeMode});
        try {
            return array.getInt(0, 0);
        } finally {
            array.recycle();
        }
    }
}
