package com.bridano.sdkandroid.core;

/**
 * Constant values of the SDK.
 */
final class Constants {

    /**
     * The mobile network names, indexed by TelephonyManager.getNetworkType().
     */
    public static final String[] NETWORK_TYPE = {
            "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA", "HSUPA",
            "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM", "TD_SCDMA", "IWLAN", "LTE_CA", "NR"
    };

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private Constants() {
    }
}
