/*
 * Runs the core of an ad-video SDK around one manager object. The constructor picks the mode:
 * inactive, local (campaigns read from a bundled JSON resource) or online. In online mode, init
 * sends a settings request; processFinish(RequestInit) stores the server settings, sets up
 * MajThread and starts a campaign fetch. processFinish(RequestCampaigns) then rebuilds the
 * campaign lists, and checkCampaigns moves campaigns into the ready list, starting
 * MediaDownloadService for videos not yet stored. Status strings applied through campaignUpdated
 * decide what the availability checks offer, and a played campaign flows from
 * processFinish(Campaign) to videoViewIsCompleted, which reports to the client callback.
 */
package com.bridano.sdkandroid.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Main core for the BridaNo SDK
 *
 */
public class BridaNoManagerBase implements AsyncResponseFetchCampaigns, AsyncResponseInit, AsyncResponseStart, AsyncResponseComplete {

	public static final String LOG_TAG = "com.bridano.sdkandroid";

	/**
	 * Joins the fields of analytics detail strings, e.g. class name, game id and SDK version
	 * become "BridaNoManagerBase - id - version".
	 */
	protected static final String SEPARATOR = " - ";

	/* Initialize the BridaNoManager class */ 
	private static BridaNoManagerBase instance = null;

    /*
    * Parameters associated with the BridaNoManagerBase
    * See Parameters class for more information */
    protected Parameters mParameters = null;

	/* Parent activity */
	protected Activity mParentActivity = null;

    /*
    * Settings associated with the BridaNoManagerBase
    * See SettingsApp class for more information */
	protected SettingsApp mSetting = null;

	/* BridaNoManagerBase current campaign played */
	protected Campaign mCurrentCampaign;

	/* Defines the status of the 
	 * BridaNoManagerBase object */	
	protected boolean active = false;

    /*
    * Defines if the BridaNoManager is running or not */
    protected boolean mRunning = false;

	/* Defines if the BridaNoManager is in local mode */
	protected boolean mLocal = false;

    /*
    * Receiver and filter for the media download broadcasts */
	private MediaDownloadReceiver mMediaDownloadReceiver = null;
    /**
     * Created together with the receiver on the first onStart and reused for every later
     * registration.
     */
    private IntentFilter mIntentFilter = null;

	/* User informations for this BridaNoManagerBase object */
	protected UserInfos mUserInfos;

	/* Campaigns received from the BridaNo server */	
	private ArrayList<Campaign> mCampaigns = null;

	/* List of campaigns that are ready to be played */
	private LinkedList<Campaign> mReady = new LinkedList<Campaign>();

    /**
     * Movie names already queued into mReady; it is cleared on each successful campaign fetch, so
     * within one fetch a movie is queued at most once, across checkCampaigns and
     * downloadAllCampaigns alike.
     */
    private LinkedList<String> mAlreadyCheckName = new LinkedList<String>();

	/* Defines if the BridaNoManager already initialized */
	private boolean initialize = false;

	/* Defines if the SDK user effectively engage in a video */
	private boolean mUserEngage = false;

	/* Default Constructor */
	public BridaNoManagerBase(Activity parentActivity, Parameters parameters) {
		// Each construction overwrites the static instance, so getInstance returns the most
		// recently built manager, or null before any; checkRequiredParams reads its settings
		// through this instance.
		instance = this;

		mParentActivity = parentActivity;

		// Example: activity null with game id "abc" gives inactive; activity null with a null game
		// id gives active but not local. parameters must be non-null since getGameId is called
		// unconditionally.
		active = parentActivity != null || parameters.getGameId() == null;
		mParameters = parameters;

		/* Verify if i'm in local or in online mode */
		if(active && parameters.getGameId() != null && parameters.getGameId().equals("*-VCOfflineMode-*")) {
			// The marker game id switches to local mode; this branch sets no app name on the
			// UserInfos.
			mLocal = true;
			mUserInfos = new UserInfos();
		} else
		{
			// Initialize the UserInfos object
			mUserInfos = new UserInfos();

			// get from manifest
			if(parentActivity != null)
			{
				int stringId = parentActivity.getApplicationContext().getApplicationInfo().labelRes;

				// A label given as plain text has no resource id, so the package name is used.
				if(stringId != 0 && parentActivity.getApplicationContext().getString(stringId) != null) {
					mUserInfos.setAppName(parentActivity.getApplicationContext().getString(stringId));
				}
				else {
					mUserInfos.setAppName(parentActivity
							.getApplicationContext().getPackageName());
				}
			}
		}
	}

	/**
	 * Synchronized on the class, but the constructor writes instance without that lock.
	 */
	public synchronized static BridaNoManagerBase getInstance() {
		return instance;
	}

	/* SDK core methods */
	/* Initialisation of the SDK */
	public void init() {
		// Online: a fresh SettingsApp is created and passed to SendInitRequest, with this manager
		// as its response listener; local: campaigns come from the raw resource instead.
		if(active && !mLocal) {
			mSetting = new SettingsApp();

			// initialize is only set after the first successful init response, so the first call
			// always logs INACTIVE.
			Logger.log(mParameters.isVerboseTag(), LOG_TAG, "Initialisation of the Android BridaNo SDK, current state : " + ((initialize) ? "ACTIVE" : "INACTIVE") + ". Proceding...", Logger.LOG_STATE.LOG_INFO);
			new SendInitRequest(this, mSetting, this);
		} else if(active && mLocal) {
			initializeLocalMode();
		} else {
			Logger.log(mParameters.isVerboseTag(), LOG_TAG, "[STATE] The Android BridaNo SDK is NOT ACTIVE", Logger.LOG_STATE.LOG_INFO);
		}
	}

	private void initializeLocalMode() {
		fetchDictionnary();
	}

	/**
	 * Reads the whole resource line by line into one string (line breaks dropped, harmless for
	 * JSON), parses it as RequestCampaigns, then copies each campaign's files from raw storage.
	 */
	private void fetchDictionnary() {

		Gson gson = new Gson();
		String json = null;

		try {

			// Local mode reads the campaign list from the raw resource dictionnary.json; without
			// it the method logs a message and leaves the campaign list empty.
			InputStream is = this.getClass().getClassLoader().getResourceAsStream("res/raw/dictionnary.json");

			// A missing resource is turned into an IOException so it takes the same path as a read
			// failure.
			if(is == null)
				throw new IOException();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			json = sb.toString();

		} catch (IOException e) {

			Logger.log(false, LOG_TAG, "Please put the file dictionnary.json under the raw directory", Logger.LOG_STATE.LOG_DEV);
			// An empty list keeps the offline lookups from iterating over null.
			mCampaigns = new ArrayList<Campaign>();
			return;

		}

		RequestCampaigns output = gson.fromJson(json, RequestCampaigns.class);
		// Wrapping Arrays.asList in an ArrayList gives a resizable list; the fixed-size view would
		// reject clear and remove.
		mCampaigns = new ArrayList<Campaign>(Arrays.asList(output.getData().getEntities()));

		for(Campaign campaign : mCampaigns) {
			// Names derive from advert code and video id, e.g. advert code "A1" and video id "7"
			// give "A1_7_l.mp4" and "A1_7.png".
			ManageFile.copyVideoFromRawToMemory(campaign.getAdvertCode() + "_" + campaign.getVideoId() + "_l.mp4", campaign.getAdvertCode() + "_" + campaign.getVideoId() + ".png", campaign, this);
		}
	}

	/*
	 * Public core functions of the BridaNoManager, 
	 * available to the SDK user 
	 */
	
	/* Check if the* video is available to play
	 *  for the current campaign */
	public boolean videoIsAvailableForPlacement(String placementCode) {
		// Stays false when the SDK is inactive.
		boolean response = false;

		if(active && !mLocal) {
			response = videoIsAvailableForPlacementOnline(placementCode);
		} else if(active && mLocal) {
			response = videoIsAvailableForPlacementOffline(placementCode);
		} else if (!active)
			Logger.log(mParameters.isVerboseTag(), LOG_TAG, "[STATE] The Android BridaNo SDK is NOT ACTIVE", Logger.LOG_STATE.LOG_INFO);

		return response;
	}

	/**
	 * Local mode ignores status: any campaign with the placement counts. mCampaigns must already
	 * be set, so init must have run first.
	 */
	private boolean videoIsAvailableForPlacementOffline(String placementCode) {
		boolean found = false;
		for (Campaign c : mCampaigns) {
			if (c.getPlacementCode() != null &&
					c.getPlacementCode().equals(placementCode)) {
				found = true;
				break;
			}
		}
		return found;
	}

	private boolean videoIsAvailableForPlacementOnline(String placementCode) {
		// Only campaigns in the ready list count, and only while connected; the states are those
		// that getVideoAvailableForPlacement plays, so a video still downloading is not offered.
		if(active && mReady != null && (!mReady.isEmpty()) && Utils.isConnected(mParentActivity.getApplicationContext())) {
			// The first match in an accepted status wins; a match in any other status lets the
			// scan go on to later campaigns with the same placement.
			for (Campaign c : mReady) {
				if (c.getPlacementCode() != null &&
						c.getPlacementCode().equals(placementCode)) {
					// A banner campaign counts in BADOWNLOAD, but the second test does not look at
					// the banner, so a banner campaign in SDOWNLOAD or TSAVE also counts.
					if(c.getBanner() != null && c.getStatus() == Campaign.Status.BADOWNLOAD)
						return true;
					else if(c.getStatus() == Campaign.Status.SDOWNLOAD || c.getStatus() == Campaign.Status.TSAVE)
						return true;
				}
			}
		} else
			if(!active)
				Logger.log(mParameters.isVerboseTag(), LOG_TAG, "SDK is NOT ACTIVE !", Logger.LOG_STATE.LOG_INFO);
			else if (!Utils.isConnected(mParentActivity.getApplicationContext()))
				Logger.log(mParameters.isVerboseTag(), LOG_TAG, "[FAIL] You must be connected to internet in order to get available campaigns for this game", Logger.LOG_STATE.LOG_INFO);
			else
				Logger.log(mParameters.isVerboseTag(), LOG_TAG, "[FAIL] None video is available for the placement " + placementCode, Logger.LOG_STATE.LOG_INFO);

		// Also reached when campaigns match the placement but none is in an accepted status.
		return false;
	}

	/* Play the video loaded with the current campaign */
	public void playAdForPlacement(Activity parentActivity, String placementCode, int animation) {

	}

	/* Verify if the image is available locally in the given directory */
	protected boolean checkThumbnailAndBanner(Campaign campaign, ManageFile.DirectoryName type) {
		// The directory is the app-private directory named after the enum constant, which getDir
		// creates if needed; only the existence of the file is checked.
		ContextWrapper 	cw = new ContextWrapper(mParentActivity.getApplicationContext());
		File directory 	= cw.getDir(type.toString(), Context.MODE_PRIVATE);
		File path 		= new File(directory, campaign.getFileName());
		return path.exists();
	}

	/* Get a video available for the current placement code */
	protected Campaign getVideoAvailableForPlacement(String placementCode) {
		// Same status rule as videoIsAvailableForPlacementOnline but without the connectivity
		// check; returns the first acceptable match, or null.
		if (active && mReady != null && (!mReady.isEmpty())) {
			Logger.log(mParameters.isVerboseTag(), LOG_TAG, "Checking if there is an available video for the placement " + placementCode, Logger.LOG_STATE.LOG_INFO);

			for (Campaign c : mReady) {
				if (c.getPlacementCode() != null && c.getPlacementCode().equals(placementCode)) {
					// As in the availability check, a banner campaign is only returned after its
					// banner download is done (BADOWNLOAD), not while it is still in BSAVE.
					if(c.getBanner() != null && c.getStatus() == Campaign.Status.BADOWNLOAD)
						return c;
					else if(c.getStatus() == Campaign.Status.SDOWNLOAD || c.getStatus() == Campaign.Status.TSAVE)
						return c;
				}
			}
		}
		else
			if(!active)
				Logger.log(mParameters.isVerboseTag(), LOG_TAG, "[STATE] SDK is INACTIVE !", Logger.LOG_STATE.LOG_INFO);
			else
				Logger.log(mParameters.isVerboseTag(), LOG_TAG, "None video is available for the placement " + placementCode, Logger.LOG_STATE.LOG_INFO);

		return null;
	}

	/**
	 * Returns the first campaign with the placement whatever its status, or null when none
	 * matches.
	 */
	protected Campaign getVideoAvailableForPlacementOffline(String placementCode) {

        Campaign tmpCampaign = null;
		for (Campaign c : mCampaigns) {
			if (c.getPlacementCode() != null &&
					c.getPlacementCode().equals(placementCode)) {
                tmpCampaign = c;
				break;
			}
		}

		return tmpCampaign;
	}

	/* Check if there is an available campaign */
	private void checkCampaigns() {
		// Placements seen in this pass, so only the first campaign per placement in list order is
		// queued, and only if its movie is not queued yet. Example: A(p1,m1), B(p1,m2), C(p2,m1)
		// queues A only: B repeats p1, C repeats m1.
		LinkedList<String> alreadyCheck = new LinkedList<String>();

		for (Campaign c : mCampaigns) {
            if (!alreadyCheck.contains(c.getPlacementCode()) && !mAlreadyCheckName.contains(c.getMovieName())) {
				alreadyCheck.add(c.getPlacementCode());
                mAlreadyCheckName.add(c.getMovieName());
				mReady.add(c);

				// The banner is fetched only when its file is not stored yet; BSAVE marks that
				// fetch in progress.
				if(c.getBanner() != null && checkThumbnailAndBanner(c, ManageFile.DirectoryName.banners) == false) {
					new FetchThumbnailsAndBanners(mParentActivity.getApplicationContext(), c.getBanner(), FetchThumbnailsAndBanners.ImageType.BANNER, c);
					c.setStatus(Campaign.Status.BSAVE);
				}

                String[] movieStatus = hasMovie(c);
                // "0" or "-1" start a download; "0" also records the lower-quality file so
                // campaignUpdated can delete it once SDOWNLOAD arrives. With "-1" the status is
                // left as it was, BSAVE or the campaign's own.
                if (Integer.valueOf(movieStatus[0]) != 1) {
                    /* Launch service for downloading video */
                    Intent serviceIntent = new Intent(mParentActivity, MediaDownloadService.class);
                    // The extras pass the URL, target file name, MIME type, serialized campaign
                    // and user info, analytics code, game id and SDK version; the checksum key is
                    // added only when the campaign has one.
                    Bundle extra = new Bundle();
                    extra.putString("BRIDANO_URL", c.getVideoURL());
                    extra.putString("BRIDANO_FILENAME", c.getMovieName());
                    extra.putString("BRIDANO_MIME_TYPE", "video/mp4");
                    extra.putSerializable("BRIDANO_CAMPAIGN_OBJECT", c);
                    extra.putSerializable("BRIDANO_USER_INFO_OBJECT", getUserInfos());
                    // mSetting must be non-null here; online it is set by
                    // processFinish(RequestInit).
                    extra.putSerializable("BRIDANO_ANALYTICS_ERROR_CODE", mSetting.getAnalyticsErrorLogCode());
                    extra.putString("BRIDANO_GAME_ID", getGameId());
                    extra.putString("BRIDANO_SDK_VERSION", getSdkVersion());
                    if(c.getCheckSum() != null)
                        extra.putString("BRIDANO_CHECKSUM", c.getCheckSum());
                    serviceIntent.putExtras(extra);
                    mParentActivity.startService(serviceIntent);

                    if (Integer.valueOf(movieStatus[0]) == 0) {
                        c.setStatus(Campaign.Status.MBQSAVE);
                        c.setBadQualityMovieName(movieStatus[1]);
                    }
                }
                else
                {
                    // The movie is stored at sufficient quality, so the campaign becomes playable
                    // at once; this replaces a BSAVE set just above.
                    if(c.getBanner() != null)
                        c.setStatus(Campaign.Status.BADOWNLOAD);
                    else
                        c.setStatus(Campaign.Status.SDOWNLOAD);
                }

				// The client callback is notified once per queued campaign.
				if(getBridaNoCallBack() != null)
					getBridaNoCallBack().bridaNoCampaignsUpdate();
			}
		}
	}

    /* Returns "1" if the movie is stored with sufficient quality, "0" plus the stored
     * file name if a lower quality version is stored, "-1" if no version is stored */
    private String[] hasMovie(Campaign campaign) {

        // A stored file matches when both names agree after stripping a trailing "<digits>p.mp4".
        // Example: stored "ab-cd-480p.mp4", movie "ab-cd-720p.mp4", quality "720p": both give
        // "ab-cd-", the stored name reduces to "480p.mp4", which differs from "720p.mp4", and 480
        // < 720 gives {"0", "ab-cd-480p.mp4"}. A stored 1080p file would give {"1"}.
        File dir = mParentActivity.getFilesDir();
        File[] videoFound = dir.listFiles();
        String res[] = new String[2];

        for(File f : videoFound) {
            String file = f.getName();

            String compare = file.replaceAll("[0-9]{1,}p.mp4$", "");
            String compareWith = campaign.getMovieName().replaceAll("[0-9]{1,}p.mp4$", "");

            if(compare.compareTo(compareWith) == 0)
            {
                file = file.replaceAll("^\\w*-\\w*-", "");

                compare = file;
                compareWith = campaign.getVideoQuality() + ".mp4";

                if(compare.compareTo(compareWith) != 0)
                {
                    int idx = file.indexOf('p');
                    int qualityIdx = campaign.getVideoQuality().indexOf('p');
                    int storedHeight = Integer.valueOf(file.substring(0, idx));
                    // When the quality has no 'p', the stored name's index is reused as the
                    // length, e.g. quality "720" with stored "480p.mp4" takes substring(0, 3),
                    // which is "720".
                    int requestedHeight = Integer.valueOf(campaign.getVideoQuality().substring(0, qualityIdx >= 0 ? qualityIdx : idx));

                    if(storedHeight < requestedHeight) {
                        res[0] = "0";
                        res[1] = f.getName();
                    }
                    else
                    {
                        res[0] = "1";
                    }
                }
                else
                {
                    res[0] = "1";
                }

                // Returns on the first file whose name matches; res[1] stays null unless a
                // lower-quality file was found.
                return res;
            }
        }

        // No stored file matched this movie.
        res[0] = "-1";

        return res;
    }

	/**
	 * Unlike checkCampaigns, there is no one-per-placement limit: every campaign whose movie is
	 * not queued yet is queued. The banner is fetched only when the movie needs downloading,
	 * without checking for a stored banner file, and no callback is fired.
	 */
	private void downloadAllCampaigns() {
		Logger.log(mParameters.isVerboseTag(), LOG_TAG, "Downloading all the video of all the available campaigns. Proceding...", Logger.LOG_STATE.LOG_INFO);

		for(Campaign c : mCampaigns) {
			if(!mReady.contains(c) && !mAlreadyCheckName.contains(c.getMovieName())) {
                mAlreadyCheckName.add(c.getMovieName());
				mReady.add(c);

                String[] movieStatus = hasMovie(c);
                if (Integer.valueOf(movieStatus[0]) != 1) {
                    if(c.getBanner() != null) {
                        new FetchThumbnailsAndBanners(mParentActivity.getApplicationContext(), c.getBanner(), FetchThumbnailsAndBanners.ImageType.BANNER, c);
                        c.setStatus(Campaign.Status.BSAVE);
                    }

                    /* Launch service for downloading video */
                    Intent serviceIntent = new Intent(mParentActivity, MediaDownloadService.class);
                    Bundle extra = new Bundle();
                    extra.putString("BRIDANO_URL", c.getVideoURL());
                    extra.putString("BRIDANO_FILENAME", c.getMovieName());
                    extra.putString("BRIDANO_MIME_TYPE", "video/mp4");
                    extra.putSerializable("BRIDANO_CAMPAIGN_OBJECT", c);
                    extra.putSerializable("BRIDANO_USER_INFO_OBJECT", getUserInfos());
                    extra.putSerializable("BRIDANO_ANALYTICS_ERROR_CODE", mSetting.getAnalyticsErrorLogCode());
                    extra.putString("BRIDANO_GAME_ID", getGameId());
                    extra.putString("BRIDANO_SDK_VERSION", getSdkVersion());
                    if(c.getCheckSum() != null)
                        extra.putString("BRIDANO_CHECKSUM", c.getCheckSum());
                    serviceIntent.putExtras(extra);
                    mParentActivity.startService(serviceIntent);

                    if (Integer.valueOf(movieStatus[0]) == 0) {
                        c.setStatus(Campaign.Status.MBQSAVE);
                        c.setBadQualityMovieName(movieStatus[1]);
                    }

                }
                else
                {
                    if(c.getBanner() != null)
                        c.setStatus(Campaign.Status.BADOWNLOAD);
                    else
                        c.setStatus(Campaign.Status.SDOWNLOAD);
                }
			}
		}
	}

	/* When video VIEW is completed */
	public void videoViewIsCompleted(String videoViewResult) {

		// Stays ERROR when no client callback is set, because the mapping below runs only with a
		// callback.
		BridaNoBase.VCStatusCode statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_ERROR;
		
		/* Check if the video view is corrupted */
		if(videoViewResult.equals("ERROR")) {
			for (Campaign c : mCampaigns) {
				// Campaigns are keyed by advert code followed by video id, e.g. "A1" and "7" give
				// "A17", the same key campaignUpdated receives as uuid.
				if (mCurrentCampaign != null && (c.getAdvertCode() + c.getVideoId()).equals(mCurrentCampaign.getAdvertCode() + mCurrentCampaign.getVideoId())) {
					mCurrentCampaign.setStatus(Campaign.Status.EDOWNLOAD);
					c.setStatus(Campaign.Status.EDOWNLOAD);
					if(getBridaNoCallBack() != null)
						getBridaNoCallBack().bridaNoCampaignsUpdate();
				}
			}
		}

		/* Initialize callback object to send to client */
		if(mParameters.getBridaNoCallBack() != null) {
			// "OK" maps to SUCCESS, "CANCEL" to CANCEL and any other value to ERROR.
			if(videoViewResult.equals("OK"))

				statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_SUCCESS;
			else if(videoViewResult.equals("CANCEL"))
				statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL;
			else
				statusCode = BridaNoBase.VCStatusCode.VC_STATUS_CODE_ERROR;

			HashMap<BridaNoBase.VCData, String> callbackObject = new HashMap<BridaNoBase.VCData, String>();
			callbackObject.put(BridaNoBase.VCData.VC_DATA_STATUS_CODE, statusCode.toString());

			if(mCurrentCampaign != null)
				callbackObject.put(BridaNoBase.VCData.VC_DATA_REWARD, mCurrentCampaign.getRewardAmount());
			else
				callbackObject.put(BridaNoBase.VCData.VC_DATA_REWARD, "0");

			mParameters.getBridaNoCallBack().bridaNoViewDidDisappearWithViewInformation(callbackObject);
		}

		// Any result but cancel marks the user as engaged, which makes each later successful fetch
		// call downloadAllCampaigns. The raw result string goes into the complete request.
		if(mCurrentCampaign != null && mCurrentCampaign.getViewCode() != null) {
			if(statusCode != BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL)
				mUserEngage = true;

			new SendCompleteRequest(this, mSetting.getCompleteView(), mCurrentCampaign, videoViewResult, this, 0, 0); // Complete
		} else if (statusCode != BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL && getBridaNoCallBack() != null) {
			HashMap<BridaNoBase.VCData, String> callbackObject = new HashMap<BridaNoBase.VCData, String>();
			callbackObject.put(BridaNoBase.VCData.VC_DATA_STATUS_CODE, Campaign.State.ERROR.toString());
			if(mCurrentCampaign != null)
				callbackObject.put(BridaNoBase.VCData.VC_DATA_REWARD, mCurrentCampaign.getRewardAmount());
			else
				callbackObject.put(BridaNoBase.VCData.VC_DATA_REWARD, "0");
			getBridaNoCallBack().bridaNoDidValidateView(callbackObject);
		}

		if(getBridaNoCallBack() != null)
			getBridaNoCallBack().bridaNoCampaignsUpdate();
		// Cleared so that the next result is not attributed to this campaign.
		mCurrentCampaign = null;
	}

	/* When video VIEW is completed */
	@Override
	public void videoComplete() {
		/* Pull out available campaigns for the parent
		 * activity class gameID */
		if(mReady != null)
			mReady.clear();

		// The ready list was emptied just above, so it is rebuilt only from this fetch; MajThread
		// is then reset and resumed after the pause set in processFinish(Campaign).
		new FetchCampaignsTask(this, mSetting.getGetCampaingLink(), mSetting, this);

		/* Start the timer with the time base previously set by the server */
		MajThread.getInstance().resetGetCampaignTimer();
		MajThread.getInstance().play();
		
		mRunning = false;
	}

	@Override
	public void processFinish(RequestCampaigns output) {
		// A non-200 response deactivates the SDK and skips everything below; later fetch results
		// are then ignored until an init response turns the SDK active again.
		if(output.getCode() != 200)
			active = false;

		if (active) {
			// All three lists are cleared before the rebuild, and the callback fires so clients
			// see the emptied state.
			if(mReady != null)
				mReady.clear();

			if(mCampaigns != null)
				mCampaigns.clear();

            if(mAlreadyCheckName != null)
                mAlreadyCheckName.clear();

			if(getBridaNoCallBack() != null)
				getBridaNoCallBack().bridaNoCampaignsUpdate();

			// On code 200 the response is expected to carry data with entities.
			mCampaigns = new ArrayList<Campaign>(Arrays.asList(output.getData().getEntities()));

			/* Initialize campaigns list with successfully sent campaigns */
			if(!mCampaigns.isEmpty()) {
				Logger.log(mParameters.isVerboseTag(), LOG_TAG, "[SUCCESS] Receiving available campaigns for the game", Logger.LOG_STATE.LOG_INFO);

				// Campaigns missing a required field are removed, each one reported to analytics
				// by checkRequiredParams.
				Iterator<Campaign> iterator = mCampaigns.iterator();
				while(iterator.hasNext()) {
					Campaign c = iterator.next();
					if(checkRequiredParams(c))
						Logger.log(false, LOG_TAG, "[DEV] " + c.toString(), Logger.LOG_STATE.LOG_DEV);
					else
						iterator.remove();
				}

				if(!mCampaigns.isEmpty()) {
					active = true;
					checkCampaigns();

					// Set by videoViewIsCompleted after a non-cancel view that had a view code.
					if(mUserEngage)
						downloadAllCampaigns();
				}
			} else {
				Logger.log(mParameters.isVerboseTag(), LOG_TAG, "[FAIL] Fail to get available campaigns for this game. Defusing the BridaNo SDK. Proceding...", Logger.LOG_STATE.LOG_INFO);
				active = false;
			}

			if(getBridaNoCallBack() != null)
				getBridaNoCallBack().bridaNoCampaignsUpdate();
		}
	}

	@Override
	public void campaignUpdated(String uuid, String status)
	{
		// A campaign in MBQSAVE only accepts SDOWNLOAD, which deletes the lower-quality file
		// first; other statuses leave it in MBQSAVE. Otherwise Status.valueOf applies the string
		// and throws IllegalArgumentException for an unknown name. The callback fires for each
		// match, ignored updates included.
		if(mCampaigns != null && mCampaigns.size() > 0)
			for(Campaign c : mCampaigns)
			{
				if(uuid.equals(c.getAdvertCode() + c.getVideoId()))
				 {
					 if(c.getStatus() == Campaign.Status.MBQSAVE)
					 {

						 if(status.equals(Campaign.Status.SDOWNLOAD.toString()))
						 {
							 ManageFile.removeMovie(mParentActivity, c.getBadQualityMovieName());
							 c.setBadQualityMovieName(null);
							 c.setStatus(Campaign.Status.SDOWNLOAD);
						 }
					 } else
						 c.setStatus(Campaign.Status.valueOf(status));

					if(getBridaNoCallBack() != null)
						getBridaNoCallBack().bridaNoCampaignsUpdate();
				 }
			}
	}

	/**
	 * A campaign needs video URL, advert code, campaign code, placement code and video id; any
	 * null sends analytics error 3500 and rejects it.
	 */
	private boolean checkRequiredParams(Campaign campaign) {
		if(		campaign.getVideoURL() == null ||
		campaign.getAdvertCode() == null ||
		campaign.getCampaignCode() == null ||
		campaign.getPlacementCode() == null ||
		campaign.getVideoId() == null)
		{
			new Analytics().sendAnalytics(getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error, getInstance().getSetting().getAnalyticsErrorLogCode(), "3500 : Missing parameter in campaign", BridaNoManagerBase.class.getSimpleName() + SEPARATOR + campaign.toString(), mUserInfos.getAppName());
			return false;
		}

		return true;
	}

	/**
	 * mSetting is replaced before the advertising id lookup, and the id callback writes the id, or
	 * ANDROID_ID when no ad info comes back, into whatever mSetting holds when it runs.
	 */
	@Override
	public void processFinish(RequestInit output) {
		/* Initialize SDK params with sent parameters */
		mSetting = output.getSettingsApp();

		new AdvertisingId(mParentActivity, null, null, new AdvertisingIdInterface() {
			@Override
			public void updateAdvertisingId(AdvertisingIdClient.Info adInfo) {
				if (adInfo != null) {
					mSetting.setTmpAdvertisingId(adInfo.getId());
				} else {
					mSetting.setTmpAdvertisingId(Settings.Secure.getString(mParentActivity.getContentResolver(),
							Settings.Secure.ANDROID_ID));
				}
			}
		});


		Logger.log(mParameters.isVerboseTag(), LOG_TAG, "[SUCCESS] Receiving init order for the BridaNo SDK", Logger.LOG_STATE.LOG_INFO);

		// Each active init response reruns videos, dictionary, timers and a fresh fetch; the block
		// under !initialize (version check, starting MajThread, launch analytics, Play Services
		// check) runs only on the first one.
		if(mSetting != null && mSetting.isActive()) {

			mSetting.deleteVideos();
			mSetting.updateDictionnary();

			Logger.log(mParameters.isVerboseTag(), LOG_TAG, "[SUCCESS] Good initialisation", Logger.LOG_STATE.LOG_INFO);

			active = true;

			Logger.log(false, LOG_TAG, "[DEV] " + mSetting.toString(), Logger.LOG_STATE.LOG_DEV);

			/* Set parameters for the refresh campaigns timer
			 * and also for the init timer 
			 */
			MajThread.getInstance().setGetCampaignTimerBase(mSetting.getGetCampaignDelay());
			MajThread.getInstance().setInitTimerBase(mSetting.getInitTTL());

			/* Sent setting object to MajThread */
			MajThread.getInstance().setSetting(mSetting);

			/* Sent reference to BridaNo Manager */
			MajThread.getInstance().setBridaNoManager(this);

			/* Pull out available campaigns for the parent
			 * activity class gameID */
			if(mReady != null)
				mReady.clear();
			new FetchCampaignsTask(this, mSetting.getGetCampaingLink(), mSetting, this);

			/* Start the timer with the time base previously set by the server */
			MajThread.getInstance().resetGetCampaignTimer();

            if (!initialize) {
                mSetting.checkAndroidLatestVersionSDK();

				/* Start the MajThread */
                MajThread.getInstance().play();

                /* Verify if the user has already launched the app */
				if(!SDKUser.getInstance(mParentActivity.getApplicationContext()).isAlreadyLaunched()) {
					// First launch is recorded with the SDK version, followed by analytics event
					// 9500.
					SDKUser.getInstance(mParentActivity.getApplicationContext()).firstLaunch(getSdkVersion());

					new Analytics().sendAnalytics(getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Info, getSetting().getAnalyticsInfoLogCode(), "9500 : First launch", BridaNoManagerBase.class.getSimpleName() + SEPARATOR + getGameId() + SEPARATOR + getSdkVersion(), getUserInfos().getAppName());
				}

				// Analytics event 9501 is sent only when setSdkVersion returns true.
				if (SDKUser.getInstance(mParentActivity.getApplicationContext()).setSdkVersion(getSdkVersion()))
					new Analytics().sendAnalytics(getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Info, getSetting().getAnalyticsInfoLogCode(), "9501 : Update launch", SDKUser.class.getSimpleName() + SEPARATOR + getGameId() + SEPARATOR + getSdkVersion(), getUserInfos().getAppName());

				// Reports missing Play Services with device model and API level.
				if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(mParentActivity) != ConnectionResult.SUCCESS)
					new Analytics().sendAnalytics(getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error, getInstance().getSetting().getAnalyticsErrorLogCode(), "1506 : Google Play Services are missing", BridaNoManagerBase.class.getSimpleName() + SEPARATOR + getGameId() + SEPARATOR + Build.MODEL + SEPARATOR + Build.VERSION.SDK_INT, mUserInfos.getAppName());

				initialize = true;
			}
		} else {
			Logger.log(mParameters.isVerboseTag(), LOG_TAG, "[FAIL] Bad init order. Defusing the BridaNo SDK. Proceding...", Logger.LOG_STATE.LOG_INFO);
			// A null or inactive setting deactivates the SDK; initialize is left unchanged, so the
			// one-time steps can still run on a later active response.
			active = false;
		}
	}

	@Override
	public void processFinish(Campaign updatedCampaign) {
		/* Keep the MajThread paused while the ad plays */
		setMajFlag(false);
		// Stored for videoViewIsCompleted, which reads its view code and reward and clears it
		// afterwards.
		mCurrentCampaign = updatedCampaign;
	}

	/* Resume / Pause the MajThread */
	public void setMajFlag(boolean status) {
		// Drives the MajThread singleton: true resumes it, false pauses it.
		if(status)
			MajThread.getInstance().play();
		else {
			MajThread.getInstance().pause();
		}
	}

	/*****************************
	 *** GETTER / SETTER BLOCK ***
	 *****************************/

	public BridaNoCallBack getBridaNoCallBack() {
		// The callback lives in Parameters, so this getter and setter share it with every other
		// reader of mParameters.
		return mParameters.getBridaNoCallBack();
	}

	public void setBridaNoCallBack(BridaNoCallBack callBack) {
		this.mParameters.setBridaNoCallBack(callBack);
	}

	public String getGameId() {
		return mParameters.getGameId();
	}

	public Locale getLocale() {
		return mParentActivity.getResources().getConfiguration().locale;
	}

	public String getSdkVersion() {
		return mParameters.getSdkVersion();
	}

	public String getConnectivity() {
		ConnectivityManager cm = (ConnectivityManager) mParentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network there is no connectivity mode to report.
		String connectivityMode = cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().getTypeName() : null;

		// A WIFI type name is returned as is; any other active type is replaced by a name looked
		// up from the telephony network type.
		if(connectivityMode != null && connectivityMode.compareTo("WIFI") != 0) {
			TelephonyManager mTelephonyManager = 
					(TelephonyManager) mParentActivity.getSystemService(Context.TELEPHONY_SERVICE);

			// The network type indexes NETWORK_TYPE; a type past its end is reported as UNKNOWN.
			if(mTelephonyManager.getNetworkType() < Constants.NETWORK_TYPE.length)
				connectivityMode = Constants.NETWORK_TYPE[mTelephonyManager.getNetworkType()];
			else
				connectivityMode = Constants.NETWORK_TYPE[0];
		}

		// Null when there is no active network.
		return connectivityMode;
	}

	public Activity getActivity() {
		return mParentActivity;
	}

	public boolean isVerboseTagActive() {
		return mParameters.isVerboseTag();
	}

	public void setVerboseTag(boolean status) {
		mParameters.setVerboseTag(status);
	}

	public UserInfos getUserInfos() {
		return mUserInfos;
	}

	/**
	 * Only keys present in the map are copied, so absent keys keep their previous values; the map
	 * itself must be non-null.
	 */
	public void setUserInfos(Map<BridaNoBase.VCUserInfos, String> userInfos) {

		if(userInfos.containsKey(BridaNoBase.VCUserInfos.VC_USER_APP_ID))
			mUserInfos.setUserAppId(userInfos.get(BridaNoBase.VCUserInfos.VC_USER_APP_ID));

		if(userInfos.containsKey(BridaNoBase.VCUserInfos.VC_USER_BIRTH_YEAR))
			mUserInfos.setBirthYear(userInfos.get(BridaNoBase.VCUserInfos.VC_USER_BIRTH_YEAR));

		if(userInfos.containsKey(BridaNoBase.VCUserInfos.VC_USER_GENDER))
			mUserInfos.setGender(userInfos.get(BridaNoBase.VCUserInfos.VC_USER_GENDER));
	}

    /**
     * The receiver and filter are built once and registered on every call, so each onStart is
     * expected to pair with an onStop.
     */
    public void onStart() {

        if(mMediaDownloadReceiver == null)
        {
            mMediaDownloadReceiver = new MediaDownloadReceiver(this);
            mIntentFilter = new IntentFilter(MediaDownloadService.BROADCAST_MEDIA_DOWNLOAD);
        }

        LocalBroadcastManager.getInstance(mParentActivity).registerReceiver(mMediaDownloadReceiver, mIntentFilter);
    }

    public void onStop() {
        // Also clears the pending NetworkQueue for this activity.
        LocalBroadcastManager.getInstance(mParentActivity).unregisterReceiver(mMediaDownloadReceiver);
        NetworkQueue.getInstance(mParentActivity).clearQueue(mParentActivity);
    }

	/**
	 * Null until init runs in online mode; local mode never sets it.
	 */
	public SettingsApp getSetting() {
		return mSetting;
	}
}
