/*
 * Runs the player screen of a video campaign: it builds the controls, finds the campaign's stored
 * movie file and hands playback to a PlayerWorkerFragment kept in the activity's fragment manager.
 * That worker calls back here with prepare, progress, state, touch, completion and error events.
 * Progress positions in milliseconds drive the countdown toward the campaign's guaranteed duration
 * and send quartile and percentage trackers for both the guaranteed span and the full length.
 * After the guaranteed duration passes, continue (or play once the video has ended, or auto
 * transition) replaces this fragment with the landing fragment; back and player errors instead
 * report CANCEL or ERROR to the manager and finish the activity. The ended and guarantee-reached
 * flags survive recreation through the saved state.
 */
package com.bridano.sdkandroid.unity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.CircleProgressBar;
import com.bridano.sdkandroid.core.ColorArray;
import com.bridano.sdkandroid.core.ManageFile;
import com.bridano.sdkandroid.core.SettingsApp;
import com.bridano.sdkandroid.core.Tracker;
import com.bridano.sdkandroid.core.BridaNoManagerBase;
import com.bridano.sdkandroid.core.VolumeReceiver;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Receives the worker's player callbacks through PlayerWorkerFragment.CallBacks and the taps on
 * its own buttons through View.OnClickListener, keeping the UI and the trackers in step with
 * playback.
 */
public class PlayerFragment extends BaseFragment implements View.OnClickListener, PlayerWorkerFragment.CallBacks {
    private static final String TAG_PLAYER_ENDED = "player_ended";
    private static final String TAG_GUARANTEED_REACHED = "guaranteed_reached";
    private static final String SEPARATOR = " - ";
    /**
     * The worker fragment is looked up by this tag, so a worker that survived a configuration
     * change is reused instead of starting a second player.
     */
    private static final String FRAGMENT_TAG = "player_worker_fragment";
    public static final String TAG_BUNDLE_SAVED = "playfragment_state";
    /**
     * Last player state reported by onStateChange: 1 is playing and 0 is paused, set again to 2 by
     * onCompleteListener; -1 before any report. It is static, so the value is shared by every
     * instance and outlives a recreated fragment, which lets initialiseComponent restore the pause
     * icon after rotation.
     */
    private static int mState = -1;
    private PlayerWorkerFragment mPlayerWorkerFragment;
    private RelativeLayout mPlayerRelativeLayout;

    // Bottom Bar
    private Button mDetailButton;
    /**
     * Animation and drawable resource ids, resolved by name in onCreate from the host
     * application's package rather than through generated R constants.
     */
    private int fadeIn;
    private int fadeOut;
    /**
     * Set once the playback position has passed the guaranteed duration; it gates the
     * guaranteed-complete tracker, the continue path in onClick and the end-state UI.
     */
    private boolean mGuaranteedDurationReaches;
    /**
     * Created only by initLandscape when auto-hide is allowed; every later use checks for null, so
     * in portrait or with auto-hide disabled the scheduling calls are skipped.
     */
    private Handler mHandlerHideControlLoop;
    private Runnable mRunnableHideControl;
    private FrameLayout mFooterLayout;
    private ProgressBar mProgressBar;
    private Button mContinueButton;
    private TextView mTimerTextView;
    private CircleProgressBar mProgressTimer;
    private ImageButton mPlayPauseButton;
    private int pauseDrawable;
    private int playDrawable;
    private TextView mHeaderTextView;
    private TextView mHeaderNumber;
    private FrameLayout mTopLayout;
    private ImageButton mDetailImageButton;
    private TextView mContinueTextView;
    private ImageView mTopImageView;
    private ImageView mFooterImageView;
    private ImageButton mPlayLandscapeImageButton;
    private ImageView mPlayerVideoThumbnail;
    private RelativeLayout mFooterLayoutBase;
    /**
     * True once the video has completed; saved and restored across recreation so the thumbnail and
     * the play-to-landing behaviour come back after rotation.
     */
    private boolean isEnded = false;
    private boolean mControlsAreHidden;
    /**
     * Outcome passed to the landing fragment and to videoViewIsCompleted; it stays OK unless the
     * user backs out (CANCEL) or the player fails (ERROR).
     */
    private Campaign.State mPlayState = Campaign.State.OK;
    /**
     * Highest whole percentage already sent as a progress tracker, for the full length and for the
     * guaranteed span respectively; a progress tracker is sent only when the current value exceeds
     * it. The guaranteed value is also put into the lead URL.
     */
    private int mLastPercentSent = 0;
    private int mLastPercentSentGuaranteed = 0;
    private static final String ANIM_FOLDER = "anim";
    /**
     * Formats the viewed fraction with at most two decimals, so a position is compared against the
     * quartiles at a granularity of one hundredth.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.##");
    /**
     * Stays null unless the campaign has both mute and unmute trackers; onResume and onPause
     * register and unregister it only when set.
     */
    private VolumeReceiver mVolumeReceiver = null;
    /**
     * Readiness flag last reported by onPrepareListener, sent as a placeholder in the lead URL.
     */
    private boolean mPlayerIsReady = false;

    /**
     * Stores the campaign and settings as serializable arguments, so the framework can hand them
     * back to onCreate when it recreates the fragment.
     */
    public static PlayerFragment newInstance(Campaign campaign,
            SettingsApp setting) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putSerializable("campaign", campaign);
        args.putSerializable("settings", setting);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each getIdentifier lookup returns 0 if the named resource is missing from the host
        // package, so these names must exist in the application using this fragment.
        fadeOut = getResources().getIdentifier("vc__fade_out", ANIM_FOLDER,
                this.getActivity().getPackageName());
        fadeIn = getResources().getIdentifier("vc__fade_in", ANIM_FOLDER,
                this.getActivity().getPackageName());
        playDrawable = getResources().getIdentifier("vc__play", "drawable",
                this.getActivity().getPackageName());
        pauseDrawable = getResources().getIdentifier("vc__pause", "drawable",
                this.getActivity().getPackageName());

        // Without arguments mCampaign and mSetting stay unset, and the view setup that follows
        // depends on both.
        if (getArguments() != null) {
            mCampaign = (Campaign)getArguments().getSerializable("campaign");
            mSetting = (SettingsApp) getArguments().getSerializable("settings");

            // Send tracker impression when we want to display the video not
            // after screen rotation.
            if (savedInstanceState == null) {
                // The impression tracker goes out only on a fresh creation; a null
                // savedInstanceState tells a first display apart from a rotation, so a rotated
                // screen does not count a second impression.
                Tracker tr = new Tracker();
                tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                        mSetting.replaceParameters(
                                mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdImpression),
                                mCampaign),
                        PlayerFragment.class.getSimpleName());

            }
            // Set the appropriate listener for the volume, when the tracker are different for
            // volume sound.
            if (mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoVolumeUnmute)!=null
                    && mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoVolumeMute)!=null) {
                // The receiver gets the campaign and settings so it can build the mute and unmute
                // tracker URLs itself.
                mVolumeReceiver = new VolumeReceiver(mCampaign, mSetting);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	// Inflate the layout for this fragment
	View rootView = inflater
		.inflate(
			getResources().getIdentifier("vc__fragment_player",
				"layout", this.getActivity().getPackageName()),
			container, false);

	// Saved instance that we need to remember.
	if (savedInstanceState != null) {
	    // The ended flag is restored before initialiseComponent runs, because that method decides
	    // from it whether to show the end thumbnail.
	    this.isEnded = savedInstanceState.getBoolean(TAG_PLAYER_ENDED);
	}

	// Order matters: views are looked up first, then given content and listeners, then styled with
	// the campaign colours, and all three must run before the restored guarantee state touches
	// those views.
	initialiseViewComponents(rootView);
	initialiseComponent();
	initialiseUIStyle();

	// A guarantee reached before the recreation shows its end state again.
	if (savedInstanceState != null && savedInstanceState.getBoolean(TAG_GUARANTEED_REACHED)) {
	    // The flag is set before the call so guaranteedDurationHasBeenReached sees it as already
	    // reached and redraws the end state without sending the guaranteed-complete tracker again.
	    this.mGuaranteedDurationReaches = true;
	    guaranteedDurationHasBeenReached(mCampaign.getGuaranteedDuration() * 1000);
	}

	// Look for the stored movie of the campaign, ignoring the resolution
	// suffix of the file name.
	File dir = this.getActivity().getFilesDir();
	// Scans the application's private files directory for the movie the campaign downloaded; if no
	// name matches, no worker is attached and nothing plays.
	File[] files = dir.listFiles();
	for (File file : files) {
	    // Do nothing if we can't find the precise movieName...
	    String filename = file.getName();
	    // The regex removes a trailing resolution suffix such as "720p.mp4" from both names, so
	    // "spot720p.mp4" on disk and "spot1080p.mp4" in the campaign both reduce to "spot" and
	    // match.
	    filename = filename.replaceAll("[0-9]{1,}p.mp4$", "");
	    String movieName = mCampaign.getMovieName();
	    movieName = movieName.replaceAll("[0-9]{1,}p.mp4$", "");
	    if (filename.equals(movieName)) {
		FragmentManager fm = this.getActivity()
			.getSupportFragmentManager();
		// A worker kept by the fragment manager from before a recreation is found here and keeps
		// its player; a new one is created only when none is attached.
		mPlayerWorkerFragment = (PlayerWorkerFragment) fm
			.findFragmentByTag(FRAGMENT_TAG);
		if (mPlayerWorkerFragment == null) {

		    // The worker gets the file's absolute path and the video-start tracker URL with the
		    // campaign parameters already substituted.
		    mPlayerWorkerFragment = PlayerWorkerFragment.newInstance(file.getAbsolutePath(),
		            mSetting.replaceParameters(mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoStart),
		                    mCampaign));
		    fm.beginTransaction()
			    .add(mPlayerWorkerFragment, FRAGMENT_TAG).commit();
		}

		// Subscribe to the player callbacks
		mPlayerWorkerFragment.addCallBack(this);
		// If we already in landscape mode.
		if (this.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    // Landscape starts the auto-hide timer for the overlay controls; portrait has no
		    // overlay to hide.
		    initLandscape();
		}
	    }
	}

	return rootView;
    }

    /**
     * Sends full-length trackers from a position in milliseconds: exactly 25, 50 or 75 percent
     * send the quartile trackers, and any other value sends a progress tracker when its whole
     * percent is above the last one sent. With a 20 second video, 5000 ms gives 0.25 and the first
     * quartile, while 3000 ms gives 0.15, so progress 15 is sent if fewer than 15 percent were
     * sent before.
     */
    private void checkDuration(int currentPosition) {
        // Check progress every 25 %
        // There is a bug to divide by Integer and give a float.
        float fractionViewed = (float)currentPosition / (mCampaign.getDuration() * 1000);
        // Replacing the dot with a comma puts the formatted value into one shape whichever decimal
        // separator the default locale uses, so the string comparisons below match either way.
        String percentOfVideoViewed = decimalFormat.format(fractionViewed).replace(".", ",");
        if (percentOfVideoViewed.equals("0,25")) {
            Tracker tr = new Tracker();
            tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                    mSetting.replaceParameters(
                            mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoFirstQuartile),
                            mCampaign),
                            PlayerFragment.class.getSimpleName());
        } else if (percentOfVideoViewed.equals("0,5")) {
            Tracker tr = new Tracker();
            tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                mSetting.replaceParameters(
                        mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoMidpoint),
                        mCampaign),
                        PlayerFragment.class.getSimpleName());
        } else if (percentOfVideoViewed.equals("0,75")) {
            Tracker tr = new Tracker();
            tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                mSetting.replaceParameters(
                        mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoThirdQuartile),
                        mCampaign),
                        PlayerFragment.class.getSimpleName());
        } else {
            // The comma is turned back into a dot so Double.valueOf can parse the value; "0,15"
            // becomes 0.15, then 15 after multiplying by 100 and truncating to int.
            if (mLastPercentSent < (int)(Double.valueOf(percentOfVideoViewed.replace(",", ".")) *100)) {
                mLastPercentSent =  (int)(Double.valueOf(percentOfVideoViewed.replace(",", ".")) *100);
                Tracker tr = new Tracker();
                tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                        mSetting.replaceParameters(
                                mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoProgressXX,
                                        String.valueOf(mLastPercentSent)),
                                mCampaign),
                                PlayerFragment.class.getSimpleName());
            }
        }
    }

    /**
     * Schedules one fade-out of the top and footer overlays after the auto-hide delay, unless the
     * campaign disables auto-hide; the same runnable is reposted and removed later by
     * toggleVideoViewControls, onStateChange and the end handlers.
     */
    private void initLandscape() {
        if (!mCampaign.isPlayerAutoHideControlsDisabled()) {
            mHandlerHideControlLoop = new Handler();
            mRunnableHideControl = new Runnable() {
                @Override
                public void run() {
                    // The runnable fires later on the main thread, so it first checks that the
                    // fragment is still attached to an activity before loading animations from it.
                    if (!PlayerFragment.this.isDetached()
                            && PlayerFragment.this.getActivity()!=null) {
                        final Animation animationFadeOut = AnimationUtils.loadAnimation(
                                PlayerFragment.this.getActivity().getApplicationContext(),
                                fadeOut);
                        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Visibility is set to INVISIBLE only when the fade ends, so the
                                // fade-out stays visible and the layouts keep their space in the
                                // layout.
                                mFooterLayout.setVisibility(View.INVISIBLE);
                                mTopLayout.setVisibility(View.INVISIBLE);
                            }
                        });
                        mFooterLayout.startAnimation(animationFadeOut);
                        mTopLayout.startAnimation(animationFadeOut);
                        // The flag is set when the fade starts, so a tap during the fade is
                        // already treated as showing hidden controls.
                        mControlsAreHidden = true;
                    }
                }
            };
            mHandlerHideControlLoop.postDelayed(mRunnableHideControl, this.getPlayerAutoHideControlsDelay());
        }

    }

    /**
     * Generate AutoHideControl Delay
     * @return the delay in milliseconds
     */
    private int getPlayerAutoHideControlsDelay() {
        // The campaign's delay wins unless it is -1, which means unset and falls back to the
        // settings; both are in seconds, so a delay of 3 becomes 3000 ms.
        return (mCampaign.getPlayerAutoHideControlsDelay() != -1) ? mCampaign.getPlayerAutoHideControlsDelay() *1000 : mSetting.getPlayerAutoHideControlsDelay() *1000;
    }

    /**
     * Sets up the initial content, listeners and state of the view components.
     */
    private void initialiseComponent() {

        // Check if we display the detailImageButton or detailButton?
        if (!mCampaign.isPlayerHideCallToActionEnabled() && mDetailImageButton != null
                && mCampaign.getBanner() != null && this.getActivity().getResources()
                        .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The banner image button is used in portrait when a banner exists; otherwise the text
            // button below is used when lead text exists. Either gets a click listener only with a
            // lead URL, so without one the call to action is shown but does nothing.
            mDetailImageButton.setVisibility(View.VISIBLE);
            Bitmap bitmap = ManageFile.getThumbnailFromStorage(getActivity(),
                    mCampaign,
                    ManageFile.DirectoryName.banners.toString());
            mDetailImageButton.setImageBitmap(bitmap);
            if(mCampaign.getLeadUrl()!=null) {
                mDetailImageButton.setOnClickListener(this);
            }
        } else if (!mCampaign.isPlayerHideCallToActionEnabled() && mDetailButton != null
                && mCampaign.getLeadText() != null
                && this.getActivity().getResources().getConfiguration()
                        .orientation == Configuration.ORIENTATION_PORTRAIT) {
            mDetailButton.setText(mCampaign.getLeadText());
            mDetailButton.setVisibility(View.VISIBLE);
            if(mCampaign.getLeadUrl()!=null) {
                mDetailButton.setOnClickListener(this);
            }
        }

        // The continue label is looked up in the settings dictionary; this view may be absent from
        // the layout, hence the null check.
        if (mContinueTextView != null) {
            mContinueTextView.setText(mSetting.getDictionnaryForKey("android_player_label_continue"));
        }
        // Initialization
        mProgressBar.setProgress(0);
        // The circular timer counts down, so it starts full; the matching maximum is set a few
        // lines below.
        mProgressTimer.setProgress(1000);
        mTimerTextView.setText(String.valueOf((mCampaign
                .getGuaranteedDuration())));
        // Continue stays disabled until guaranteedDurationHasBeenReached enables it.
        mContinueButton.setEnabled(false);
        this.mControlsAreHidden = false;
        // Both bars use the guaranteed duration converted from seconds to milliseconds, the same
        // unit as the progress positions: 15 seconds gives a maximum of 15000.
        mProgressBar.setMax(mCampaign.getGuaranteedDuration() * 1000);
        mPlayPauseButton.setOnClickListener(this);

        mProgressTimer.setMax(mCampaign.getGuaranteedDuration() * 1000);

        mHeaderTextView
                .setText(mSetting
                        .getDictionnaryForKey("android_player_label_watch"));

        // The header number is always 1.
        mHeaderNumber.setText("1");

        mContinueButton
                .setText(mSetting
                        .getDictionnaryForKey("android_player_button_continue"));
        mContinueButton.setOnClickListener(this);
        // Reset on every view creation; onCreateView sets it again afterwards when the saved state
        // says the guarantee had been reached.
        this.mGuaranteedDurationReaches = false;
        // If playing, set the pause drawable.
        if (mState == 1) {
            // mState is static, so after a rotation during playback the new view shows the pause
            // icon straight away.
            mPlayPauseButton.setImageDrawable(this.getResources().getDrawable(
                    pauseDrawable));
        }
        // Set thumbnail if activated
        if (isEnded && !mCampaign.isPlayerThumbnailDisabled()) {
            Bitmap bitmap = ManageFile.getThumbnailFromStorage(getActivity(),
                    mCampaign,
                    ManageFile.DirectoryName.thumbnails.toString());
            if (bitmap!=null) {

                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                int newWidth = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
                // The thumbnail is scaled to the screen width with its aspect ratio kept: a 640 by
                // 360 image on a 1080 pixel wide display gives a factor of 1.6875 and a height of
                // 607.
                float scaleFactor = (float)newWidth / (float)imageWidth;
                int newHeight = (int)(imageHeight * scaleFactor);
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                if (bitmap!=null) {
                    mPlayerVideoThumbnail.setImageBitmap(bitmap);
                    mPlayerVideoThumbnail.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Initialise View component
     */
    private void initialiseViewComponents(View rootView) {

	// Every view id is resolved by name in the host package; a name missing from the layout leaves
	// that field null.
	mProgressBar = (ProgressBar) rootView.findViewById(getResources()
		.getIdentifier("vc__include_bottom_progressbar", "id",
			this.getActivity().getPackageName()));
	mPlayPauseButton = (ImageButton) rootView.findViewById(getResources()
		.getIdentifier("vc__include_bottom_imgbtn_play",
			"id", this.getActivity().getPackageName()));
	mDetailButton = (Button) rootView.findViewById(getResources()
		.getIdentifier("vc__include_bottom_detail_button", "id",
			this.getActivity().getPackageName()));
	mContinueButton = (Button) rootView.findViewById(getResources()
		.getIdentifier("vc__include_bottom_continue_button", "id",
			this.getActivity().getPackageName()));
	mProgressTimer = (CircleProgressBar) rootView.findViewById(getResources()
		.getIdentifier("vc__include_bottom_timer", "id",
			this.getActivity().getPackageName()));
	mTimerTextView = (TextView) rootView.findViewById(getResources()
		.getIdentifier("vc__include_bottom_text_view_timer", "id",
			this.getActivity().getPackageName()));
	mFooterLayoutBase = (RelativeLayout) rootView.findViewById(getResources()
		.getIdentifier("vc__fragment_footer_layout_base", "id",
			this.getActivity().getPackageName()));
	mHeaderTextView = (TextView) rootView.findViewById(getResources()
		.getIdentifier("vc__player_txtview_header_txt", "id",
			this.getActivity().getPackageName()));
	mHeaderNumber = (TextView) rootView.findViewById(getResources()
		.getIdentifier("vc__player_number_header_txt", "id",
			this.getActivity().getPackageName()));
	mTopLayout = (FrameLayout) rootView.findViewById(getResources()
		.getIdentifier("vc__top_fragment_player", "id",
			this.getActivity().getPackageName()));
	mDetailImageButton = (ImageButton) rootView.findViewById(getResources()
		.getIdentifier("vc__include_bottom_detail_image_button", "id",
			this.getActivity().getPackageName()));
	mContinueTextView = (TextView) rootView.findViewById(getResources()
		.getIdentifier("vc__footer_continue_textview", "id",
			this.getActivity().getPackageName()));
	mPlayerVideoThumbnail = (ImageView) rootView.findViewById(getResources()
	        .getIdentifier("vc__player_video_thumbnail", "id",
	                this.getActivity().getPackageName()));

	// Is it landscape or portrait?
	if (this.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    mFooterLayout = (FrameLayout) rootView.findViewById(getResources()
		    .getIdentifier("vc__footer_fragment_player", "id",
			    this.getActivity().getPackageName()));
	    mTopImageView = (ImageView) rootView.findViewById(getResources()
		    .getIdentifier("imageview_top_landing", "id",
			    this.getActivity().getPackageName()));
	    mFooterImageView = (ImageView) rootView.findViewById(getResources()
		    .getIdentifier("vc__imageview_footer_landing", "id",
			    this.getActivity().getPackageName()));
	    mPlayLandscapeImageButton = (ImageButton) rootView
		    .findViewById(getResources().getIdentifier(
			    "vc__include_landscape_imgbtn_play",
			    "id", this.getActivity().getPackageName()));
	} else {
	    mPlayerRelativeLayout = (RelativeLayout) rootView.findViewById(getResources()
	            .getIdentifier("vc__player_relative_layout", "id",
	                    this.getActivity().getPackageName()));
	}

    }

    /**
     * Applies the campaign's optional colours: each one is used only when present and valid,
     * otherwise the layout's own style stays.
     */
    private void initialiseUIStyle() {
        ColorArray colorArray;
        // Title
        colorArray = mCampaign.getPlayerColorLabelWatch();
        // Color.rgb builds an opaque colour, and the alpha from the ColorArray is applied to the
        // whole view separately through viewComponentSetAlpha.
        if (colorArray!=null && colorArray.isColorArrayValid()) {
            mHeaderTextView.setTextColor(Color.rgb(colorArray.getR(),colorArray.getG(),colorArray.getB()));
            viewComponentSetAlpha(mHeaderTextView,colorArray.getA());
        }
        // Continue
        colorArray = mCampaign.getPlayerColorLabelContinue();
        if (colorArray!=null && colorArray.isColorArrayValid()) {
            mContinueTextView.setTextColor(Color.rgb(colorArray.getR(),colorArray.getG(),colorArray.getB()));
            viewComponentSetAlpha(mContinueTextView,colorArray.getA());
        }
        // Background
        colorArray = mCampaign.getPlayerColorBackground();
        if (colorArray!=null && colorArray.isColorArrayValid()) {
            // A null player container means the landscape layout is in use; portrait forces full
            // opacity on the container, while landscape applies the campaign alpha to the top and
            // footer background images.
            if (mPlayerRelativeLayout!=null) {
                mPlayerRelativeLayout.setBackgroundColor(Color.rgb(colorArray.getR(),colorArray.getG(),colorArray.getB()));
                viewComponentSetAlpha(mPlayerRelativeLayout,1);
            } else { //Landscape mode
                mTopImageView.setBackgroundColor(Color.rgb(colorArray.getR(),colorArray.getG(),colorArray.getB()));
                viewComponentSetAlpha(mTopImageView,colorArray.getA());

                mFooterImageView.setBackgroundColor(Color.rgb(colorArray.getR(),colorArray.getG(),colorArray.getB()));
                viewComponentSetAlpha(mFooterImageView,colorArray.getA());
            }
        }
        // Button Continue
        if (mCampaign.getPlayerColorButtonContinue()!=null
                && mCampaign.getPlayerColorButtonContinue().getBackground()!=null) {
            // Button colours are nested as background or title, each holding a default colour from
            // getDef; both parents are checked before reading it.
            colorArray = mCampaign.getPlayerColorButtonContinue().getBackground().getDef();
            if (colorArray!=null && colorArray.isColorArrayValid()) {
                mContinueButton.setBackgroundColor(Color.rgb(colorArray.getR(),colorArray.getG(),colorArray.getB())
                        );
                viewComponentSetAlpha(mContinueButton,colorArray.getA());
            }
        }
        if (mCampaign.getPlayerColorButtonContinue()!=null
                && mCampaign.getPlayerColorButtonContinue().getTitle()!=null) {
            colorArray = mCampaign.getPlayerColorButtonContinue().getTitle().getDef();
            if (colorArray!=null && colorArray.isColorArrayValid()) {
                 mContinueButton.setTextColor(Color.rgb(colorArray.getR(),colorArray.getG(),colorArray.getB())
                        );
                // Both the background and the title blocks set the alpha of the same button view,
                // so when both are present the title's alpha is the one left.
                viewComponentSetAlpha(mContinueButton,colorArray.getA());
            }
        }
        // Button More
        if (mCampaign.getPlayerColorButtonMore()!=null
                && mCampaign.getPlayerColorButtonMore().getBackground()!=null) {
            colorArray = mCampaign.getPlayerColorButtonMore().getBackground().getDef();
            if (colorArray!=null && colorArray.isColorArrayValid()) {
                mDetailButton.setBackgroundColor(Color.rgb(colorArray.getR(),colorArray.getG(),colorArray.getB())
                        );
                viewComponentSetAlpha(mDetailButton,colorArray.getA());
            }
        }
        if (mCampaign.getPlayerColorButtonMore()!=null
                && mCampaign.getPlayerColorButtonMore().getTitle()!=null) {
            colorArray = mCampaign.getPlayerColorButtonMore().getTitle().getDef();
            if (colorArray!=null && colorArray.isColorArrayValid()) {
                mDetailButton.setTextColor(Color.rgb(colorArray.getR(),colorArray.getG(),colorArray.getB())
                        );
                viewComponentSetAlpha(mDetailButton,colorArray.getA());
            }
        }
    }

    /**
     * Applies the alpha to the view with setAlpha (introduced in API level 11);
     * it is skipped on API level 10.
     *
     * @param v the view to change
     * @param alpha the alpha value
     */
    @SuppressLint("NewApi")
    private void viewComponentSetAlpha(View v, float alpha) {
        // The alpha is skipped only for API level 10 exactly; every other level calls setAlpha.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.GINGERBREAD_MR1) {
            v.setAlpha(alpha);
        }
    }

    @Override
    public void onClick(View v) {
        // Either play button routes here: after the guarantee is reached and the video has ended a
        // tap goes to the landing screen, otherwise it toggles play and pause in the worker.
        if (v.getId() == mPlayPauseButton.getId()
                || (this.mPlayLandscapeImageButton != null && v.getId() == mPlayLandscapeImageButton
                        .getId())) {
            if (this.mGuaranteedDurationReaches && this.isEnded) {
                displayLandingFragmentNow();
            } else if (mPlayerWorkerFragment != null) {
                mPlayerWorkerFragment.playPauseButtonEvent();
            }
        } else if (v.getId() == mDetailButton.getId()
                || v.getId() == mDetailImageButton.getId()) {
            // The play icon is shown because leaving for the lead URL is expected to pause the
            // video; the click-through tracker is sent before the redirect.
            mPlayPauseButton
                    .setImageDrawable(getResources().getDrawable(playDrawable));
            Tracker tr = new Tracker();
            tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                    mSetting.replaceParameters(
                            mCampaign.getTrackerURLFromName(
                                    Campaign.TrackersType.AdPlayerClickThruMainRedirect),
                                    mCampaign),
                                    PlayerFragment.class.getSimpleName());

            // Redirection and display.
            String[] urlParts = mCampaign.getLeadUrl().split(":");
            if (urlParts.length>0 && mSetting.checkIfProtocolIsSupported(urlParts[0])) {
                String formattedLeadUrl = generateLeadUrl(mCampaign.getLeadUrl());
                Bundle params = new Bundle();

                params.putString(WebViewActivity.KEY_URL,
                        formattedLeadUrl);
                params.putSerializable(WebViewActivity.KEY_SETTINGS_APP, mSetting);
                params.putSerializable(WebViewActivity.KEY_CAMPAIGN, mCampaign);
                BridaNoManager.displayWebView(getActivity(), this, mCampaign.isWebviewDisabled(),
                        formattedLeadUrl,
                        params);
            } else {
                String formattedLeadUrl = generateLeadUrl(mCampaign.getLeadUrl());
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(formattedLeadUrl));
                startActivity(i);
            }
        } else if (v.getId() == mContinueButton.getId()) {
            displayLandingFragmentNow();
        }

    }

    /**
     * Generate the lead url with data
     * @param leadUrl
     * @return String
     */
    private String generateLeadUrl(String leadUrl) {
        // Fills the lead URL's placeholders with the campaign and current player state; a null or
        // empty URL is returned as given, without any substitution.
        if (leadUrl!=null && !leadUrl.isEmpty()) {
            HashMap<String, Object> data = new HashMap<String,Object>();
            String orientation;
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = "Landscape";
            } else {
                orientation = "Portrait";
            }
            data.put(SettingsApp.PLACEHOLDER_CURRENTORIENTATION, orientation);
            data.put(SettingsApp.PLACEHOLDER_PLACEMENTCODE,mCampaign.getPlacementCode());
            data.put(SettingsApp.PLACEHOLDER_CAMPAIGNCODE,mCampaign.getCampaignCode());
            data.put(SettingsApp.PLACEHOLDER_CURRENTPAGE,"Player");
            // The min-duration and guaranteed-duration placeholders both receive the guaranteed
            // duration in seconds, while the max duration is the full length in seconds.
            data.put(SettingsApp.PLACEHOLDER_MINDURATION,mCampaign.getGuaranteedDuration());
            data.put(SettingsApp.PLACEHOLDER_GUARANTEEDDURATION,mCampaign.getGuaranteedDuration());
            data.put(SettingsApp.PLACEHOLDER_GUARANTEEDPERCENTAGEPLAYED,mLastPercentSentGuaranteed);
            data.put(SettingsApp.PLACEHOLDER_MAXDURATION,mCampaign.getDuration());
            String currentState;
            // Any state other than 1, including ended (2) and the initial -1, is reported as
            // "Pause".
            if (mState == 1) {
                currentState = "Play";
            } else {
                currentState = "Pause";
            }
            data.put(SettingsApp.PLACEHOLDER_CURRENTSTATEPLAYER,currentState);
            Boolean hasBanner = (mCampaign.getBanner() != null);
            data.put(SettingsApp.PLACEHOLDER_HASBANNER,hasBanner);
            data.put(SettingsApp.PLACEHOLDER_PLAYERREADY,mPlayerIsReady);
            data.put(SettingsApp.PLACEHOLDER_VIDEOENDED,isEnded);
            Boolean controlsVisible = !mControlsAreHidden;
            data.put(SettingsApp.PLACEHOLDER_CONTROLSVISIBLE,controlsVisible);
            leadUrl = mSetting.generateUrlWithData(leadUrl, data,BridaNoManagerBase.getInstance(),Build.VERSION.SDK_INT, Build.MODEL);
        }
        return leadUrl;
    }

    /**
     * Send analytics, remove the fragment, send Tracker and display the Landing
     * Fragment
     */
    private void displayLandingFragmentNow() {

        // Logs the landing view, stops the worker's playback, then swaps the container to the
        // landing fragment with slide animations and a back-stack entry, and finally sends the
        // guaranteed-validate tracker.
        Analytics an = new Analytics();
        an.sendAnalytics(getActivity(), Analytics.EventType.VIEWLANDING, null,
                mSetting.getAnalyticsViewLogCode(), null, null, BridaNoManager.getInstance().getUserInfos().getAppName());
        // Stop the video
        if (mPlayerWorkerFragment != null) {
            // The worker is ended before the transaction so the video does not keep playing behind
            // the landing screen.
            mPlayerWorkerFragment.end();
        }
        // Display the landing page
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        getResources()
                                .getIdentifier("vc__slide_in_right", ANIM_FOLDER,
                                        this.getActivity().getPackageName()),
                        getResources().getIdentifier("vc__slide_out_left",
                                ANIM_FOLDER, this.getActivity().getPackageName()))
                .hide(PlayerFragment.this)
                .replace(
                        getResources().getIdentifier("vc__container", "id",
                                this.getActivity().getPackageName()),
                        LandingFragment.newInstance(mCampaign, mSetting, mPlayState.toString()),
                        MovieActivity.FRAGMENT_LANDING_TAG)
                .addToBackStack(MovieActivity.FRAGMENT_LANDING_TAG).commit();

        Tracker tr = new Tracker();
        tr.sendTracker(BridaNoManager.getInstance().getActivity(), mSetting.replaceParameters(mCampaign
                .getTrackerURLFromName(Campaign.TrackersType.AdVideoGuaranteedValidate),
                mCampaign), PlayerFragment.class.getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver listens for the platform's volume-change broadcast only while the fragment
        // is resumed; onPause unregisters it with the same null check, keeping the two calls
        // paired.
        if (mVolumeReceiver!=null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            getActivity().registerReceiver(mVolumeReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVolumeReceiver!=null) {
            getActivity().unregisterReceiver(mVolumeReceiver);
        }
    }

    /**
     * Check if we reach a range of the guaranteed duration
     *
     * @param currentPosition
     */
    private void checkGuaranteedDuration(int currentPosition) {
        // Check progress every 25 %
        // There is a bug to divide by Integer and give a float.
        float fractionViewed = (float)currentPosition /  (mCampaign.getGuaranteedDuration() * 1000);
        String percentOfVideoViewed = decimalFormat.format(fractionViewed).replace(".", ",");
        if (percentOfVideoViewed.equals("0,25")) {
            Tracker tr = new Tracker();
            tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                    mSetting.replaceParameters(
                            mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoGuaranteedFirstQuartile),
                            mCampaign),
                            PlayerFragment.class.getSimpleName());
        } else if (percentOfVideoViewed.equals("0,5")) {
            Tracker tr = new Tracker();
            tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                    mSetting.replaceParameters(
                        mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoGuaranteedMidpoint),
                        mCampaign),
                        PlayerFragment.class.getSimpleName());
        } else if (percentOfVideoViewed.equals("0,75")) {
            Tracker tr = new Tracker();
            tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                mSetting.replaceParameters(
                        mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoGuaranteedThirdQuartile),
                        mCampaign),
                        PlayerFragment.class.getSimpleName());
        } else {
            if (mLastPercentSentGuaranteed < (int)(Double.valueOf(percentOfVideoViewed.replace(",", ".")) *100)) {
                mLastPercentSentGuaranteed =  (int)(Double.valueOf(percentOfVideoViewed.replace(",", ".")) *100);
                Tracker tr = new Tracker();
                tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                        mSetting.replaceParameters(
                                mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoGuaranteedProgressXX,
                                        String.valueOf(mLastPercentSentGuaranteed)),
                                mCampaign),
                                PlayerFragment.class.getSimpleName());
            }
        }
    }

    /**
     * Hide and let the user to display the control (footerLayout or topLayout)
     */
    private void toggleVideoViewControls(int currentPosition) {
        if (mControlsAreHidden) {
            mTopLayout.setVisibility(View.VISIBLE);
            mFooterLayout.setVisibility(View.VISIBLE);
            Animation animationFadeIn = AnimationUtils.loadAnimation(
                    getActivity().getApplicationContext(), fadeIn);
            mFooterLayout.startAnimation(animationFadeIn);
            mTopLayout.startAnimation(animationFadeIn);
            // Past the guaranteed duration the controls stay visible, since the continue and
            // call-to-action views must remain reachable.
            if (currentPosition < mCampaign.getGuaranteedDuration() * 1000) {
                // Reset the auto hide if necessary
                if (mHandlerHideControlLoop!=null) {
                    mHandlerHideControlLoop.postDelayed(mRunnableHideControl, getPlayerAutoHideControlsDelay());
                }
            }
            this.mControlsAreHidden = false;
        } else {
            // Cancel the pending auto hide if necessary
            if (mHandlerHideControlLoop!=null) {
                mHandlerHideControlLoop.removeCallbacks(mRunnableHideControl);
            }
            final Animation animationFadeOut = AnimationUtils.loadAnimation(
                    getActivity().getApplicationContext(), fadeOut);
            animationFadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFooterLayout.setVisibility(View.INVISIBLE);
                    mTopLayout.setVisibility(View.INVISIBLE);

                }
            });
            mFooterLayout.startAnimation(animationFadeOut);
            mTopLayout.startAnimation(animationFadeOut);
            this.mControlsAreHidden = true;
        }
    }

    /**
     * Back counts as a cancellation: it sends the user-cancel tracker, reports CANCEL to the
     * manager and closes the activity, without going to the landing screen.
     */
    @Override
    public void doBack() {
        // Back = cancel, let's end the video
        Tracker tr = new Tracker();
        tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                mSetting.replaceParameters(
                        mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdUserCancel),
                        mCampaign),
                        PlayerFragment.class.getSimpleName());
        mPlayState = Campaign.State.CANCEL;
        BridaNoManager.getInstance().videoViewIsCompleted(mPlayState.toString());
        this.getActivity().finish();
    }

    @Override
    public void onPrepareListener(boolean currentStatePlayer) {
        // Only records the readiness flag; it is read when the lead URL is built.
        mPlayerIsReady = currentStatePlayer;
    }

    /**
     * The guaranteed checks and UI updates run only while the fragment has an activity, but the
     * full-length check at the end runs in every case.
     */
    @Override
    public void onProgressListener(final int currentPosition) {
        // Check if the callback is been made once the fragment is detached from
        // the activity.
        if (this.getActivity() != null) {
            // Update the progress UI while within the guaranteed duration.
            if (currentPosition <= mCampaign.getGuaranteedDuration() * 1000) {
                // Check the guaranteed progression every 25%
                checkGuaranteedDuration(currentPosition);
                // Progress may arrive off the main thread, so view updates are posted to the UI
                // thread while the tracker check runs on the calling thread.
                this.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Use UI elements
                        mProgressBar.setProgress(currentPosition);
                        mProgressTimer
                                .setProgress((mCampaign.getGuaranteedDuration() * 1000)
                                        - currentPosition);
                        // The integer division runs before floor, so the label shows whole seconds
                        // left: with a 15 second guarantee, 4500 ms gives 15 minus 4, which is 11.
                        mTimerTextView
                                .setText(String
                                        .valueOf((int) (mCampaign
                                                .getGuaranteedDuration() - Math
                                                .floor(currentPosition / 1000))));
                    }
                });
            } else {
                // The flag is read here on the calling thread but set inside
                // guaranteedDurationHasBeenReached on the UI thread, so progress callbacks
                // arriving before the posted runnable runs can post it again; the method's own
                // check keeps the tracker from being sent twice.
                if (!mGuaranteedDurationReaches) {
                    this.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            guaranteedDurationHasBeenReached(currentPosition);

                            // Hidden controls are shown again so the enabled continue button
                            // becomes visible.
                            if (mControlsAreHidden) {
                                toggleVideoViewControls(currentPosition);
                            }
                        }

                    });
                }
            }
        }
        // Check progression every 25%
        checkDuration(currentPosition);
    }

    @Override
    public void onCompleteListener() {
        // Make sure the guaranteed duration is marked as reached even when no
        // progress callback reported it.
        if (!mGuaranteedDurationReaches) {
            // Passing one second beyond the guarantee forces the else branch of
            // onProgressListener: with a 15 second guarantee, 16000 ms is above 15000, so the
            // end-of-guarantee state is reached even when progress never got there. The
            // full-length progress check runs with that position as well.
            onProgressListener((mCampaign.getGuaranteedDuration()+1) * 1000);
        }
        // Change state
        mState = 2;
        this.isEnded = true;
        if (mControlsAreHidden) {
            // The controls are shown again using the full length as position, which is at or past
            // the guaranteed duration, so no new auto-hide is scheduled.
            toggleVideoViewControls(mCampaign.getDuration() * 1000);
        }

        // Generate Thumbnail
        if (!mCampaign.isPlayerThumbnailDisabled()) {
            Bitmap bitmap = ManageFile.getThumbnailFromStorage(getActivity(),
                    mCampaign,
                    ManageFile.DirectoryName.thumbnails.toString());
            if (bitmap!=null) {
                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                // Same width-fitting scale as in initialiseComponent, followed here by a fade-in
                // of the thumbnail over the finished video.
                int newWidth = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
                float scaleFactor = (float)newWidth / (float)imageWidth;
                int newHeight = (int)(imageHeight * scaleFactor);
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                if (bitmap!=null) {
                    mPlayerVideoThumbnail.setImageBitmap(bitmap);
                    mPlayerVideoThumbnail.setVisibility(View.VISIBLE);
                    final Animation animationFadeIn = AnimationUtils.loadAnimation(
                            getActivity().getApplicationContext(), fadeIn);
                    mPlayerVideoThumbnail.startAnimation(animationFadeIn);

                }
            }
        }

        // Visual change
        mPlayPauseButton
                .setImageDrawable(getResources().getDrawable(playDrawable));

        // Tracker
        Tracker tr = new Tracker();
        tr.sendTracker(BridaNoManager.getInstance().getActivity(), mSetting.replaceParameters(mCampaign
                .getTrackerURLFromName(Campaign.TrackersType.AdVideoComplete),
                mCampaign), PlayerFragment.class.getSimpleName());

        // Automatic navigation if setActivated.
        if (mCampaign.isPlayerEnableAutoTransition()) {
            // With auto transition, the landing screen follows the video's end without a tap.
            displayLandingFragmentNow();
        }

        // Remove the call back to hide the controls
        if (mHandlerHideControlLoop != null) {
            // Removed last, since nothing should hide the controls once the video is over.
            mHandlerHideControlLoop.removeCallbacks(mRunnableHideControl);
        }

    }

    @Override
    public void onErrorListener() {
        // The state is set before the analytics and before videoViewIsCompleted, so the manager
        // receives ERROR.
        mPlayState = Campaign.State.ERROR;
        // Send analytics
         Analytics an = new Analytics();
         // The error label joins class name, game id, device model, SDK level, campaign code and
         // movie name with " - ".
         an.sendAnalytics(BridaNoManager.getInstance().getActivity(),
                 Analytics.EventType.ERROR,
                 Analytics.EventCategory.Error,
                 mSetting.getAnalyticsErrorLogCode(),
                 "1505 : Player error",
                 PlayerFragment.class.getSimpleName() + SEPARATOR
                 + BridaNoManager.getInstance().getGameId() + SEPARATOR
                 + Build.MODEL + SEPARATOR + Build.VERSION.SDK_INT + SEPARATOR
                 + mCampaign.getCampaignCode() + SEPARATOR
                 + mCampaign.getMovieName(),
                 BridaNoManager.getInstance().getUserInfos().getAppName());

        Tracker tr = new Tracker();
        tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                mSetting.replaceParameters(
                        mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdError),
                        mCampaign),
                        PlayerFragment.class.getSimpleName());
        // Delete the truncated movie
        ManageFile.removeTruncatedMovie(BridaNoManagerBase.getInstance().getActivity(),
                mCampaign);
        BridaNoManager.getInstance().videoViewIsCompleted(mPlayState.toString());
        this.getActivity().finish();
    }

    @Override
    public void onTouchListener(int currentPosition) {
        // A touch on the video only toggles the overlay controls; the position decides whether
        // auto-hide is rescheduled.
        toggleVideoViewControls(currentPosition);
    }

    @Override
    public void onStateChange(int state) {
        // Stored in the static field so the lead URL, the end screen and a recreated fragment can
        // read the last state.
        mState = state;
        // State 1 is playing, so the button shows pause. This branch sends the AdVideoPlay
        // tracker and schedules the auto-hide. The else branch sends AdVideoPause and cancels the
        // auto-hide.
        if (state == 1) {
            mPlayPauseButton.setImageDrawable(getResources().getDrawable(
                    pauseDrawable));
            // Tracker
            Tracker tr = new Tracker();
            tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                    mSetting.replaceParameters(
                            mCampaign.getTrackerURLFromName(
                                    Campaign.TrackersType.AdVideoPlay),
                                    mCampaign),
                                    PlayerFragment.class.getSimpleName());

            // Set the new autoHide
            if (mHandlerHideControlLoop != null) {
                // Posting again while a hide is already pending queues a second run of the same
                // runnable; each run fades the controls out.
                mHandlerHideControlLoop.postDelayed(mRunnableHideControl, getPlayerAutoHideControlsDelay());
            }
            if (mPlayLandscapeImageButton != null
                    && mPlayLandscapeImageButton.getVisibility() == View.VISIBLE) {
                // The large landscape play button shown at the end of the guarantee is removed
                // once playback resumes.
                mPlayLandscapeImageButton.setVisibility(View.GONE);
            }
        } else {
            mPlayPauseButton.setImageDrawable(getResources().getDrawable(
                    playDrawable));
            // Tracker
            Tracker tr = new Tracker();
            tr.sendTracker(BridaNoManager.getInstance().getActivity(), mSetting.replaceParameters(mCampaign
                    .getTrackerURLFromName(Campaign.TrackersType.AdVideoPause),
                    mCampaign), PlayerFragment.class.getSimpleName());
            // Remove the hide of the controls
            if (mHandlerHideControlLoop != null) {
                mHandlerHideControlLoop.removeCallbacks(mRunnableHideControl);
            }
        }

    }

    /**
     * Shows the end-of-guarantee state: hides the countdown, enables continue, stops auto-hide and
     * fades in the continue label. In landscape it also swaps the bottom bar for the call to
     * action and, when paused, the large play button.
     */
    private void guaranteedDurationHasBeenReached(int currentPosition) {
        // The flag is set first, so the check in onProgressListener stops further calls.
        // A guarantee restored after a recreation has sent its tracker already.
        boolean alreadyReached = mGuaranteedDurationReaches;
        // Reading the flag before setting it lets the tracker go out the first time only, while a
        // call restored from saved state redraws the UI without resending.
        mGuaranteedDurationReaches = true;
        // Tracker
        if (!alreadyReached) {
            Tracker tr = new Tracker();
            tr.sendTracker(BridaNoManager.getInstance().getActivity(),
                    mSetting.replaceParameters(mCampaign
                            .getTrackerURLFromName(Campaign.TrackersType.AdVideoGuaranteedComplete),
                            mCampaign), PlayerFragment.class.getSimpleName());
        }

        // Visual change
        mProgressBar.setVisibility(View.GONE);
        mContinueButton.setEnabled(true);
        mTimerTextView.setVisibility(View.GONE);
        mProgressTimer.setVisibility(View.GONE);

        // Remove the hide of the controls
        if (mHandlerHideControlLoop != null) {
            mHandlerHideControlLoop.removeCallbacks(mRunnableHideControl);
        }
        if (mContinueTextView != null) {
            final Animation animationFadeIn2 = AnimationUtils.loadAnimation(
                    getActivity().getApplicationContext(), fadeIn);
            mContinueTextView.setVisibility(View.VISIBLE);
            mContinueTextView.startAnimation(animationFadeIn2);
        }

        // Compare the orientation and display the right end screen, using new
        // UI for the landscape mode
        if (this.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the bottom bar with its play button is removed, and the call to action
            // appears in the same banner-or-text choice used in portrait.
            mPlayPauseButton.setVisibility(View.GONE);
            final Animation animationFadeIn2 = AnimationUtils.loadAnimation(
                    getActivity().getApplicationContext(), fadeIn);
            mFooterLayoutBase.setVisibility(View.GONE);
            if (!mCampaign.isPlayerHideCallToActionEnabled()) {
                if (mDetailImageButton != null
                        && mCampaign.getBanner() != null) {
                    mDetailImageButton.setVisibility(View.VISIBLE);
                    if(mCampaign.getLeadUrl()!=null) {
                        mDetailImageButton.setOnClickListener(this);
                    }
                    mDetailImageButton.startAnimation(animationFadeIn2);
                    Bitmap bitmap = ManageFile.getThumbnailFromStorage(getActivity(),
                            mCampaign,
                            ManageFile.DirectoryName.banners.toString());
                    mDetailImageButton.setImageBitmap(bitmap);
                } else {
                    mDetailButton.setVisibility(View.VISIBLE);
                    if(mCampaign.getLeadUrl()!=null) {
                        mDetailButton.setOnClickListener(this);
                    }
                    mDetailButton.setText(mCampaign.getLeadText());
                    mDetailButton.startAnimation(animationFadeIn2);
                }
            }
            // Display the play button only if in pause mode
            if (mState == 0) {
                mPlayLandscapeImageButton.setVisibility(View.VISIBLE);
                mPlayLandscapeImageButton.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // The ended and guarantee reached flags are saved. They are restored in onCreateView.
        saveInstanceState.putBoolean(TAG_PLAYER_ENDED, this.isEnded);
        saveInstanceState.putBoolean(TAG_GUARANTEED_REACHED, this.mGuaranteedDurationReaches);
    }
}
