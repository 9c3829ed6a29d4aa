package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services: this device has none, so the check answers SERVICE_MISSING.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // A fixed answer; Play services checks the device.
        return ConnectionResult.SERVICE_MISSING;
    }
}
