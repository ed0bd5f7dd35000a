package com.mivorio.dev842139.app1020228;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    static int resolveColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try
        {
            // When the theme does not set the attribute, the colour is 0 (transparent black).
            return a.getColor(0, 0);
        }
        finally
        {
            // Recycled in finally so the array is returned even when the attribute is not a colour
            // and getColor throws.
            a.recycle();
        }
    }

    /**
     * The resource an attribute names, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // true follows references to the final value. A literal value still resolves, but its
        // resourceId is 0.
        if(context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The colour of controls (icons, text) in the given theme.
     */
    static int getControlColor(Context context)
    {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at the theme's disabled alpha.
     */
    static int getDisabledColor(Context context, int color)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try
        {
            // 0.5 when the theme sets no disabled alpha.
            alpha = a.getFloat(0, 0.5f);
        }
        finally
        {
            a.recycle();
        }
        // Only alpha is scaled: opaque white at 0.5 gets alpha round(127.5) = 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
