package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the SDK remembers of this app between launches: its first launch and its SDK version.
 */
class SDKUser {

    private static final String PREFERENCES_NAME = "com.bridano.sdkandroid.user";
    private static final String KEY_ALREADY_LAUNCHED = "alreadyLaunched";
    private static final String KEY_SDK_VERSION = "sdkVersion";

    private final SharedPreferences mPreferences;

    private SDKUser(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The preferences of the context's app; Android keeps one SharedPreferences per name.
     */
    public static SDKUser getInstance(Context context) {
        return new SDKUser(context);
    }

    public boolean isAlreadyLaunched() {
        return mPreferences.getBoolean(KEY_ALREADY_LAUNCHED, false);
    }

    public void firstLaunch(String sdkVersion) {
        // Both keys go in one edit, and commit writes before returning, so the version is stored
        // with the first launch.
        mPreferences.edit().putBoolean(KEY_ALREADY_LAUNCHED, true).putString(KEY_SDK_VERSION, sdkVersion).commit();
    }

    /**
     * Stores the version; true when it differs from the one stored before.
     */
    public boolean setSdkVersion(String sdkVersion) {
        // sdkVersion must not be null. With nothing stored yet, any version counts as changed and
        // true is returned.
        if (sdkVersion.equals(mPreferences.getString(KEY_SDK_VERSION, null))) {
            return false;
        }
        mPreferences.edit().putString(KEY_SDK_VERSION, sdkVersion).commit();
        return true;
    }
}
