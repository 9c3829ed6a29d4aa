/*
 * Declares what the game can call on the SDK: init, checking whether a placement has a video,
 * playing it, and logging options. Enums give the keys and values of the maps passed between game
 * and SDK. setUserInfos is the only method with a body; it forwards to the manager singleton, so
 * it depends on init having created that manager.
 */
package com.bridano.sdkandroid.core;

import android.app.Activity;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

import java.util.Map;

/**
 * The entry the game calls, with the values it sends and receives.
 */
public abstract class BridaNoBase {

    public enum VCData {
        VC_DATA_STATUS_CODE,
        VC_DATA_REWARD
    }

    public enum VCStatusCode {
        VC_STATUS_CODE_SUCCESS,
        VC_STATUS_CODE_ERROR,
        VC_STATUS_CODE_CANCEL
    }

    /**
     * Keys of the map that setUserInfos passes on to the manager.
     */
    public enum VCUserInfos {
        VC_USER_APP_ID,
        VC_USER_BIRTH_YEAR,
        VC_USER_GENDER
    }

    public abstract void init(Activity parentActivity, String gameId);

    public abstract void init(Activity parentActivity, String gameId, BridaNoCallBack bridaNoCallBack);

    public abstract void setBridaNoCallBack(BridaNoCallBack bridaNoCallBack);

    public abstract boolean videoIsAvailableForPlacement(String placementCode);

    public abstract void playAdForPlacement(Activity parentActivity, String placementCode, int animation);

    public abstract void setVerboseTag(boolean verboseTag);

    /**
     * Hands the player's infos to the running manager; before init it only logs an error.
     */
    public void setUserInfos(Map<VCUserInfos, String> userInfos) {
        // A null getInstance() means no manager exists yet, so the infos are dropped, not kept for
        // later.
        if (BridaNoManagerBase.getInstance() != null)
            BridaNoManagerBase.getInstance().setUserInfos(userInfos);
        else
            Logger.errorLog("Bad call to setUserInfos(), please call init() before");
    }
}
