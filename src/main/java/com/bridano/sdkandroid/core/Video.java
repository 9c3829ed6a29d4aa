package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A video the server still delivers; the files of any other video are removed at init.
 */
public class Video implements Serializable {

    /**
     * Both identify a delivered video; a key missing from the reply leaves its field null.
     */
    @SerializedName("advertCode")
    private String mAdvertCode;
    @SerializedName("videoId")
    private String mVideoId;

    public String getAdvertCode() {
        return mAdvertCode;
    }

    public String getVideoId() {
        return mVideoId;
    }
}
