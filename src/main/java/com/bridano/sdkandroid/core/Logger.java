package com.bridano.sdkandroid.core;

import android.util.Log;

/**
 * Static logging helpers; nothing is printed unless the verbose flag is true.
 */
public final class Logger {

    private static final String TAG_ERROR = "com.bridano.sdkandroid";

    private static final boolean LOG_DEV = false;

    public enum LOG_STATE {
        LOG_ERROR,
        LOG_INFO,
        LOG_VERBOSE,
        LOG_DEV
    }

    /**
     * Private constructor to prevent instantiation
     */
    private Logger() {
    }

    /**
     * @param verbose Boolean debug
     * @param tag     Class name string
     * @param log     message
     * @param state   enum state of logs
     */
    public static void log(boolean verbose, String tag, String log, LOG_STATE state) {
        if (verbose) {
            switch (state) {
                case LOG_ERROR: {
                    Log.e(tag, log);
                    break;
                }
                case LOG_INFO: {
                    Log.i(tag, log);
                    break;
                }
                case LOG_VERBOSE: {
                    Log.v(tag, log);
                    break;
                }
            }
        }
    }

    /**
     * Integration errors are always logged at error level under the SDK tag, whatever the verbose
     * setting. A null message is ignored.
     */
    public static void errorLog(String msg) {
        if (msg != null)
            Log.e(TAG_ERROR, "[BRIDANO SDK][BAD INTEGRATION]: " + msg);
    }
}
