/*
 * The first getInstance creates one daemon thread and starts it. The thread wakes each second, and
 * while play() is in effect and a manager is set it counts both timers down. When a timer reaches
 * zero it is reset to its base and the matching work runs. Counters are read and reset under the
 * lock, but the fetch and init calls run outside it, so the setters are never blocked by that
 * work. setBridaNoManager must be called, and setSetting before a fetch falls due.
 */
package com.bridano.sdkandroid.core;

/**
 * Refreshes the SDK in the background: gets the campaigns again every "ttl" seconds and inits
 * again every "initTtl" seconds. The count holds while paused, as while an ad plays.
 */
public class MajThread extends Thread {

    private static MajThread instance = null;

    private int mGetCampaignTimerBase;
    private int mInitTimerBase;
    private int mGetCampaignTimer;
    private int mInitTimer;
    private boolean mPlaying = false;
    private SettingsApp mSetting;
    private BridaNoManagerBase mBridaNoManager;

    private MajThread() {
        // Being a daemon, this endless loop never keeps the process alive on its own.
        setDaemon(true);
    }

    public synchronized static MajThread getInstance() {
        if (instance == null) {
            instance = new MajThread();
            instance.start();
        }
        return instance;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
            }
            tick();
        }
    }

    private void tick() {
        BridaNoManagerBase bridaNoManager;
        SettingsApp setting;
        boolean fetch;
        boolean init;
        synchronized (this) {
            if (!mPlaying || mBridaNoManager == null) {
                return;
            }
            // Decrement, then test for 0 or less: with a base of 3 the fetch fires every third
            // tick, and a timer never set starts at 0 and fires on the first tick.
            fetch = --mGetCampaignTimer <= 0;
            init = --mInitTimer <= 0;
            if (fetch) {
                mGetCampaignTimer = mGetCampaignTimerBase;
            }
            if (init) {
                mInitTimer = mInitTimerBase;
            }
            bridaNoManager = mBridaNoManager;
            setting = mSetting;
        }
        if (fetch) {
            new FetchCampaignsTask(bridaNoManager, setting.getGetCampaingLink(), setting, bridaNoManager);
        }
        if (init) {
            bridaNoManager.init();
        }
    }

    public synchronized void setGetCampaignTimerBase(int seconds) {
        mGetCampaignTimerBase = seconds;
    }

    public synchronized void setInitTimerBase(int seconds) {
        mInitTimerBase = seconds;
        // Unlike the fetch base setter, this also restarts the running init count.
        mInitTimer = seconds;
    }

    public synchronized void setSetting(SettingsApp setting) {
        mSetting = setting;
    }

    public synchronized void setBridaNoManager(BridaNoManagerBase bridaNoManager) {
        mBridaNoManager = bridaNoManager;
    }

    public synchronized void resetGetCampaignTimer() {
        mGetCampaignTimer = mGetCampaignTimerBase;
    }

    public synchronized void play() {
        mPlaying = true;
    }

    public synchronized void pause() {
        mPlaying = false;
    }
}
