/*
 * Both methods pass straight to android.util.Log under one tag, with no level filtering.
 */
package com.torvito.sdk.video.core;

import android.util.Log;

/**
 * Log output of the SDK under one tag.
 */
public class Logger {

    private static final String TAG = "TorvitoSDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
