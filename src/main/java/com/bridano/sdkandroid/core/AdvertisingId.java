/*
 * Looks up the device advertising ID on a new background thread and passes the result to the
 * callback given at construction, or null when the lookup fails. Work starts as soon as the object
 * is built.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdvertisingId {

    private final AdvertisingIdInterface mAdvertisingIdInterface;

    /**
     * gameId and appName are passed along but never read, and the constructor returns before the
     * callback runs.
     */
    public AdvertisingId(final Context context, String gameId, String appName, AdvertisingIdInterface advertisingIdInterface) {

        mAdvertisingIdInterface = advertisingIdInterface;
        getAdvertisingId(context, gameId, appName);
    }

    private void getAdvertisingId(final Context context, String gameId, String appName) {

        final Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    mAdvertisingIdInterface.updateAdvertisingId(adInfo);
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    // Only these three exceptions lead to a null callback; both callers then fall
                    // back to the ANDROID_ID setting.
                    mAdvertisingIdInterface.updateAdvertisingId(null);
                }
            }
        });
        thr.start();
    }
}
