/*
 * Keeps one application context in a static field, so code without a context can look up strings,
 * colours and drawables.
 */
package com.torvito.sdk.video.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Resource lookups without a context at hand. init must run first; App.init does it.
 */
public class ResourcesUtil {

    private static Context sContext;

    public static void init(Context context) {
        // Only the application context is stored, so passing an Activity does not keep that
        // Activity alive through the static field.
        sContext = context.getApplicationContext();
    }

    /**
     * The application context given to init, or null before it.
     */
    public static Context getContext() {
        return sContext;
    }

    public static String getString(int resId) {
        return sContext.getString(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(sContext, resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(sContext, resId);
    }
}
