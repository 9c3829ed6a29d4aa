package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A titled link of a campaign: a custom activity of the web view menu, or a social link.
 */
public class CustomLink implements Serializable {

    /**
     * Either field is null when its key is absent; social links are matched on title.
     */
    @SerializedName("title")
    private String mTitle;
    @SerializedName("url")
    private String mUrl;

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }
}
