package com.bridano.sdkandroid.unity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.ColorArray;
import com.bridano.sdkandroid.core.ManageFile;
import com.bridano.sdkandroid.core.SettingsApp;
import com.bridano.sdkandroid.core.Tracker;
import com.bridano.sdkandroid.core.BridaNoManagerBase;

import java.io.File;
import java.util.HashMap;

/**
 * Landing screen displayed after the campaign video.
 */
public class LandingFragment extends BaseFragment implements View.OnClickListener {

    // the fragment initialization parameters
    private static final String ARG_PLAY_STATE = "playState";
    private static final String TAG_INFO_ACTION_BUTTON_STATE = "action_button_state";
    private static final String TAG_SOCIALS_ACTION_BUTTON_STATE = "action_button_socials";

    private String mPlayState;
    private TextView mHeaderTextView;
    private ImageView mImageView;
    private Button mDetailButton;
    private Button mBackToGameButton;
    private ImageButton mDetailImageButton;
    private ImageButton mInfo;
    private ImageButton mReplay;
    private ImageButton mSocial;
    private ImageButton mShare;
    private TextView mHeaderNumber;
    private RelativeLayout mOverlayLayout;
    private TextView mOverlayDescription;
    private ImageView mShadowTop;
    private ImageView mShadowBottom;
    private ImageButton mFacebook;
    private ImageButton mTwitter;
    private ImageButton mGoogle;
    private ImageButton mYoutube;
    private RelativeLayout mLandingRelativeLayout;
    private LinearLayout mFooterLinearLayout;
    private ImageView mTopImageView;
    private boolean mDescriptionDisplayed;
    private boolean mSocialsDisplayed;
    private int fadeIn;
    private int fadeOut;
    private int buttonSize;
    private int actionButtonMargin;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param campaign the campaign use for create the landing screen.
     * @param settings  the settings setting up for create the fragment
     * @param playState the play state reported when the landing screen is left.
     * @return A new instance of fragment LandingFragment.
     */
    public static LandingFragment newInstance(Campaign campaign, SettingsApp settings, String playState) {
        LandingFragment fragment = new LandingFragment();
        Bundle args = new Bundle();
        args.putSerializable("campaign", campaign);
        args.putSerializable("settings", settings);
        args.putString(ARG_PLAY_STATE, playState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resources are looked up by name in the host app's package, so the names must exist
        // there. getIdentifier returns 0 when a name is missing.
        fadeIn = getResources().getIdentifier("vc__fade_in", "anim", getActivity().getPackageName());
        fadeOut = getResources().getIdentifier("vc__fade_out", "anim", getActivity().getPackageName());
        buttonSize = getResources().getIdentifier("vc__size_button", "dimen", getActivity().getPackageName());
        actionButtonMargin = getResources().getIdentifier("vc__action_button_margin", "dimen", getActivity().getPackageName());
        // If there are no arguments, mCampaign stays unset and onCreateView will fail when it
        // reads it.
        if (getArguments() != null) {
            mCampaign = (Campaign) getArguments().getSerializable("campaign");
            mSetting = (SettingsApp) getArguments().getSerializable("settings");
            mPlayState = getArguments().getString(ARG_PLAY_STATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(getResources().getIdentifier("vc__fragment_landing", "layout", getActivity().getPackageName()), container, false);
        initialiseViewComponents(v);
        initialiseComponent(savedInstanceState);
        initialiseUIStyle();

        // Automatically open the configured section (social or description) when the landing screen opens.
        String toDisplay = mCampaign.getLandingAutoOpenSection();
        // The auto-open runs only on a fresh landing; after a recreation initialiseComponent has
        // already restored the overlay from saved state.
        if (toDisplay != null && savedInstanceState == null){
            if ("landingAutoOpenSectionSocial".equals(toDisplay)){
                if (mCampaign.getSocialLinks() != null && mCampaign.getSocialLinks().length > 0){
                    displaySocialButton();
                }
            } else if ("landingAutoOpenSectionDescription".equals(toDisplay)){
                if (mCampaign.getDescription() != null){
                    displayInfosButton();
                }
            }
        }

        return v;
    }

    /**
     * Initialize the layout components.
     */
    private void initialiseComponent(Bundle savedInstanceState) {
        initHeaders();

        // Get the thumbnail and display it on image view.
        Bitmap bitmap = ManageFile.getThumbnailFromStorage(getActivity(), mCampaign, ManageFile.DirectoryName.thumbnails.toString());
        // Resize bitmap to best fit possible.
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        int newWidth =  getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // The bitmap is scaled so its width matches the display width and the aspect ratio is
        // kept. For example, a 640x360 thumbnail on a 1080-pixel-wide display gives a scaleFactor
        // of 1.6875 and a new height of (int)607.5 = 607.
        float scaleFactor = (float)newWidth/(float)imageWidth;
        // The cast truncates toward zero, so the height can come out one pixel shorter than the
        // exact ratio.
        int newHeight = (int)(imageHeight*scaleFactor);

        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth,  newHeight, true);

        mImageView.setImageBitmap(bitmap);
        // Like the detail buttons, the thumbnail opens the lead only when there is one.
        if (mCampaign.isLandingEnableThumbnailButtonEnabled() && mCampaign.getLeadUrl() != null){
            mImageView.setOnClickListener(this);
        }

        initFooters();
        initFooterButtons();

        if (savedInstanceState != null) {
            // Set the correct button state (displayed or not)
            if (savedInstanceState.getBoolean(TAG_SOCIALS_ACTION_BUTTON_STATE) == true) {
                // Restoring the social overlay before the description overlay means the
                // description wins if both flags were saved as true: displayInfosButton resets
                // mSocialsDisplayed and clears the overlay first. Normally at most one flag is
                // true, because each display method clears the other.
                displaySocialButton();
            }

            // This only runs when the saved flag is true, and both display methods read their own
            // flag. A fresh fragment has both flags false, so each call opens its overlay instead
            // of closing it.
            if (savedInstanceState.getBoolean(TAG_INFO_ACTION_BUTTON_STATE) == true) {
                displayInfosButton();
            }
        } else {
            // We have no save state so initialized the buttons like they shouldn't be displayed
            mSocialsDisplayed = false;
            mDescriptionDisplayed = false;
        }

        // This runs after the restore, so the button visibility it sets does not depend on whether
        // an overlay was restored.
        initialiseActionButtons();
    }

    /**
     * Set the header texts .
     */
    private void initHeaders() {
        // Set the header text with right message.
        if (mCampaign.getLandingHeaderText() != null) {
            String text = mCampaign.getLandingHeaderText();
            // Each placeholder is replaced only when both the placeholder and its value are
            // present. Otherwise it stays in the text as written.
            if (mSetting.getRewardNamePlaceholder() != null && mCampaign.getRewardName() != null) {
                text = text.replace(mSetting.getRewardNamePlaceholder(), mCampaign.getRewardName());
            }
            if (mSetting.getRewardAmountPlaceholder() != null && mCampaign.getRewardAmount() != null) {
                text = text.replace(mSetting.getRewardAmountPlaceholder(), mCampaign.getRewardAmount());
            }
            mHeaderTextView.setText(text);
        } else if (mCampaign.getPlacementType().compareTo("ITEM") == 0) {
            mHeaderTextView.setText(mSetting.getDictionnaryForKey("android_landing_label_header_item") + " " + mCampaign.getRewardAmount() + " " + mCampaign.getRewardName());
        } else if (mCampaign.getPlacementType().compareTo("ACCESS") == 0) {
            mHeaderTextView.setText(mSetting.getDictionnaryForKey("android_landing_label_header_access"));
        } else {
            mHeaderTextView.setText(mSetting.getDictionnaryForKey("android_landing_label_header_unknown"));
        }

        // Set the header number (by default the value is 2)
        mHeaderNumber.setText("2");
    }

    /**
     * Initialize the footers view (either the detail button is a image button, either the detail is a normal button)
     */
    private void initFooters() {
        //initialize bottom view part
        if (mCampaign.isLandingHideCallToActionEnabled() == false && mDetailImageButton != null && mCampaign.getBanner() != null) {
            mDetailImageButton.setVisibility(View.VISIBLE);
            Bitmap bitmap = ManageFile.getThumbnailFromStorage(getActivity(), mCampaign, ManageFile.DirectoryName.banners.toString());
            mDetailImageButton.setImageBitmap(bitmap);
            if (mCampaign.getLeadUrl() != null) {
                mDetailImageButton.setOnClickListener(this);
            }
        } else if (mCampaign.isLandingHideCallToActionEnabled() == false && mDetailButton != null && mCampaign.getLeadText() != null) {
            mDetailButton.setText(mCampaign.getLeadText());
            mDetailButton.setVisibility(View.VISIBLE);
            if (mCampaign.getLeadUrl() != null) {
                mDetailButton.setOnClickListener(this);
            }
        }

        if (mCampaign.getLandingActionButtonText() != null) {
            mBackToGameButton.setText(mCampaign.getLandingActionButtonText());
        } else {
            mBackToGameButton.setText(mSetting.getDictionnaryForKey("android_landing_button_backtogame"));
        }
        mBackToGameButton.setOnClickListener(this);
    }

    /**
     * Initialize the footers buttons listeners (share and replay).
     */
    private void initFooterButtons() {
        // Initialise share button
        if(mCampaign.getShareString() != null || mCampaign.getShareUrl() != null) {
            mShare.setOnClickListener(this);
        }

        // Initialialize the replay button
        mReplay.setOnClickListener(this);
    }

    /**
     * Initialize the action buttons.
     * <p>
     * "Info" is displayed only if the campaign has a description, "Social" only if it has social links,
     * and "Share" is hidden when the share button flag is set.
     */
    private void initialiseActionButtons() {
        // Initialize layout params of all action button
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(buttonSize), getResources().getDimensionPixelSize(buttonSize));
        params.setMargins(0, 0, getResources().getDimensionPixelSize(actionButtonMargin), 0);
        // Set listener if we have some description.
        if (mCampaign.getDescription() != null) {
            mInfo.setEnabled(true);
            mInfo.setVisibility(View.VISIBLE);
            mInfo.setOnClickListener(this);
            mInfo.setLayoutParams(params);
        }

        if(mCampaign.getSocialLinks() != null && mCampaign.getSocialLinks().length > 0){
            mSocial.setEnabled(true);
            mSocial.setVisibility(View.VISIBLE);
            mSocial.setOnClickListener(this);
        }

        // Despite its name, this flag being true hides and disables the share button.
        if (mCampaign.isLandingEnableShareButton() == true) {
            mShare.setEnabled(false);
            mShare.setVisibility(View.GONE);
        }

        // These params are applied to Social and Replay always, but to Info only when there is a
        // description.
        mSocial.setLayoutParams(params);
        mReplay.setLayoutParams(params);
    }

    /**
     * Private generic function used to hide a social button of the landing screen.
     * @param button a ImageButton of the landing screen we want to hide
     */
    private void hideButton(ImageButton button) {
        // Buttons that are not VISIBLE are left as they are, so calling this repeatedly from
        // clearOverlayLayout does nothing extra.
        if (button.getVisibility() == View.VISIBLE) {
            button.setVisibility(View.GONE);
            // Clearing the listener stops a hidden button from being reached through onClick
            // later. It is set again when the social overlay reopens.
            button.setOnClickListener(null);
        }
    }

    /**
     * Change if needed the state of social buttons.
     *
     * @param displayIt true if buttons should be displayed, false otherwise.
     */
    private void manageSocialButtons(boolean displayIt, Animation anim) {
        if (displayIt == false) {
            hideButton(mFacebook);
            hideButton(mTwitter);
            hideButton(mGoogle);
            hideButton(mYoutube);
        } else {
            // Create layout params for all social buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(buttonSize), getResources().getDimensionPixelSize(buttonSize));
            params.setMargins(0, 0, getResources().getDimensionPixelSize(actionButtonMargin), 0);

            // Each block below sets the margin params on the button before it, but only once the
            // next button is known to exist. This leaves the last visible button without a
            // trailing margin.
            if (mCampaign.getSocialLinksForKey("facebook") != null) {
                mFacebook.setVisibility(View.VISIBLE);
                mFacebook.startAnimation(anim);
                mFacebook.setOnClickListener(this);
            }

            // Set each button of social media (on the right)
            manageSocialButtonsIndividual(mCampaign.getSocialLinksForKey("facebook"), null, null,
                    anim, mFacebook);

            if (mCampaign.getSocialLinksForKey("twitter") != null) {
                // The same code is repeated in manageSocialButtonsIndividual just below, so these
                // visibility, animation and listener calls run twice for each present link.
                mFacebook.setLayoutParams(params);
                mTwitter.setVisibility(View.VISIBLE);
                mTwitter.startAnimation(anim);
                mTwitter.setOnClickListener(this);
            }
            manageSocialButtonsIndividual(mCampaign.getSocialLinksForKey("twitter"), mFacebook, params,
                    anim, mTwitter);

            if (mCampaign.getSocialLinksForKey("google") != null) {
                mTwitter.setLayoutParams(params);
                mGoogle.setVisibility(View.VISIBLE);
                mGoogle.startAnimation(anim);
                mGoogle.setOnClickListener(this);
            }
            manageSocialButtonsIndividual(mCampaign.getSocialLinksForKey("google"), mTwitter, params,
                    anim, mGoogle);

            if (mCampaign.getSocialLinksForKey("youtube") != null) {
                mGoogle.setLayoutParams(params);
                mYoutube.setVisibility(View.VISIBLE);
                mYoutube.startAnimation(anim);
                mYoutube.setOnClickListener(this);
            }
            manageSocialButtonsIndividual(mCampaign.getSocialLinksForKey("youtube"), mGoogle, params,
                    anim, mYoutube);
        }
    }

    /**
     * Used by manageSocialButtons to set individual social buttons (in order to reduce the code length)
     * @param link The link associated with the social media
     * @param buttonToApplyLayoutParams The button that will receive these layout params
     * @param params Layout params
     * @param anim Animation to apply
     * @param button The button that will be modified
     */
    private void manageSocialButtonsIndividual(String link, ImageButton buttonToApplyLayoutParams,
                                     LinearLayout.LayoutParams params, Animation anim, ImageButton button) {

        if(link != null) {
            if(buttonToApplyLayoutParams != null) {
                // The margin goes on the previous button only when this link exists. Margins
                // therefore fall only between visible buttons.
                buttonToApplyLayoutParams.setLayoutParams(params);
            }
            button.setVisibility(View.VISIBLE);
            button.setAnimation(anim);
            button.startAnimation(anim);
            button.setOnClickListener(this);
        }
    }

    /**
     * Initialize the view components associated to the fragmnet.
     *
     * @param v view where you find the components.
     */
    private void initialiseViewComponents(View v) {
        mHeaderNumber = (TextView) v.findViewById(getResources().getIdentifier("vc__player_number_header_txt", "id", getActivity().getPackageName()));
        mHeaderTextView = (TextView) v.findViewById(getResources().getIdentifier("vc__player_txtview_header_txt", "id", getActivity().getPackageName()));
        mImageView = (ImageView) v.findViewById(getResources().getIdentifier("vc__landing_image_view", "id", getActivity().getPackageName()));
        mDetailButton = (Button) v.findViewById(getResources().getIdentifier("vc__include_bottom_detail_button", "id", getActivity().getPackageName()));
        mBackToGameButton = (Button) v.findViewById(getResources().getIdentifier("vc__include_bottom_continue_button", "id", getActivity().getPackageName()));
        // The layout may not contain this view, so mDetailImageButton can be null. initFooters and
        // onClick check for that.
        mDetailImageButton = (ImageButton) v.findViewById(getResources().getIdentifier("vc__include_bottom_detail_image_button", "id", getActivity().getPackageName()));

        // Action buttons.
        mInfo = (ImageButton) v.findViewById(getResources().getIdentifier("vc__fragment_landing_action_btn_informations", "id", getActivity().getPackageName()));
        mReplay = (ImageButton) v.findViewById(getResources().getIdentifier("vc__fragment_landing_action_btn_reload", "id", getActivity().getPackageName()));
        mSocial = (ImageButton) v.findViewById(getResources().getIdentifier("vc__fragment_landing_action_btn_social", "id", getActivity().getPackageName()));
        mShare = (ImageButton) v.findViewById(getResources().getIdentifier("vc__fragment_landing_action_btn_share", "id", getActivity().getPackageName()));

        // Initialise overlay layout.
        mOverlayLayout = (RelativeLayout) v.findViewById(getResources().getIdentifier("vc__overlay_landing_layout", "id", getActivity().getPackageName()));
        mOverlayDescription = (TextView) v.findViewById(getResources().getIdentifier("vc__overlay_landing_text_view", "id", getActivity().getPackageName()));
        mShadowTop = (ImageView) v.findViewById(getResources().getIdentifier("vc__landing_overlay_shadow_top", "id", getActivity().getPackageName()));
        mShadowBottom = (ImageView) v.findViewById(getResources().getIdentifier("vc__landing_overlay_shadow_bottom", "id", getActivity().getPackageName()));

        // Socials buttons.
        mFacebook = (ImageButton) v.findViewById(getResources().getIdentifier("vc__overlay_landing_facebook_button", "id", getActivity().getPackageName()));
        mTwitter = (ImageButton) v.findViewById(getResources().getIdentifier("vc__overlay_landing_twitter_button", "id", getActivity().getPackageName()));
        mGoogle = (ImageButton) v.findViewById(getResources().getIdentifier("vc__overlay_landing_google_button", "id", getActivity().getPackageName()));
        mYoutube = (ImageButton) v.findViewById(getResources().getIdentifier("vc__overlay_landing_youtube_button", "id", getActivity().getPackageName()));

        // Initialise attributes for UI.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTopImageView = (ImageView) v.findViewById(getResources().getIdentifier("imageview_top_landing", "id", getActivity().getPackageName()));
            mFooterLinearLayout = (LinearLayout) v.findViewById(getResources().getIdentifier("vc__bottom_layout", "id", getActivity().getPackageName()));
        } else {
            mLandingRelativeLayout = (RelativeLayout) v.findViewById(getResources().getIdentifier("vc__landing_relative_layout", "id", getActivity().getPackageName()));
        }
    }

    /**
     * Set the UI style choose for the client on the dashboard.
     */
    private void initialiseUIStyle() {
        ColorArray colorArray;

        //Customizing colors
        colorArray = mCampaign.getLandingColorLabelCongrats();
        if (colorArray != null && colorArray.isColorArrayValid()) {
            mHeaderTextView.setTextColor(Color.rgb(colorArray.getR(), colorArray.getG(), colorArray.getB()));
            viewComponentSetAlpha(mHeaderTextView, colorArray.getA());
        }

        colorArray = mCampaign.getLandingColorLabelDescription();
        if (colorArray != null && colorArray.isColorArrayValid()) {
            mOverlayDescription.setTextColor(Color.rgb(colorArray.getR(), colorArray.getG(), colorArray.getB()));
            viewComponentSetAlpha(mOverlayDescription, colorArray.getA());
        }

        colorArray = mCampaign.getLandingColorBackground();
        if(colorArray != null && colorArray.isColorArrayValid()) {
            // mLandingRelativeLayout is found only in portrait. In landscape, the top image and
            // footer found in initialiseViewComponents take the color instead.
            if (mLandingRelativeLayout != null) {
                mLandingRelativeLayout.setBackgroundColor(Color.rgb(colorArray.getR(), colorArray.getG(), colorArray.getB()));
                // Backgrounds are always fully opaque, whatever alpha the color array holds.
                viewComponentSetAlpha(mLandingRelativeLayout, 1f);
            } else {
                mTopImageView.setBackgroundColor(Color.rgb(colorArray.getR(), colorArray.getG(), colorArray.getB()));
                viewComponentSetAlpha(mTopImageView, 1f);
                mFooterLinearLayout.setBackgroundColor(Color.rgb(colorArray.getR(), colorArray.getG(),  colorArray.getB()));
                viewComponentSetAlpha(mFooterLinearLayout, 1f);
            }
        }

        if(mCampaign.getLandingColorButtonBack() != null && mCampaign.getLandingColorButtonBack().getBackground() != null) {
            colorArray = mCampaign.getLandingColorButtonBack().getBackground().getDef();
            if(colorArray != null && colorArray.isColorArrayValid()) {
                mBackToGameButton.setBackgroundColor(Color.rgb(colorArray.getR(), colorArray.getG(), colorArray.getB()));
                viewComponentSetAlpha(mBackToGameButton, colorArray.getA());
            }
        }

        if(mCampaign.getLandingColorButtonBack() != null && mCampaign.getLandingColorButtonBack().getTitle() != null) {
            colorArray = mCampaign.getLandingColorButtonBack().getTitle().getDef();
            if (colorArray != null && colorArray.isColorArrayValid()) {
                mBackToGameButton.setTextColor(Color.rgb(colorArray.getR(), colorArray.getG(), colorArray.getB()));
                // This alpha is applied to the whole button view. It overrides the alpha set from
                // the background color above.
                viewComponentSetAlpha(mBackToGameButton, colorArray.getA());
            }
        }

        if(mCampaign.getLandingColorButtonMore() != null && mCampaign.getLandingColorButtonMore().getBackground() != null) {
            colorArray = mCampaign.getLandingColorButtonMore().getBackground().getDef();
            if (colorArray != null && colorArray.isColorArrayValid()) {
                mDetailButton.setBackgroundColor(Color.rgb(colorArray.getR(), colorArray.getG(), colorArray.getB()));
                viewComponentSetAlpha(mDetailButton, colorArray.getA());
            }
        }
        if(mCampaign.getLandingColorButtonMore() != null && mCampaign.getLandingColorButtonMore().getTitle() != null) {
            colorArray = mCampaign.getLandingColorButtonMore().getTitle().getDef();
            if (colorArray != null && colorArray.isColorArrayValid()) {
                mDetailButton.setTextColor(Color.rgb(colorArray.getR(), colorArray.getG(), colorArray.getB()));
                // This is the same as for the back button: the title alpha replaces the background
                // alpha on the view.
                viewComponentSetAlpha(mDetailButton, colorArray.getA());
            }
        }
    }

    /**
     * Set alpha attributes for a view component.
     *
     * @param view  View to set.
     * @param value Alpha float.
     */
    @SuppressLint("NewApi")
    private void viewComponentSetAlpha(View view, float value) {
        // setAlpha is skipped on this one API level. @SuppressLint hides the lint warning for the
        // other levels.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.GINGERBREAD_MR1) {
            view.setAlpha(value);
        }
    }

    @Override
    public void onClick(View v) {


        // Buttons are matched by view id. mDetailImageButton is null-checked because it is
        // optional in the layout.
        if (v.getId() == mBackToGameButton.getId()) {
            // If user click on back to game button.
            // Send tracker
            new Tracker().sendTracker(BridaNoManager.getInstance().getActivity(), mSetting.replaceParameters(mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdUserBackToGame), mCampaign), LandingFragment.class.getSimpleName());

            // Call the delegate VideoViewIsCompleted function to indicate whether the video view is completed or not.
            BridaNoManager.getInstance().videoViewIsCompleted(mPlayState);

            // Call finish on the activity.
            getActivity().finish();

        } else if (v.getId() == mDetailButton.getId()
                || (mDetailImageButton != null && v.getId() == mDetailImageButton.getId())) {
            // If user click on read more button.

            // Send tracker
            new Tracker().sendTracker(BridaNoManager.getInstance().getActivity(), mSetting.replaceParameters(mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdLandingClickThruMainRedirect), mCampaign), LandingFragment.class.getSimpleName());

            // This may be null when the campaign has no lead URL. launchLink would then throw, but
            // the detail buttons only get this listener when getLeadUrl() is not null.
            final String formattedUrl = generateLeadUrl(mCampaign.getLeadUrl());

            // And display the lead.
            Bundle extras = new Bundle();
            extras.putString(WebViewActivity.KEY_URL, formattedUrl);
            extras.putSerializable(WebViewActivity.KEY_SETTINGS_APP, mSetting);
            extras.putSerializable(WebViewActivity.KEY_CAMPAIGN, mCampaign);

            launchLink(formattedUrl, mCampaign.isWebviewDisabled(), extras);
        } else if (v.getId() == mInfo.getId()) {
            displayInfosButton();
        } else if (v.getId() == mSocial.getId()) {
            displaySocialButton();
        } else if (v.getId() == mReplay.getId()) {
            clearOverlayLayout();
            Intent tostart = new Intent(getActivity(), FullScreenPlayerActivity.class);
            // The replay expects the campaign movie to be stored directly under the app's files
            // directory, under its movie name.
            File f = new File(getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/" + mCampaign.getMovieName());

            // Send tracker
            new Tracker().sendTracker(BridaNoManager.getInstance().getActivity(), mSetting.replaceParameters(mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdVideoReplay), mCampaign), LandingFragment.class.getSimpleName());

            // Replay video
            Bundle bundle = new Bundle();
            bundle.putString(FullScreenPlayerActivity.KEY_CAMPAIGN_URL, f.getAbsolutePath());
            tostart.putExtras(bundle);
            startActivity(tostart);

        } else if (v.getId() == mShare.getId()) {
            clearOverlayLayout();
            final String formattedUrl = generateLeadUrl(mCampaign.getLeadUrl());

            WebViewActivity.startShare(getActivity(), mCampaign.getShareString(), mCampaign.getShareUrl(),
                    mSetting.getDictionnaryForKey("android_webview_actionsheet_share"), formattedUrl);
        } else if (v.getId() == mFacebook.getId()) {
            clickOnActionButton(mCampaign.getSocialLinksForKey("facebook"), Campaign.TrackersType.AdLandingClickThruSocialFacebook);
        } else if (v.getId() == mTwitter.getId()) {
            clickOnActionButton(mCampaign.getSocialLinksForKey("twitter"), Campaign.TrackersType.AdLandingClickThruSocialTwitter);
        } else if (v.getId() == mGoogle.getId()) {
            clickOnActionButton(mCampaign.getSocialLinksForKey("google"), Campaign.TrackersType.AdLandingClickThruSocialGplus);
        } else if (v.getId() == mYoutube.getId()) {
            clickOnActionButton(mCampaign.getSocialLinksForKey("youtube"), Campaign.TrackersType.AdLandingClickThruSocialYoutube);
        } else if ((v.getId() == mImageView.getId()) || (v.getId() == mOverlayLayout.getId())) {
            // Just open the detail. (Which is the same as the read more.

            final String formattedUrl = generateLeadUrl(mCampaign.getLeadUrl());

            // And display the lead.
            Bundle extras = new Bundle();
            extras.putString(WebViewActivity.KEY_URL, formattedUrl);
            extras.putSerializable(WebViewActivity.KEY_SETTINGS_APP, mSetting);
            extras.putSerializable(WebViewActivity.KEY_CAMPAIGN, mCampaign);

            launchLink(formattedUrl, mCampaign.isWebviewDisabled(), extras);

            // Send tracker
            Campaign.TrackersType type = (v.getId() == mImageView.getId()) ?
                    Campaign.TrackersType.AdLandingClickThruThumbnail : Campaign.TrackersType.AdLandingClickThruDescription;
            new Tracker().sendTracker(
                    BridaNoManager.getInstance().getActivity(),
                    mSetting.replaceParameters(mCampaign.getTrackerURLFromName(type),
                            mCampaign),
                    LandingFragment.class.getSimpleName());
        }


    }

    /**
     * Generate the lead url with tags interpreted.
     * @param leadUrl Lead URL of the campaign.
     * @return the string for the formatted url.
     */
    private String generateLeadUrl(String leadUrl) {
        //Get the parameters
        if(leadUrl != null && !leadUrl.isEmpty()) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            String orientation = (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? "Landscape" : "Portrait";
            data.put(SettingsApp.PLACEHOLDER_CURRENTORIENTATION, orientation);
            data.put(SettingsApp.PLACEHOLDER_PLACEMENTCODE, mCampaign.getPlacementCode());
            data.put(SettingsApp.PLACEHOLDER_CAMPAIGNCODE, mCampaign.getCampaignCode());
            data.put(SettingsApp.PLACEHOLDER_CURRENTPAGE, "Landing");
            Boolean hasBanner = (mCampaign.getBanner() != null);
            data.put(SettingsApp.PLACEHOLDER_HASBANNER, hasBanner);

            // Social links.
            if (mCampaign.getSocialLinks() != null && mCampaign.getSocialLinks().length > 0) {
                data.put(SettingsApp.PLACEHOLDER_HASSOCIALLINKS, true);
                // The count is added only when there are links. When there are none,
                // [SOCIALLINKSNUMBER] is left out of the map.
                data.put(SettingsApp.PLACEHOLDER_SOCIALLINKSNUMBER, mCampaign.getSocialLinks().length);
            } else {
                data.put(SettingsApp.PLACEHOLDER_HASSOCIALLINKS, false);
            }

            Boolean sharedEnabled = mCampaign.isLandingEnableShareButton();
            data.put(SettingsApp.PLACEHOLDER_SHAREDENABLED, sharedEnabled);
            // This records only that a description exists; it may still be empty.
            Boolean hasDescription = (mCampaign.getDescription() != null);
            data.put(SettingsApp.PLACEHOLDER_HASDESCRIPTION, hasDescription);
            leadUrl = mSetting.generateUrlWithData(leadUrl, data, BridaNoManagerBase.getInstance(), android.os.Build.VERSION.SDK_INT, android.os.Build.MODEL);
        }
        return leadUrl;
    }


    private void displayInfosButton() {
        if (mDescriptionDisplayed == true) {
            Animation pulse = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), fadeOut);
            pulse.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mOverlayDescription.setVisibility(View.GONE);
                    mOverlayLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mOverlayDescription.startAnimation(pulse);
            mOverlayLayout.startAnimation(pulse);
            // clearOverlayLayout hides both views at once, so the fade-out animation just started
            // plays on views that are already GONE. onAnimationEnd then hides them again.
            clearOverlayLayout();
            mDescriptionDisplayed = false;

            // Do not set on click listener when we hide the description "print screen".
            mOverlayLayout.setOnClickListener(null);
        } else {
            // Set on click listener to the overlay layout if is enabled and there is a lead
            if (mCampaign.isLandingEnableDescriptionButtonEnabled() && mCampaign.getLeadUrl() != null) {
                mOverlayLayout.setOnClickListener(this);
            }

            // First of all, close the previous overlay element displayed.
            mSocialsDisplayed = false;
            // Clearing first hides every social button and resets both selected states, so only
            // one overlay section is ever shown.
            clearOverlayLayout();
            mInfo.setSelected(true);

            // Then set the text of the overlay textview.
            mOverlayDescription.setText(mCampaign.getDescription());

            // Finally make all overlay elements visible.
            mOverlayDescription.setVisibility(View.VISIBLE);
            mOverlayLayout.setVisibility(View.VISIBLE);

            Animation pulse = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), fadeIn);
            mOverlayDescription.startAnimation(pulse);
            mOverlayLayout.startAnimation(pulse);

            mDescriptionDisplayed = true;

            //Send Tracker
            new Tracker().sendTracker(BridaNoManager.getInstance().getActivity(), mSetting.replaceParameters(mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdLandingClickDescriptionButton), mCampaign), LandingFragment.class.getSimpleName());

            // Finally, add shadow to other element displayed in order to keep them visible.
            mShadowBottom.setVisibility(View.VISIBLE);
            mShadowTop.setVisibility(View.VISIBLE);
        }
    }

    private void displaySocialButton() {
        if (mSocialsDisplayed == true) {
            Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), fadeOut);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mOverlayLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mOverlayLayout.startAnimation(anim);
            // The overlay is hidden here right away. The listener's setVisibility(GONE) at the end
            // of the animation only repeats that.
            clearOverlayLayout();
            mSocialsDisplayed = false;
        } else {
            // The overlay click listener belongs only to the description view. It is removed here
            // so a tap on the social overlay does not open the lead.
            mOverlayLayout.setOnClickListener(null);
            // clearOverlayLayout resets this flag as well. It is set first so the description is
            // treated as closed before the social overlay opens.
            mDescriptionDisplayed = false;
            clearOverlayLayout();
            mSocial.setSelected(true);

            Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), fadeIn);
            // The social buttons are made visible before the overlay fades in, so they share the
            // same fade-in Animation instance.
            manageSocialButtons(true, anim);
            mOverlayLayout.setVisibility(View.VISIBLE);
            mOverlayLayout.startAnimation(anim);

            mSocialsDisplayed = true;

            //Send Tracker
            new Tracker().sendTracker(BridaNoManager.getInstance().getActivity(), mSetting.replaceParameters(mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdLandingClickSocialButton), mCampaign), LandingFragment.class.getSimpleName());
            mShadowBottom.setVisibility(View.VISIBLE);
            mShadowTop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Click on on one of the action button.
     *
     * @param url           Link where the button is going to redirect user.
     * @param trackersType  Tracker type associated to the button the user clicks on.
     */
    private void clickOnActionButton(String url, Campaign.TrackersType trackersType) {
        // First send tracker
        new Tracker().sendTracker(
                BridaNoManager.getInstance().getActivity(),
                mSetting.replaceParameters(
                        mCampaign.getTrackerURLFromName(trackersType),
                        mCampaign),
                LandingFragment.class.getSimpleName());

        // Then display the webview.
        Bundle extras = new Bundle();
        extras.putString(WebViewActivity.KEY_URL, url);
        extras.putSerializable(WebViewActivity.KEY_SETTINGS_APP, mSetting);
        extras.putSerializable(WebViewActivity.KEY_CAMPAIGN, mCampaign);

        launchLink(url, mCampaign.isWebviewDisabled(), extras);
    }

    /**
     * Function which check if we shoud launch the internal webview or not.
     * @param url The URL to open in internal webview
     * @param isInternalBrowserDisabled True if the internal webview is disabled and false otherwise
     * @param extras Extra variable to send through intent to open internal webview.
     */
    private void launchLink(String url, boolean isInternalBrowserDisabled, Bundle extras) {
        // Only the part before the first ':' is checked as the protocol. A URL with no ':'
        // produces a one-element array, so the whole string is tested as the protocol. A null url
        // throws here.
        String[] urlParts=url.split(":");
        // The internal WebViewActivity is used only when it is not disabled and the scheme is
        // supported. Otherwise the link goes to an external ACTION_VIEW handler.
        if(isInternalBrowserDisabled==false && urlParts.length>0 && mSetting.checkIfProtocolIsSupported(urlParts[0])==true){
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            i.putExtras(extras);
            startActivity(i);
        } else{
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setData(Uri.parse(url));
            // If no activity can handle the URI, nothing is launched. Instead, an error analytics
            // event is sent containing the URL and the campaign.
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(i);
            } else{
                String label = LandingFragment.class.getSimpleName() + " - " + url + " - " + mCampaign.toString();
                new Analytics().sendAnalytics(BridaNoManager.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error, BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "2508 : URL not supported" , label, BridaNoManager.getInstance().getUserInfos().getAppName());
            }
        }
    }

    /**
     * Clear the overlay layout.
     */
    private void clearOverlayLayout() {
        manageSocialButtons(false, null);
        mSocial.setSelected(false);
        mSocialsDisplayed = false;
        mDescriptionDisplayed = false;
        mInfo.setSelected(false);
        mOverlayDescription.setVisibility(View.GONE);
        mOverlayLayout.setVisibility(View.GONE);
        // Hide also background shadows.
        mShadowBottom.setVisibility(View.GONE);
        mShadowTop.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // Both overlay flags are saved so that initialiseComponent can reopen the matching overlay
        // after recreation.
        saveInstanceState.putBoolean(TAG_INFO_ACTION_BUTTON_STATE, mDescriptionDisplayed);
        saveInstanceState.putBoolean(TAG_SOCIALS_ACTION_BUTTON_STATE, mSocialsDisplayed);
    }

    @Override
    public void doBack() {
        // Call the delegate VideoViewIsCompleted function to indicate wheter the video view is completed or not.
        BridaNoManager.getInstance().videoViewIsCompleted(mPlayState);

        // Call finish on the activity.
        getActivity().finish();
    }
}
