package com.bridano.sdkandroid.core;

/**
 * Told when the complete view request got its reply.
 */
public interface AsyncResponseComplete extends AsyncResponse {

    /**
     * Called after the complete view reply arrives; it carries no data.
     */
    void videoComplete();
}
