package com.bridano.sdkandroid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Sends mute and unmute trackers for a campaign when the media volume broadcast crosses zero.
 */
public class VolumeReceiver extends BroadcastReceiver {

    private final Campaign mCampaign;
    private final SettingsApp mSetting;

    /**
     * Starts at -1 so the first broadcast can still count as a change: volume 0 sends mute, and
     * nonzero sends nothing.
     */
    private int mOldVolume = -1;

    public VolumeReceiver(Campaign campaign, SettingsApp setting){
        super();
        this.mCampaign = campaign;
        this.mSetting = setting;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the media stream, the one the ad plays on, counts; ringer and other streams are
        // left out.
        if(intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) != AudioManager.STREAM_MUSIC){
            return;
        }
        // Throws if the broadcast has no extras or no volume value.
        int volume = (int) intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_VALUE");
        // Only changes to or from zero send a tracker; 5 to 3 sends nothing.
        if(volume == 0 && mOldVolume != 0){
            Tracker tracker = new Tracker();
            tracker.sendTracker(BridaNoManagerBase.getInstance().getActivity(), mSetting.replaceParameters(mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoVolumeMute), mCampaign), VolumeReceiver.class.getSimpleName());
        } else if(volume != 0 && mOldVolume == 0){
            Tracker tracker = new Tracker();
            tracker.sendTracker(BridaNoManagerBase.getInstance().getActivity(), mSetting.replaceParameters(mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoVolumeUnmute), mCampaign), VolumeReceiver.class.getSimpleName());
        }
        mOldVolume = volume;
    }

}
