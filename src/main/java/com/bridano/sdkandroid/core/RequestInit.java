package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

/**
 * The init reply: the settings of the SDK are its data.entity.
 */
public class RequestInit {

    @SerializedName("code")
    private int mCode;
    @SerializedName("data")
    private Data mData;

    private static class Data {
        @SerializedName("entity")
        private SettingsApp mEntity;
    }

    public SettingsApp getSettingsApp() {
        // Null when the reply has no data or no entity, so callers check before reading settings.
        return mData != null ? mData.mEntity : null;
    }
}
