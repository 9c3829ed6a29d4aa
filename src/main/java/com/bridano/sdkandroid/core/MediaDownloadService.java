/*
 * Handles each download intent on the IntentService worker thread, one at a time; the extras carry
 * the URL, target file name, campaign, user infos and analytics values. The video is streamed to a
 * private file and handed to ManageFile to check, and it is removed when the check or the download
 * fails. Both the success and IOException paths end in a local broadcast that
 * MediaDownloadReceiver passes to the manager.
 */
package com.bridano.sdkandroid.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a campaign's video into the app's files directory, checks it, and broadcasts the
 * campaign's uuid (advertCode + videoId) with the resulting status.
 */
public class MediaDownloadService extends IntentService {

    public static final String BROADCAST_MEDIA_DOWNLOAD = "com.bridano.sdkandroid.BROADCAST_MEDIA_DOWNLOAD";
    public static final String EXTRA_UUID = "BRIDANO_UUID";
    public static final String EXTRA_STATUS = "BRIDANO_STATUS";

    private static final String SEPARATOR = " - ";

    public MediaDownloadService() {
        super(MediaDownloadService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String url = extras.getString("BRIDANO_URL");
        Campaign campaign = (Campaign) extras.getSerializable("BRIDANO_CAMPAIGN_OBJECT");
        UserInfos userInfos = (UserInfos) extras.getSerializable("BRIDANO_USER_INFO_OBJECT");
        Campaign.Status status;

        try {
            InputStream in = new URL(url).openStream();
            // MODE_PRIVATE replaces any earlier file with the same name rather than appending to
            // it.
            OutputStream out = openFileOutput(extras.getString("BRIDANO_FILENAME"), Context.MODE_PRIVATE);
            try {
                // Copies in 8 KB chunks until read returns -1 at the end of the stream; each write
                // uses nRead, so a short last chunk is not padded.
                byte[] buffer = new byte[8192];
                int nRead;
                while ((nRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, nRead);
                }
            } finally {
                // The finally block closes both streams even when a read or write throws, before
                // the IOException reaches the catch below.
                out.close();
                in.close();
            }
            status = ManageFile.saveMovieOnInternalStorage(this, campaign);
            // A movie that failed its check is not kept, so no later refresh offers it.
            if (status != Campaign.Status.SDOWNLOAD) {
                ManageFile.removeTruncatedMovie(this, campaign);
            }
        } catch (IOException e) {
            // A failed copy may leave a partial file, so it is removed here too.
            ManageFile.removeTruncatedMovie(this, campaign);
            new Analytics().sendAnalytics(this, Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                    extras.getString("BRIDANO_ANALYTICS_ERROR_CODE"), "2502 : Video download failed",
                    MediaDownloadService.class.getSimpleName() + SEPARATOR + extras.getString("BRIDANO_GAME_ID") + SEPARATOR + extras.getString("BRIDANO_SDK_VERSION") + SEPARATOR + url + SEPARATOR + e,
                    userInfos.getAppName());
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
            status = Campaign.Status.EDOWNLOAD;
        }

        Intent broadcast = new Intent(BROADCAST_MEDIA_DOWNLOAD);
        // The uuid is the two codes joined with no separator, e.g. "A1" and "7" give "A17".
        broadcast.putExtra(EXTRA_UUID, campaign.getAdvertCode() + campaign.getVideoId());
        broadcast.putExtra(EXTRA_STATUS, status.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
