package com.bridano.sdkandroid.core.interfaces;

import com.bridano.sdkandroid.core.BridaNoBase;

import java.util.HashMap;

/**
 * What the game hands in to hear from the SDK.
 */
public interface BridaNoCallBack {

    void bridaNoCampaignsUpdate();

    /**
     * Maps may be empty; the bridge then reports statusCode 2 with reward 0.
     */
    void bridaNoDidValidateView(HashMap<BridaNoBase.VCData, String> data);

    void bridaNoViewDidDisappearWithViewInformation(HashMap<BridaNoBase.VCData, String> data);

    void bridaNoViewWillAppear();
}
