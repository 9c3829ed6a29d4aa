/*
 * Logs an outdated-version warning at once and then every few minutes on a single-thread
 * scheduler, with the interval read from settingsApp when the object is built.
 */
package com.bridano.sdkandroid.core;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Periodically warns that the SDK version is outdated
 */
class LogControl {

    private final int mDelay;
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);

    public LogControl(SettingsApp settingsApp) {

        // mDelay must be set before scheduling because it is the period in minutes; a value of
        // zero or less makes scheduleAtFixedRate throw IllegalArgumentException from the
        // constructor.
        mDelay =  settingsApp.getAndroidLatestVersionSDKDelay();
        loggerForAPeriod();
    }

    private void loggerForAPeriod() {
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {

                            Log.w("com.bridano.sdkandroid", "[WARNING] YOUR VERSION IS OUTDATED, PLEASE UPDATE IT ! FOR MORE INFORMATION VISIT ... ");

                        try {
                            // The sleep holds the scheduler's only thread for a second after each
                            // warning.
                            Thread.sleep(1000);// 1 second
                        } catch (InterruptedException e) {
                            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                        }
                    }
                }, 0L, mDelay, TimeUnit.MINUTES);
    }
}
