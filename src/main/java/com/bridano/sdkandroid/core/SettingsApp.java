/*
 * Holds the app-wide settings read by Gson from the server's init response, with the field
 * initializers as fallbacks when a key is absent, and turns them into concrete values for the rest
 * of the SDK. The endpoint getters swap the game-code token for the current game id.
 * replaceParameters fills campaign tracker URLs from server-defined tokens, while
 * generateUrlWithData fills the fixed bracketed placeholders from user, device and caller-supplied
 * values. Localized strings come from the server map, merged lazily with an English base map built
 * in the constructor. setTmpAdvertisingId must be called before URL filling, or UUID tokens stay
 * as written or become N/A.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingsApp implements Serializable{

    /**
     * Written in place of any placeholder that generateUrlWithData finds but has no value for,
     * such as a missing map entry, a null user field or an unhandled value type.
     */
    public static final String DEFAULT_VALUE_PLACEHOLDER = "N/A";

    //CONST

    public static final String PLACEHOLDER_TIMESTAMP = "[TIMESTAMP]";
    public static final String PLACEHOLDER_UUID = "[UUID]";
    public static final String PLACEHOLDER_GAMECODE = "[GAMECODE]";
    public static final String PLACEHOLDER_PLACEMENTCODE = "[PLACEMENTCODE]";
    public static final String PLACEHOLDER_CAMPAIGNCODE = "[CAMPAIGNCODE]";

    public static final String PLACEHOLDER_USERGAMEID = "[USERGAMEID]";
    public static final String PLACEHOLDER_USERBIRTHYEAR = "[USERBIRTHYEAR]";
    public static final String PLACEHOLDER_USERGENDER = "[USERGENDER]";
    public static final String PLACEHOLDER_USERLOCALE = "[USERLOCALE]";
    public static final String PLACEHOLDER_USERLANGUAGE = "[USERLANGUAGE]";

    public static final String PLACEHOLDER_SDKVERSION = "[SDKVERSION]";
    public static final String PLACEHOLDER_DEVICEVERSION = "[DEVICEVERSION]";
    public static final String PLACEHOLDER_DEVICEMODEL = "[DEVICEMODEL]";

    public static final String PLACEHOLDER_CURRENTPAGE = "[CURRENTPAGE]";
    public static final String PLACEHOLDER_CURRENTORIENTATION = "[CURRENTORIENTATION]";

    public static final String PLACEHOLDER_MINDURATION = "[MINDURATION]";
    public static final String PLACEHOLDER_GUARANTEEDDURATION = "[GUARANTEEDDURATION]";
    public static final String PLACEHOLDER_GUARANTEEDPERCENTAGEPLAYED = "[GUARANTEEDPERCENTAGEPLAYED]";
    public static final String PLACEHOLDER_MAXDURATION = "[MAXDURATION]";

    public static final String PLACEHOLDER_CURRENTSTATEPLAYER = "[CURRENTSTATEPLAYER]";

    public static final String PLACEHOLDER_HASBANNER = "[HASBANNER]";
    public static final String PLACEHOLDER_PLAYERREADY = "[PLAYERREADY]";
    public static final String PLACEHOLDER_VIDEOENDED = "[VIDEOENDED]";
    public static final String PLACEHOLDER_CONTROLSVISIBLE = "[CONTROLSVISIBLE]";
    public static final String PLACEHOLDER_HASSOCIALLINKS = "[HASSOCIALLINKS]";
    public static final String PLACEHOLDER_SOCIALLINKSNUMBER = "[SOCIALLINKSNUMBER]";
    public static final String PLACEHOLDER_SHAREDENABLED = "[SHAREDENABLED]";
    public static final String PLACEHOLDER_HASDESCRIPTION = "[HASDESCRIPTION]";

    /**
     * Sets the order of substitution in generateUrlWithData, and a bracketed token not listed here
     * is left untouched in the URL. These fixed tokens are separate from the server-configurable
     * tracker tokens below, which only replaceParameters uses.
     */
    public static final String[] PLACEHOLDER_ALL = {
            PLACEHOLDER_TIMESTAMP,
            PLACEHOLDER_UUID,
            PLACEHOLDER_GAMECODE,
            PLACEHOLDER_PLACEMENTCODE,
            PLACEHOLDER_CAMPAIGNCODE,

            PLACEHOLDER_USERGAMEID,
            PLACEHOLDER_USERBIRTHYEAR,
            PLACEHOLDER_USERGENDER,
            PLACEHOLDER_USERLOCALE,
            PLACEHOLDER_USERLANGUAGE,

            PLACEHOLDER_SDKVERSION,
            PLACEHOLDER_DEVICEVERSION,
            PLACEHOLDER_DEVICEMODEL,

            PLACEHOLDER_CURRENTPAGE,
            PLACEHOLDER_CURRENTORIENTATION,

            PLACEHOLDER_MINDURATION,
            PLACEHOLDER_GUARANTEEDDURATION,
            PLACEHOLDER_GUARANTEEDPERCENTAGEPLAYED,
            PLACEHOLDER_MAXDURATION,

            PLACEHOLDER_CURRENTSTATEPLAYER,

            PLACEHOLDER_HASBANNER,
            PLACEHOLDER_PLAYERREADY,
            PLACEHOLDER_VIDEOENDED,
            PLACEHOLDER_CONTROLSVISIBLE,
            PLACEHOLDER_HASSOCIALLINKS,
            PLACEHOLDER_SOCIALLINKSNUMBER,
            PLACEHOLDER_SHAREDENABLED,
            PLACEHOLDER_HASDESCRIPTION
    };

    /**
     * Server-sent localized strings keyed by the same names as mDictionnaryBase; it stays null
     * when the response has no i18n object, until updateDictionnary creates it.
     */
    @SerializedName("i18n")
    private Map<String, String> mDictionnary;

    //All Params in Api Response for default value
    @SerializedName("initTtl")
    private int mInitTTL = 120;
    /**
     * Read from the JSON key ttl, not from a key named after campaigns, and exposed through
     * getGetCampaignDelay.
     */
    @SerializedName("ttl")
    private int mGetCampaignDelay = 45;
    @SerializedName("getCampaigns_max")
    private int mMaxCampaign = 3;
    @SerializedName("checksumActive")
    private boolean mChecksumActive = true;

    /**
     * Expected SDK version, which checkAndroidLatestVersionSDK compares as text with the running
     * version.
     */
    @SerializedName("AndroidLatestSDKVersion")
    private String mAndroidLatestVersionSDK = "1.1.1";
    @SerializedName("AndroidLatestSDKVersionWarningDelay")
    private int mAndroidLatestVersionSDKDelay = 5;

    @SerializedName("analyticsViewLogCode")
    private String mAnalyticsViewLogCode = "UA-XXXXXXXX-1";
    @SerializedName("analyticsErrorLogCode")
    private String mAnalyticsErrorLogCode = "UA-XXXXXXXX-4";
    @SerializedName("analyticsInfoLogCode")
    private String mAnalyticsInfoLogCode = "UA-XXXXXXXX-4";
    @SerializedName("analyticsRequestLogCode")
    private String mAnalyticsRequestLogCode = "UA-XXXXXXXX-3";

    /**
     * Tokens that replaceParameters looks for in campaign tracker URLs. They default to the same
     * text as the matching PLACEHOLDER constants, but the server may redefine them, and a null
     * token skips its substitution.
     */
    @SerializedName("trackerTimestamp")
    private String mTrackerTimestamp = PLACEHOLDER_TIMESTAMP;
    @SerializedName("trackerUuid")
    private String mTrackerUuid = PLACEHOLDER_UUID;
    @SerializedName("trackerGameCode")
    private String mTrackerGameCode = PLACEHOLDER_GAMECODE;
    @SerializedName("trackerPlacementCode")
    private String mTrackerPlacementCode = PLACEHOLDER_PLACEMENTCODE;
    @SerializedName("trackerCampaignCode")
    private String mTrackerCampaignCode = PLACEHOLDER_CAMPAIGNCODE;

    /**
     * Endpoint templates whose getters replace every occurrence of mPlaceHolderCode with the
     * current game id, so the token in these templates must match that placeholder.
     */
    @SerializedName("initWS")
    private String mInitLink = "http://adserver.sdkhost.example/v1/init/[GAME_CODE]";
    @SerializedName("getCampaignsWS")
    private String mGetCampaingLink = "http://adserver.sdkhost.example/v1/delivery/[GAME_CODE]/get_campaigns";
    @SerializedName("startViewWS")
    private String mStartView = "http://adserver.sdkhost.example/v1/view/start";
    @SerializedName("completeViewWS")
    private String mCompleteView = "http://adserver.sdkhost.example/v1/view/complete";

    /**
     * Token searched for by the four endpoint getters; if the server changes it, templates that
     * still use the old token come back unchanged.
     */
    @SerializedName("gameCodePlaceholder")
    private String mPlaceHolderCode = "[GAME_CODE]";
    @SerializedName("rewardNamePlaceholder")
    private String mRewardNamePlaceholder = "[REWARD_NAME]";
    @SerializedName("rewardAmountPlaceholder")
    private String mRewardAmountPlaceholder = "[REWARD_AMOUNT]";

    /**
     * Null unless the response carries a videos array, and deleteVideos iterates it directly.
     */
    @SerializedName("videos")
    private Video[] mVideos;

    @SerializedName("playerAutoHideControlsDefaultDelay")
    private int mPlayerAutoHideControlsDelay = 5;

    /**
     * Empty by default; checkIfProtocolIsSupported fills it with http and https on first use while
     * it is empty.
     */
    @SerializedName("webviewSupportedProtocols")
    private LinkedList<String> mWebViewSupportedProtocols = new LinkedList<>();

    /**
     * Only the exact, case-sensitive text ACTIVE makes isActive return true, so the default keeps
     * the SDK inactive until the server says otherwise.
     */
    @SerializedName("status")
    private String mStatus = "INACTIVE";

    /**
     * Lets checkAndroidLatestVersionSDK report an outdated SDK once per mismatch instead of on every
     * call.
     */
    private boolean mBadSDKVersion = false;

    private String tmpAdvertisingId = null;

    /**
     * English fallback strings, filled by the constructor and merged into mDictionnary only for
     * keys the server left out.
     */
    private Map<String, String> mDictionnaryBase = new HashMap <String, String>();

    /**
     * Gson uses this no-argument constructor when it builds the object, so the base dictionary and
     * every field initializer are in place before response values overwrite the fields present in
     * the JSON.
     */
    public SettingsApp() {
        //default i18n - must be english
        mDictionnaryBase.put("android_player_label_watch", "Watch the video");
        mDictionnaryBase.put("android_player_button_continue", "Continue");
        mDictionnaryBase.put("android_player_label_continue", "Click continue to access your content");

        mDictionnaryBase.put("android_landing_label_header_access", "You can access your content!");
        mDictionnaryBase.put("android_landing_label_header_item", "You just won");
        mDictionnaryBase.put("android_landing_label_header_unknown", "Thank you for watching!");
        mDictionnaryBase.put("android_landing_button_backtogame", "Back to game");

        mDictionnaryBase.put("android_webview_loading", "Loading");
        mDictionnaryBase.put("android_webview_actionsheet_browser", "Open in browser");
        mDictionnaryBase.put("android_webview_actionsheet_share", "Share");
    }

    public int getInitTTL() {
        return mInitTTL;
    }

    public int getMaxCampaign() {
        return mMaxCampaign;
    }

    public boolean isChecksumActive() {
        return mChecksumActive;
    }

    public String getAndroidLatestVersionSDK() {
        return mAndroidLatestVersionSDK;
    }

    /**
     * Compares the advertised latest version with the running one and creates a LogControl only
     * on the first mismatch, resetting the flag once the versions match again.
     */
    public void checkAndroidLatestVersionSDK() {
        // A null latest version skips the check and leaves the report flag as it was.
        if(mAndroidLatestVersionSDK != null) {

            // This is plain string equality: with a latest version of 1.1.1, a running 1.0.9, a
            // running 1.2.0 and a running 1.1.1-beta all count as mismatches.
            if (!mAndroidLatestVersionSDK.equals(BridaNoManagerBase.getInstance().getSdkVersion())) {

                //report only once
                if (!mBadSDKVersion) {
                    new LogControl(this);
                    mBadSDKVersion = true;
                }
            } else {
                // Clearing the flag lets a later mismatch, after the versions once matched, be
                // reported again.
                mBadSDKVersion = false;
            }
        }
    }

    public int getAndroidLatestVersionSDKDelay() {
        return mAndroidLatestVersionSDKDelay;
    }

    public String getAnalyticsViewLogCode() {
        return mAnalyticsViewLogCode;
    }

    public String getAnalyticsErrorLogCode() {
        return mAnalyticsErrorLogCode;
    }

    public String getAnalyticsInfoLogCode() {
        return mAnalyticsInfoLogCode;
    }

    public String getAnalyticsRequestLogCode() {
        return mAnalyticsRequestLogCode;
    }

    /**
     * String.replace is literal and covers every occurrence, so with the default template and game
     * id G1 the trailing [GAME_CODE] becomes G1.
     */
    public String getInitLink() {
        return mInitLink.replace(mPlaceHolderCode, BridaNoManagerBase.getInstance().getGameId());
    }

    public String getGetCampaingLink() {
        return mGetCampaingLink.replace(mPlaceHolderCode, BridaNoManagerBase.getInstance().getGameId());
    }

    /**
     * The default start and complete templates hold no game-code token, so these getters return
     * them unchanged unless the server sends templates that include it.
     */
    public String getStartView() {
        return mStartView.replace(mPlaceHolderCode, BridaNoManagerBase.getInstance().getGameId());
    }

    public String getCompleteView() {
        return mCompleteView.replace(mPlaceHolderCode, BridaNoManagerBase.getInstance().getGameId());
    }

    public int getPlayerAutoHideControlsDelay() {
        return mPlayerAutoHideControlsDelay;
    }

    /**
     * Matches by exact, case-sensitive equality against the list, so HTTP, or https with a
     * trailing colon, is not supported, and a null argument matches nothing.
     */
    public boolean checkIfProtocolIsSupported(String protocolToCheck) {
        boolean isSupported = false;

        // This is a lazy default: an empty list, whether never set or cleared by an empty server
        // array, is refilled with http and https here, so the loop never runs over an empty list.
        if(mWebViewSupportedProtocols.size() == 0) {
            mWebViewSupportedProtocols.add("http");
            mWebViewSupportedProtocols.add("https");
        }

        for (String protocolSupport : mWebViewSupportedProtocols) {
            if (protocolSupport.equals(protocolToCheck)) {
                isSupported = true;
                break;
            }
        }

        return isSupported;
    }

    /**
     * A null array keeps the current list; any other array replaces it wholesale, so an empty
     * array leads back to the http and https default on the next check.
     */
    public void setWebViewSupportedProtocols(JSONArray webviewSupportedProtocols) {

        if (webviewSupportedProtocols != null) {
            mWebViewSupportedProtocols.clear();

            for (int i = 0; i < webviewSupportedProtocols.length(); i++) {
                // An unreadable element is reported as parse error 1500 and skipped, and the loop
                // goes on with the rest, so the list may end up shorter than the array.
                try {
                    mWebViewSupportedProtocols.add(webviewSupportedProtocols.getString(i));
                } catch (JSONException e) {
                    Analytics ga = new Analytics();
                    ga.sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error, this.getAnalyticsErrorLogCode(), "1500 : Parse error", SettingsApp.class.getSimpleName() + " - " + webviewSupportedProtocols.toString(), BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                }
            }
        }
    }

    public int getGetCampaignDelay() {
        return mGetCampaignDelay;
    }

    public String getPlaceHolderCode() {
        return mPlaceHolderCode;
    }

    /**
     * Returns only the values, in HashMap iteration order, so a position says nothing about which
     * key a string belongs to; it reads mDictionnary directly without merging the base strings
     * first.
     */
    public String[] getDictionnary() {
        return mDictionnary.values().toArray(new String[]{});
    }

    /**
     * Example: the server sends only android_player_button_continue. Asking for
     * android_webview_loading triggers a merge that adds the English Loading while keeping the
     * server's continue label, and later lookups of base keys take the else branch directly.
     */
    public String getDictionnaryForKey(String key) {
        String result = null;

        // A missing key adds the English base for the keys the server did not send, keeping
        // every server string.
        if (this.mDictionnary == null || !this.mDictionnary.containsKey(key)) {
            //Injection des valeurs au cas où il en manquerait
            updateDictionnary();

            // A key absent from both the server map and the base map still yields null.
            if (mDictionnary.containsKey(key)) {
                result = mDictionnary.get(key);
            }
        } else {
            result = mDictionnary.get(key);
        }

        return result;
    }

    public boolean isActive() {
        return mStatus.equals("ACTIVE");
    }

    public String getTrackerTimestamp() {
        return mTrackerTimestamp;
    }

    public String getTrackerUuid() {
        return mTrackerUuid;
    }

    public String getTrackerGameCode() {
        return mTrackerGameCode;
    }

    public String getTrackerPlacementCode() {
        return mTrackerPlacementCode;
    }

    public String getTrackerCampaignCode() {
        return mTrackerCampaignCode;
    }

    /**
     * Fills the server-defined tracker tokens in each URL and returns a new array of the same
     * length and order. A null input array returns null, and a null entry is copied as null.
     * Example: with the default tokens, a URL ending in c=[CAMPAIGNCODE]&t=[TIMESTAMP] gets the
     * campaign's code and the current epoch milliseconds. The campaign is read only for URLs that
     * contain the placement or campaign token.
     */
    public String[] replaceParameters (String[] urls, Campaign campaign) {
        String[] result = null;

        if (urls != null) {
            String tmp;
            List<String> tmpListTracker = new LinkedList<String>();
            for (String url : urls) {
                tmp = url;
                // String.replace swaps every occurrence, so a token repeated in one URL gets the
                // same value each time.
                if (tmp != null && mTrackerTimestamp != null && tmp.contains(mTrackerTimestamp)) {
                    Date date = new Date();
                    tmp = tmp.replace(mTrackerTimestamp, String.valueOf(date.getTime()));
                }

                // Without an advertising id the UUID token stays in the URL as written, unlike
                // generateUrlWithData, which puts N/A there.
                if (tmp != null && mTrackerUuid != null && tmp.contains(mTrackerUuid)) {
                    if (tmpAdvertisingId != null) {
                        tmp = tmp.replace(mTrackerUuid, tmpAdvertisingId);
                    }
                }

                if (tmp != null && mTrackerGameCode != null && tmp.contains(mTrackerGameCode)) {
                    // The game id here comes from Parameters, not from BridaNoManagerBase as in
                    // the endpoint getters.
                    tmp = tmp.replace(mTrackerGameCode, Parameters.getInstance().getGameId());
                }

                if (tmp != null && mTrackerPlacementCode != null && tmp.contains(mTrackerPlacementCode)) {
                    tmp = tmp.replace(mTrackerPlacementCode, campaign.getPlacementCode());
                }

                if (tmp != null && mTrackerCampaignCode != null && tmp.contains(mTrackerCampaignCode)) {
                    tmp = tmp.replace(mTrackerCampaignCode, campaign.getCampaignCode());
                }

                tmpListTracker.add(tmp);
            }

            result = tmpListTracker.toArray(new String[tmpListTracker.size()]);
        }

        return result;
    }

    /**
     * Walks PLACEHOLDER_ALL and fills each token found in urlBase. The timestamp, ids, user fields
     * and SDK version come from the singletons and the manager, the device values come from the
     * arguments, and the page, player and duration values come from urlValues. Any value it cannot
     * get becomes N/A. urlBase must not be null. Unlike replaceParameters, it uses the fixed
     * constants, not the server's tracker tokens.
     */
    public String generateUrlWithData(String urlBase, HashMap<String, Object> urlValues, BridaNoManagerBase bridaNoManagerBase, int deviceVersion, String deviceModel) {

        String result = null;
        UserInfos userInfos = bridaNoManagerBase.getUserInfos();

        result = urlBase;

        Boolean tmpBoolean = null;
        String tmpString = null;
        Object objectValue;

        // Only placeholders present in the current result are processed, so urlValues needs
        // entries only for the tokens the template uses.
        for (String placeholder : PLACEHOLDER_ALL) {
            if (result.contains(placeholder)) {

                if (placeholder.equals(PLACEHOLDER_TIMESTAMP)) {
                    Date date = new Date();
                    result = result.replace(placeholder, String.valueOf(date.getTime()));
                } else if (placeholder.equals(PLACEHOLDER_UUID) && tmpAdvertisingId != null) {
                    result = result.replace(placeholder, tmpAdvertisingId);
                } else if (placeholder.equals(PLACEHOLDER_GAMECODE)) {
                    result = result.replace(placeholder, Parameters.getInstance().getGameId() != null ? Parameters.getInstance().getGameId() : DEFAULT_VALUE_PLACEHOLDER);
                } else if (placeholder.equals(PLACEHOLDER_USERGAMEID)) {
                    result = result.replace(placeholder, userInfos.getUserAppId() != null ? userInfos.getUserAppId() : DEFAULT_VALUE_PLACEHOLDER);
                } else if (placeholder.equals(PLACEHOLDER_USERBIRTHYEAR)) {
                    result = result.replace(placeholder, userInfos.getBirthYear() != null ? userInfos.getBirthYear() : DEFAULT_VALUE_PLACEHOLDER);
                } else if (placeholder.equals(PLACEHOLDER_USERGENDER)) {
                    result = result.replace(placeholder, userInfos.getGender() != null ? userInfos.getGender().name() : DEFAULT_VALUE_PLACEHOLDER);
                } else if (placeholder.equals(PLACEHOLDER_USERLOCALE)) {
                    // USERLOCALE gets the language's display name in the device's default locale,
                    // for example English, while USERLANGUAGE below gets the code, for example en.
                    result = result.replace(placeholder, bridaNoManagerBase.getLocale() != null ? bridaNoManagerBase.getLocale().getDisplayLanguage() : DEFAULT_VALUE_PLACEHOLDER);
                } else if (placeholder.equals(PLACEHOLDER_USERLANGUAGE)) {
                    result = result.replace(placeholder, bridaNoManagerBase.getLocale() != null ? bridaNoManagerBase.getLocale().getLanguage() : DEFAULT_VALUE_PLACEHOLDER);
                } else if (placeholder.equals(PLACEHOLDER_SDKVERSION)) {
                    result = result.replace(placeholder, bridaNoManagerBase.getSdkVersion() != null ? bridaNoManagerBase.getSdkVersion() : DEFAULT_VALUE_PLACEHOLDER);
                } else if (placeholder.equals(PLACEHOLDER_DEVICEVERSION)) {
                    result = result.replace(placeholder, String.valueOf(deviceVersion));
                } else if (placeholder.equals(PLACEHOLDER_DEVICEMODEL)) {
                    result = result.replace(placeholder, deviceModel);
                } else if (placeholder.equals(PLACEHOLDER_PLACEMENTCODE) ||
                        placeholder.equals(PLACEHOLDER_CAMPAIGNCODE) ||
                        placeholder.equals(PLACEHOLDER_CURRENTPAGE) ||
                        placeholder.equals(PLACEHOLDER_CURRENTORIENTATION) ||
                        placeholder.equals(PLACEHOLDER_CURRENTSTATEPLAYER)) {
                    // Values for these keys must be Strings, since the cast fails on any other
                    // type; a missing key gives N/A.
                    tmpString = (String) urlValues.get(placeholder);
                    result = result.replace(placeholder, tmpString != null ? tmpString : DEFAULT_VALUE_PLACEHOLDER);
                } else if (placeholder.equals(PLACEHOLDER_MINDURATION) ||
                        placeholder.equals(PLACEHOLDER_GUARANTEEDDURATION) ||
                        placeholder.equals(PLACEHOLDER_GUARANTEEDPERCENTAGEPLAYED) ||
                        placeholder.equals(PLACEHOLDER_MAXDURATION) ||
                        placeholder.equals(PLACEHOLDER_SOCIALLINKSNUMBER)) {
                    // Numbers are formatted by runtime type: an Integer 15 gives 15, a Double or
                    // Float 2.5 gives 2.50 with the default locale's decimal mark (2,50 under a
                    // French locale), and a Long or any other type gives N/A.
                    objectValue = urlValues.get(placeholder);

                    if (objectValue != null) {
                        if (objectValue instanceof Integer) {
                            tmpString = String.valueOf(objectValue);
                        } else if (objectValue instanceof Double) {
                            tmpString = String.format("%.2f", objectValue);
                        } else if (objectValue instanceof Float) {
                            tmpString = String.format("%.2f", objectValue);
                        } else {
                            tmpString = DEFAULT_VALUE_PLACEHOLDER;
                        }
                    } else {
                        tmpString = DEFAULT_VALUE_PLACEHOLDER;
                    }

                    result = result.replace(placeholder, tmpString);
                } else if (placeholder.equals(PLACEHOLDER_HASBANNER) ||
                        placeholder.equals(PLACEHOLDER_PLAYERREADY) ||
                        placeholder.equals(PLACEHOLDER_VIDEOENDED) ||
                        placeholder.equals(PLACEHOLDER_CONTROLSVISIBLE) ||
                        placeholder.equals(PLACEHOLDER_HASSOCIALLINKS) ||
                        placeholder.equals(PLACEHOLDER_SHAREDENABLED) ||
                        placeholder.equals(PLACEHOLDER_HASDESCRIPTION)) {
                    // Booleans become 1 or 0 and a missing key becomes N/A; values for these keys
                    // must be Booleans or the cast fails.
                    tmpBoolean = (Boolean) urlValues.get(placeholder);
                    if (tmpBoolean != null) {
                        result = result.replace(placeholder, tmpBoolean ? "1" : "0");
                    } else {
                        result = result.replace(placeholder, DEFAULT_VALUE_PLACEHOLDER);
                    }
                } else {
                    // Only the UUID placeholder reaches this branch, when no advertising id is
                    // set, because every other listed placeholder has its own branch above.
                    result = result.replace(placeholder, DEFAULT_VALUE_PLACEHOLDER);
                }
            }
        }

        return result;
    }

    /**
     * Renders the server dictionary as URL-encoded key = value pairs joined by &, in HashMap
     * order, so Open in browser is written as Open+in+browser. Base strings appear only after a
     * merge has copied them into mDictionnary.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        String value;

        for(String key : mDictionnary.keySet()){
            if (result.length() > 0) {
                result.append(" & ");
            }

            value = mDictionnary.get(key);

            try {
                result.append(key != null ? URLEncoder.encode(key, "UTF-8") : "");
                result.append(" = ");
                result.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }

        return result.toString();
    }

    public String getTmpAdvertisingId() {
        return tmpAdvertisingId;
    }

    public void setTmpAdvertisingId(String tmpAdvertisingId) {
        this.tmpAdvertisingId = tmpAdvertisingId;
    }

    /**
     * Builds one id per video from the advert code, a hyphen and the video id (for example AD1-42)
     * and passes the whole list to ManageFile.removeMovie with the activity as context. mVideos
     * itself is left as is and must be non-null.
     */
    public void deleteVideos() {
        Context context = BridaNoManagerBase.getInstance().getActivity();

        List<String> videosId = new LinkedList<>();
        for(Video video : mVideos) {
            videosId.add(video.getAdvertCode() + "-" + video.getVideoId());
        }
        ManageFile.removeMovie(context, videosId);
    }

    /**
     * Creates the map when absent and copies in only the base keys it lacks, so server strings
     * always win and repeated calls change nothing once all base keys are present.
     */
    public void updateDictionnary(){
        if (mDictionnary == null) {
            mDictionnary = new HashMap<>();
        }

        for (Map.Entry<String, String> pairs : mDictionnaryBase.entrySet()) {
            if (!mDictionnary.containsKey(pairs.getKey())) {
                mDictionnary.put(pairs.getKey(), pairs.getValue());
            }
        }
    }

    public String getRewardNamePlaceholder() {
        return mRewardNamePlaceholder;
    }

    public String getRewardAmountPlaceholder() {
        return mRewardAmountPlaceholder;
    }

    /**
     * Returns the array itself, so changes made by callers show up here.
     */
    public Video[] getVideos() {
        return mVideos;
    }
}
