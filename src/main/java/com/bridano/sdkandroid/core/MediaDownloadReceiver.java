/*
 * Forwards each media download broadcast to the manager's campaignUpdated, passing the uuid and
 * status strings just as MediaDownloadService put them in the intent.
 */
package com.bridano.sdkandroid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each finished video download to the manager.
 */
class MediaDownloadReceiver extends BroadcastReceiver {

    private final BridaNoManagerBase mBridaNoManager;

    public MediaDownloadReceiver(BridaNoManagerBase bridaNoManager) {
        this.mBridaNoManager = bridaNoManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Either extra comes through as null when the intent lacks it.
        mBridaNoManager.campaignUpdated(intent.getStringExtra(MediaDownloadService.EXTRA_UUID), intent.getStringExtra(MediaDownloadService.EXTRA_STATUS));
    }
}
