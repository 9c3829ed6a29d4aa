/*
 * The fields are filled through setters rather than by Gson annotations. Until setViewCode and
 * setNetworkCode are called, their getters return null.
 */
package com.bridano.sdkandroid.core;

/**
 * The start view reply: the codes that the complete view request sends back.
 */
public class RequestStartView {

    private int mCode;
    private String mError;
    private String mViewCode;
    private String mNetworkCode;

    public void setCode(int code) {
        this.mCode = code;
    }

    public void setError(String error) {
        this.mError = error;
    }

    public String getViewCode() {
        return mViewCode;
    }

    public void setViewCode(String viewCode) {
        this.mViewCode = viewCode;
    }

    public String getNetworkCode() {
        return mNetworkCode;
    }

    public void setNetworkCode(String networkCode) {
        this.mNetworkCode = networkCode;
    }
}
