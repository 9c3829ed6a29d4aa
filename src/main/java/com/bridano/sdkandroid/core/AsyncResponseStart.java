package com.bridano.sdkandroid.core;

/**
 * Receives the campaign once the start view request stored its view code.
 */
public interface AsyncResponseStart extends AsyncResponse {

    /**
     * campaign.getViewCode() is already set when this is called.
     */
    void processFinish(Campaign campaign);
}
