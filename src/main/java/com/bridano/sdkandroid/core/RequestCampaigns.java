/*
 * Gson fills these fields from the reply's code and data. A reply whose data has no entities key
 * leaves getEntities returning an empty array, not null; a reply without data leaves getData
 * returning null.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

/**
 * The get campaigns reply, and the content of the offline dictionnary.json.
 */
public class RequestCampaigns {

    @SerializedName("code")
    private int mCode;
    @SerializedName("data")
    private Data mData;

    public static class Data {
        @SerializedName("entities")
        private Campaign[] mEntities = new Campaign[0];

        public Campaign[] getEntities() {
            return mEntities;
        }
    }

    public int getCode() {
        return mCode;
    }

    public Data getData() {
        return mData;
    }
}
