package com.bridano.sdkandroid.core;

/**
 * Receives the get campaigns reply, and each finished video download.
 */
public interface AsyncResponseFetchCampaigns {

    void processFinish(RequestCampaigns output);

    /**
     * uuid is advertCode followed directly by videoId, and status is a Campaign.Status name.
     */
    void campaignUpdated(String uuid, String status);
}
