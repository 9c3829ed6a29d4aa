/*
 * Plays one video, taken from the path passed under KEY_CAMPAIGN_URL, in a VideoView with standard
 * media controls, and finishes at once when that extra is missing. The playback position is saved
 * when the activity is recreated and restored with a seek before playback starts; onStop pauses
 * and onResume starts playback again.
 */
package com.bridano.sdkandroid.unity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.MediaController;
import android.widget.VideoView;

public class FullScreenPlayerActivity extends FragmentActivity {

    private static final String KEY_CURRENT_POSITION = "currentPosition";
    public static final String KEY_CAMPAIGN_URL = "urlOfcampaignToPlay";

    private VideoView mVideoView;
    private int mCurrentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and view ids are looked up by name at runtime, so resources with these names
        // must exist in the app's package.
        setContentView(this.getResources().getIdentifier("vc__activity_full_screen_player", "layout", this.getPackageName()));
        mVideoView = (VideoView) findViewById(this.getResources().getIdentifier("vc__fullscreen_player_video_view", "id", this.getPackageName()));

        if (null != savedInstanceState) {
            mCurrentPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION);
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().getString(KEY_CAMPAIGN_URL) != null) {
            String urlVideo = getIntent().getExtras().getString(KEY_CAMPAIGN_URL);
            MediaController videoControl = new MediaController(this);
            videoControl.setAnchorView(mVideoView);
            mVideoView.setMediaController(videoControl);
            mVideoView.setVideoPath(urlVideo);

            // A saved position of 0 means playback starts from the beginning, so no seek is made.
            if (0 != mCurrentPosition) {
                mVideoView.seekTo(mCurrentPosition);
            }

            mVideoView.start();
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mVideoView.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreated activity reads this value in onCreate and seeks to it.
        outState.putInt(KEY_CURRENT_POSITION, mVideoView.getCurrentPosition());
    }
}
