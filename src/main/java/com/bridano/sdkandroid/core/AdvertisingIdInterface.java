package com.bridano.sdkandroid.core;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Receives the advertising id, or null when there is none.
 */
interface AdvertisingIdInterface {

    /**
     * Called when the lookup ends; adInfo may be null, so implementations must accept that.
     */
    void updateAdvertisingId(AdvertisingIdClient.Info adInfo);
}
