/*
 * Holds one ad campaign as Gson reads it from JSON: identifiers, media links, reward text, display
 * flags, colour sets and tracker URL lists, each field bound to its key by @SerializedName. The
 * nested ButtonColor and ColorState classes wrap ColorArray values in the same tree. Derived
 * getters build the stored file names and look up social links and trackers by key. Four fields
 * sit outside the JSON mapping (status, view code, network code, bad-quality movie name) and are
 * changed through setters after parsing.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One campaign, as an entity of the get campaigns reply or of the game's offline
 * dictionnary.json. It travels in Bundles, so it and every member are Serializable.
 */
public class Campaign implements Serializable {

    /**
     * Download and save steps of a campaign's files.
     */
    public enum Status {
        /**
         * MediaDownloadService keeps the downloaded movie only when saveMovieOnInternalStorage
         * returns this value; any other result removes the file.
         */
        SDOWNLOAD,
        /**
         * Set by MediaDownloadService when the download itself throws an IOException.
         */
        EDOWNLOAD,
        BSAVE,
        BADOWNLOAD,
        TSAVE,
        MBQSAVE,
        ESAVE,
        ECHECKSUM
    }

    /**
     * Outcome of a view, sent with the complete view request.
     */
    public enum State {
        /**
         * BridaNoRetryPolicy tells the two requests apart by a null state, so a complete view
         * request must always carry a state.
         */
        OK,
        CANCEL,
        ERROR
    }

    /**
     * Names of the tracker lists in the "trackers" object; an XX is replaced by a percent.
     */
    public enum TrackersType {
        AdImpression,
        AdError,
        AdUserCancel,
        AdUserBackToGame,
        AdVideoStart,
        AdVideoFirstQuartile,
        AdVideoMidpoint,
        AdVideoThirdQuartile,
        /**
         * Only useful through the two-argument getTrackerURLFromName, which swaps XX for a
         * percent; the one-argument lookup would search for the literal "AdVideoProgressXX" key.
         */
        AdVideoProgressXX,
        AdVideoComplete,
        AdVideoPause,
        AdVideoPlay,
        AdVideoReplay,
        AdVideoVolumeMute,
        AdVideoVolumeUnmute,
        AdVideoGuaranteedFirstQuartile,
        AdVideoGuaranteedMidpoint,
        AdVideoGuaranteedThirdQuartile,
        AdVideoGuaranteedProgressXX,
        AdVideoGuaranteedComplete,
        AdVideoGuaranteedValidate,
        AdPlayerClickThruMainRedirect,
        AdLandingClickThruMainRedirect,
        AdLandingClickThruThumbnail,
        AdLandingClickThruDescription,
        AdLandingClickDescriptionButton,
        AdLandingClickSocialButton,
        AdLandingClickThruSocialFacebook,
        AdLandingClickThruSocialTwitter,
        AdLandingClickThruSocialGplus,
        AdLandingClickThruSocialYoutube,
        AdWebViewClickThruActionButton,
        AdWebViewClickThruShareButton,
        AdWebViewClickThruBrowserButton,
        AdWebViewClickThruCustomActivity
    }

    /**
     * Colours of a button: its background and its title.
     */
    public static class ButtonColor implements Serializable {
        /**
         * Either part stays null when the JSON omits it, so callers must check each step before
         * reading a colour.
         */
        @SerializedName("background")
        private ColorState mBackground;
        @SerializedName("title")
        private ColorState mTitle;

        public ColorState getBackground() {
            return mBackground;
        }

        public ColorState getTitle() {
            return mTitle;
        }
    }

    /**
     * The colour of a button part in its default state.
     */
    public static class ColorState implements Serializable {
        /**
         * Null when the JSON has no def object, so a caller reaches the ColorArray through two
         * steps that may each be null.
         */
        @SerializedName("def")
        private ColorArray mDef;

        public ColorArray getDef() {
            return mDef;
        }
    }

    /**
     * With mVideoId this forms the file stem and the download uuid, so both names depend on it
     * being present.
     */
    @SerializedName("advertCode")
    private String mAdvertCode;

    @SerializedName("videoId")
    private String mVideoId;

    @SerializedName("campaignCode")
    private String mCampaignCode;

    @SerializedName("placementCode")
    private String mPlacementCode;

    @SerializedName("placementType")
    private String mPlacementType;

    @SerializedName("videoURL")
    private String mVideoURL;

    /**
     * Third part of getMovieName, so two qualities of the same video are stored as two different
     * files.
     */
    @SerializedName("videoQuality")
    private String mVideoQuality;

    @SerializedName("checkSum")
    private String mCheckSum;

    /**
     * FetchThumbnailsAndBanners saves both images under getFileName, so a campaign's banner and
     * thumbnail share a name but sit in different directories.
     */
    @SerializedName("banner")
    private String mBanner;

    @SerializedName("thumbnailLink")
    private String mThumbnailLink;

    /**
     * Reads 0 when the JSON has no duration, since Gson leaves a missing primitive at its Java
     * default.
     */
    @SerializedName("duration")
    private int mDuration;

    /**
     * Also 0 when absent, like mDuration.
     */
    @SerializedName("guaranteedDuration")
    private int mGuaranteedDuration;

    @SerializedName("rewardName")
    private String mRewardName;

    /**
     * Kept as a String exactly as the JSON gives it; nothing here parses it as a number.
     */
    @SerializedName("rewardAmount")
    private String mRewardAmount;

    @SerializedName("leadText")
    private String mLeadText;

    @SerializedName("leadUrl")
    private String mLeadUrl;

    @SerializedName("browserUrl")
    private String mBrowserUrl;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("shareString")
    private String mShareString;

    @SerializedName("shareUrl")
    private String mShareUrl;

    @SerializedName("webviewTitle")
    private String mWebviewTitle;

    @SerializedName("landingHeaderText")
    private String mLandingHeaderText;

    @SerializedName("landingActionButtonText")
    private String mLandingActionButtonText;

    @SerializedName("landingAutoOpenSection")
    private String mLandingAutoOpenSection;

    /**
     * Searched by title in getSocialLinksForKey; null when the JSON has no socialLinks array.
     */
    @SerializedName("socialLinks")
    private CustomLink[] mSocialLinks;

    /**
     * Null when absent; unlike the social links, nothing in this class searches it.
     */
    @SerializedName("customActivities")
    private CustomLink[] mCustomActivities;

    /**
     * Each colour field is null when absent; for one that is present, ColorArray.isColorArrayValid
     * tells whether all its components arrived in range.
     */
    @SerializedName("playerColorBackground")
    private ColorArray mPlayerColorBackground;

    @SerializedName("playerColorLabelWatch")
    private ColorArray mPlayerColorLabelWatch;

    @SerializedName("playerColorLabelContinue")
    private ColorArray mPlayerColorLabelContinue;

    @SerializedName("playerColorButtonContinue")
    private ButtonColor mPlayerColorButtonContinue;

    @SerializedName("playerColorButtonMore")
    private ButtonColor mPlayerColorButtonMore;

    @SerializedName("landingColorBackground")
    private ColorArray mLandingColorBackground;

    @SerializedName("landingColorLabelCongrats")
    private ColorArray mLandingColorLabelCongrats;

    @SerializedName("landingColorLabelDescription")
    private ColorArray mLandingColorLabelDescription;

    @SerializedName("landingColorButtonBack")
    private ButtonColor mLandingColorButtonBack;

    @SerializedName("landingColorButtonMore")
    private ButtonColor mLandingColorButtonMore;

    /**
     * A flag the JSON leaves out reads as false, so every boolean below defaults to off.
     */
    @SerializedName("playerAutoHideControlsDisabled")
    private boolean mPlayerAutoHideControlsDisabled;

    @SerializedName("playerEnableAutoTransition")
    private boolean mPlayerEnableAutoTransition;

    @SerializedName("playerHideCallToActionEnabled")
    private boolean mPlayerHideCallToActionEnabled;

    @SerializedName("playerThumbnailDisabled")
    private boolean mPlayerThumbnailDisabled;

    @SerializedName("landingEnableDescriptionButtonEnabled")
    private boolean mLandingEnableDescriptionButtonEnabled;

    @SerializedName("landingEnableShareButton")
    private boolean mLandingEnableShareButton;

    @SerializedName("landingEnableThumbnailButtonEnabled")
    private boolean mLandingEnableThumbnailButtonEnabled;

    @SerializedName("landingHideCallToActionEnabled")
    private boolean mLandingHideCallToActionEnabled;

    @SerializedName("displayActionOverflowEnabled")
    private boolean mDisplayActionOverflowEnabled;

    @SerializedName("presentBrowserOptionEnabled")
    private boolean mPresentBrowserOptionEnabled;

    @SerializedName("presentShareOptionEnabled")
    private boolean mPresentShareOptionEnabled;

    @SerializedName("webviewDisabled")
    private boolean mWebviewDisabled;

    /**
     * Seconds before the player controls hide; -1 when the campaign leaves it to the settings.
     */
    @SerializedName("playerAutoHideControlsDelay")
    private int mPlayerAutoHideControlsDelay = -1;

    /**
     * Maps a TrackersType name, or a progress name with its percent filled in, to its URL list;
     * null when the JSON has no trackers object.
     */
    @SerializedName("trackers")
    private HashMap<String, String[]> mTrackers;

    private Status mStatus;
    private String mViewCode;
    private String mNetworkCode;
    private String mBadQualityMovieName;

    public String getAdvertCode() {
        return mAdvertCode;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public String getCampaignCode() {
        return mCampaignCode;
    }

    public String getPlacementCode() {
        return mPlacementCode;
    }

    public String getPlacementType() {
        return mPlacementType;
    }

    public String getVideoURL() {
        return mVideoURL;
    }

    public String getVideoQuality() {
        return mVideoQuality;
    }

    public String getCheckSum() {
        return mCheckSum;
    }

    public String getBanner() {
        return mBanner;
    }

    public String getThumbnailLink() {
        return mThumbnailLink;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getGuaranteedDuration() {
        return mGuaranteedDuration;
    }

    public String getRewardName() {
        return mRewardName;
    }

    public String getRewardAmount() {
        return mRewardAmount;
    }

    public String getLeadText() {
        return mLeadText;
    }

    public String getLeadUrl() {
        return mLeadUrl;
    }

    public String getBrowserUrl() {
        return mBrowserUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getShareString() {
        return mShareString;
    }

    public String getShareUrl() {
        return mShareUrl;
    }

    public String getWebviewTitle() {
        return mWebviewTitle;
    }

    public String getLandingHeaderText() {
        return mLandingHeaderText;
    }

    public String getLandingActionButtonText() {
        return mLandingActionButtonText;
    }

    public String getLandingAutoOpenSection() {
        return mLandingAutoOpenSection;
    }

    public CustomLink[] getSocialLinks() {
        return mSocialLinks;
    }

    public CustomLink[] getCustomActivities() {
        return mCustomActivities;
    }

    public ColorArray getPlayerColorBackground() {
        return mPlayerColorBackground;
    }

    public ColorArray getPlayerColorLabelWatch() {
        return mPlayerColorLabelWatch;
    }

    public ColorArray getPlayerColorLabelContinue() {
        return mPlayerColorLabelContinue;
    }

    public ButtonColor getPlayerColorButtonContinue() {
        return mPlayerColorButtonContinue;
    }

    public ButtonColor getPlayerColorButtonMore() {
        return mPlayerColorButtonMore;
    }

    public ColorArray getLandingColorBackground() {
        return mLandingColorBackground;
    }

    public ColorArray getLandingColorLabelCongrats() {
        return mLandingColorLabelCongrats;
    }

    public ColorArray getLandingColorLabelDescription() {
        return mLandingColorLabelDescription;
    }

    public ButtonColor getLandingColorButtonBack() {
        return mLandingColorButtonBack;
    }

    public ButtonColor getLandingColorButtonMore() {
        return mLandingColorButtonMore;
    }

    public boolean isPlayerAutoHideControlsDisabled() {
        return mPlayerAutoHideControlsDisabled;
    }

    public boolean isPlayerEnableAutoTransition() {
        return mPlayerEnableAutoTransition;
    }

    public boolean isPlayerHideCallToActionEnabled() {
        return mPlayerHideCallToActionEnabled;
    }

    public boolean isPlayerThumbnailDisabled() {
        return mPlayerThumbnailDisabled;
    }

    public boolean isLandingEnableDescriptionButtonEnabled() {
        return mLandingEnableDescriptionButtonEnabled;
    }

    public boolean isLandingEnableShareButton() {
        return mLandingEnableShareButton;
    }

    public boolean isLandingEnableThumbnailButtonEnabled() {
        return mLandingEnableThumbnailButtonEnabled;
    }

    public boolean isLandingHideCallToActionEnabled() {
        return mLandingHideCallToActionEnabled;
    }

    public boolean isDisplayActionOverflowEnabled() {
        return mDisplayActionOverflowEnabled;
    }

    public boolean isPresentBrowserOptionEnabled() {
        return mPresentBrowserOptionEnabled;
    }

    public boolean isPresentShareOptionEnabled() {
        return mPresentShareOptionEnabled;
    }

    public boolean isWebviewDisabled() {
        return mWebviewDisabled;
    }

    public int getPlayerAutoHideControlsDelay() {
        return mPlayerAutoHideControlsDelay;
    }

    /**
     * The stored movie: advertCode-videoId-quality.mp4, e.g. "A1-7-720p.mp4".
     */
    public String getMovieName() {
        // Concatenation prints a null part as the text null, e.g. a missing quality gives
        // "A1-7-null.mp4".
        return mAdvertCode + "-" + mVideoId + "-" + mVideoQuality + ".mp4";
    }

    /**
     * The stored banner and thumbnail: advertCode-videoId, the stem the movie shares.
     */
    public String getFileName() {
        // MediaDownloadService joins the same two codes with no hyphen for its uuid, so "A1" and
        // "7" give "A1-7" here but "A17" there.
        return mAdvertCode + "-" + mVideoId;
    }

    /**
     * The URL of the social link with this title ("facebook", "twitter", "google", "youtube"),
     * or null.
     */
    public String getSocialLinksForKey(String key) {
        // Returns the URL of the first link with a matching title, so later duplicates are never
        // reached. equals is called on key, so key must not be null, while a link with a null
        // title simply does not match.
        if (mSocialLinks != null) {
            for (CustomLink link : mSocialLinks) {
                if (key.equals(link.getTitle())) {
                    return link.getUrl();
                }
            }
        }
        return null;
    }

    /**
     * The URLs of this tracker, or null when the campaign has none.
     */
    public String[] getTrackerURLFromName(TrackersType type) {
        // type.name() is the constant's exact spelling, so JSON keys must match it letter for
        // letter, e.g. "AdImpression".
        return mTrackers != null ? mTrackers.get(type.name()) : null;
    }

    /**
     * The URLs of a progress tracker, the percent standing for its XX: AdVideoProgress25.
     */
    public String[] getTrackerURLFromName(TrackersType type, String percent) {
        // With AdVideoGuaranteedProgressXX and "75" the key looked up is
        // "AdVideoGuaranteedProgress75"; for a name without XX the replace changes nothing and the
        // percent is ignored.
        return mTrackers != null ? mTrackers.get(type.name().replace("XX", percent)) : null;
    }

    /**
     * Null until setStatus is called, unless the JSON happens to hold a key named mStatus.
     */
    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        this.mStatus = status;
    }

    public String getViewCode() {
        return mViewCode;
    }

    public void setViewCode(String viewCode) {
        this.mViewCode = viewCode;
    }

    public String getNetworkCode() {
        return mNetworkCode;
    }

    public void setNetworkCode(String networkCode) {
        this.mNetworkCode = networkCode;
    }

    public String getBadQualityMovieName() {
        return mBadQualityMovieName;
    }

    public void setBadQualityMovieName(String badQualityMovieName) {
        this.mBadQualityMovieName = badQualityMovieName;
    }
}
