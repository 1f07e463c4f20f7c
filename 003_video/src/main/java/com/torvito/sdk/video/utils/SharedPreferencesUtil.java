/*
 * Wraps one private SharedPreferences file with typed get and put calls for strings and booleans.
 */
package com.torvito.sdk.video.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store of the SDK. com.torvito.util.PreferenceStore opens the same file, so a value
 * put through one is read through the other.
 */
public class SharedPreferencesUtil {

    public static final String PREF_NAME = "torvito_sdk_pref";

    private final SharedPreferences mPref;

    public SharedPreferencesUtil(Context context) {
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getStringValue(String key, String defValue) {
        return mPref.getString(key, defValue);
    }

    public void putStringValue(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after the put sees the new value, but a crash soon after may lose it.
        mPref.edit().putString(key, value).apply();
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        return mPref.getBoolean(key, defValue);
    }

    public void putBooleanValue(String key, boolean value) {
        mPref.edit().putBoolean(key, value).apply();
    }
}
