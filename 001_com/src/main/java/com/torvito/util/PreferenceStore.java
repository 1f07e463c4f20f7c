/*
 * Wraps the SDK's private preferences file, which each instance opens by name. Instances are cheap
 * and share one file, so a value put through one is read by any other. Writes use apply: they are
 * visible to readers at once and written to disk in the background.
 */
package com.torvito.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvito.sdk.video.utils.SharedPreferencesUtil;

/**
 * The offer wall's view of the SDK's preferences: the same file as SharedPreferencesUtil.
 */
public class PreferenceStore {

    private final SharedPreferences mPref;

    public PreferenceStore(Context context) {
        mPref = context.getSharedPreferences(SharedPreferencesUtil.PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return mPref.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mPref.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPref.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPref.edit().putBoolean(key, value).apply();
    }

    /**
     * Removing a key that is not there leaves the file unchanged.
     */
    public void removeValue(String key) {
        mPref.edit().remove(key).apply();
    }
}
