/*
 * Reads and writes strings, floats and booleans in one private shared-preferences file. Getters
 * return the caller's default when a key is absent, and setters write with apply, which updates
 * memory at once and saves to disk in the background.
 */
package com.caltavia.ttplugins.core.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across launches, in the app's shared preferences.
 */
public class TTPLocalStorage {
    private static final String PREFERENCES_NAME = "TTPLocalStorage";

    private final SharedPreferences mPreferences;

    public TTPLocalStorage(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key is not stored.
     */
    public String getString(String key) {
        // The null default lets callers tell an absent key from a stored one, as
        // TTPUtils.getTTClientId does.
        return mPreferences.getString(key, null);
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    /**
     * Reading a key that was stored with another type throws ClassCastException.
     */
    public float getFloat(String key, float defaultValue) {
        return mPreferences.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        mPreferences.edit().putFloat(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
