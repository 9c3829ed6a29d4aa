/*
 * Starts ad playback for a placement by choosing an online or an offline path from state inherited
 * from BridaNoManagerBase. Either path launches MovieActivity with the chosen campaign and
 * settings serialized into the intent bundle. The online path also marks the manager as running,
 * queues a thumbnail download when none is stored, sends a view analytics event and a start
 * request, and pauses the shared MajThread. displayWebView is a static helper that opens a URL
 * either in WebViewActivity or through the system.
 */
package com.bridano.sdkandroid.unity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.FetchThumbnailsAndBanners;
import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.MajThread;
import com.bridano.sdkandroid.core.ManageFile;
import com.bridano.sdkandroid.core.Parameters;
import com.bridano.sdkandroid.core.SendStartRequest;
import com.bridano.sdkandroid.core.SettingsApp;
import com.bridano.sdkandroid.core.BridaNoManagerBase;

public class BridaNoManager extends BridaNoManagerBase
{
	public BridaNoManager(Activity parentActivity, Parameters parameters)
	{
		super(parentActivity, parameters);
	}

	/**
	 * When the web view is enabled, the bundle carries the page data and the activity is started
	 * from the fragment. When it is disabled, only url is used: an ACTION_VIEW intent is started
	 * from the activity and the system picks a handler.
	 */
	public static void displayWebView(final Activity activity, BaseFragment fragment, boolean webviewDisabled, String url, Bundle bundle)
	{
		if (!webviewDisabled)
		{
			Intent i = new Intent(activity, WebViewActivity.class);
			i.putExtras(bundle);
			fragment.startActivity(i);
		}
		else
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			activity.startActivity(i);
		}
	}

	@Override
	public void init()
	{
		// The base setup runs first and onStart() follows, so a new manager starts without the
		// host having to forward onStart.
		super.init();
		onStart();
	}

	private void	playAdForPlacementOffline(Activity parentActivity, String placementCode)
	{
		// Offline playback sends no analytics, no start request and no thumbnail fetch. It only
		// records the campaign and launches the player.
		Campaign campaign = getVideoAvailableForPlacementOffline(placementCode);

		Logger.log(mParameters.isVerboseTag(), "com.bridano.sdkandroid", "Playing a video for the placement " + placementCode, Logger.LOG_STATE.LOG_INFO);
		if (parentActivity != null)
		{
			if (mParameters.getBridaNoCallBack() != null)
			{
				mParameters.getBridaNoCallBack().bridaNoViewWillAppear();
			}

			mCurrentCampaign = campaign;

			Intent i = new Intent(parentActivity, MovieActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("campaign", campaign);
			// This path sends a new SettingsApp, whereas the online path sends the manager's
			// mSetting.
			bundle.putSerializable("settings", new SettingsApp());
			i.putExtras(bundle);
			parentActivity.startActivity(i);
		}
		else
		{
			Logger.log(mParameters.isVerboseTag(), "com.bridano.sdkandroid", "You must pass a valid parentActivity !", Logger.LOG_STATE.LOG_ERROR);
		}
	}

	private void	playAdForPlacementOnline(Activity parentActivity, String placementCode, int animation)
	{
		setMajFlag(false);

		Campaign campaign = getVideoAvailableForPlacement(placementCode);
		if (campaign != null)
		{
			Logger.log(mParameters.isVerboseTag(), "com.bridano.sdkandroid", "Playing a video for the placement " + placementCode, Logger.LOG_STATE.LOG_INFO);
			if (parentActivity != null)
			{
				// While mRunning is true, playAdForPlacement sends further calls to the offline
				// path.
				mRunning = true;
				if (mParameters.getBridaNoCallBack() != null)
				{
					mParameters.getBridaNoCallBack().bridaNoViewWillAppear();
				}

				mCurrentCampaign = campaign;

				// A thumbnail download starts only when the campaign has a thumbnail link and
				// checkThumbnailAndBanner finds none in the thumbnails directory; the campaign
				// status then becomes TSAVE.
				if (campaign.getThumbnailLink() != null && !checkThumbnailAndBanner(mCurrentCampaign, ManageFile.DirectoryName.thumbnails))
				{
					new FetchThumbnailsAndBanners(
							mParentActivity.getApplicationContext(),
							campaign.getThumbnailLink(),
							FetchThumbnailsAndBanners.ImageType.THUMBNAIL,
							campaign);
					campaign.setStatus(Campaign.Status.TSAVE);
				}

				new Analytics().sendAnalytics(getActivity(),
						Analytics.EventType.VIEW,
						null,
						getSetting().getAnalyticsViewLogCode(),
						null,
						null,
						mUserInfos.getAppName());

				new SendStartRequest(this, mSetting.getStartView(), campaign, this, 0, 0);

				Intent i = new Intent(parentActivity, MovieActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("campaign", campaign);
				bundle.putSerializable("settings", mSetting);
				// -1 means no animation was given, so the key is left out. MovieActivity then
				// reads its default of -1 and falls back to the fade animation.
				if (animation != -1)
				{
					bundle.putInt("animation", animation);
				}
				i.putExtras(bundle);
				parentActivity.startActivity(i);
				// The shared MajThread is paused only after the player activity has been launched.
				MajThread.getInstance().pause();
			}
			else
			{
				Logger.log(mParameters.isVerboseTag(), "com.bridano.sdkandroid", "You must pass a valid parentActivity !", Logger.LOG_STATE.LOG_ERROR);
			}
		}
		else
		{
			Logger.log(mParameters.isVerboseTag(), "com.bridano.sdkandroid", "None video is ready to play for the placement code given : " + placementCode + " !", Logger.LOG_STATE.LOG_ERROR);
			// The error event carries code 1501 and a label built from the class name, the game id
			// and the placement code.
			new Analytics().sendAnalytics(getActivity(),
					Analytics.EventType.ERROR,
					Analytics.EventCategory.Error,
					getSetting().getAnalyticsErrorLogCode(),
					"1501 : Video not available",
					BridaNoManager.class.getSimpleName() + " - " + getGameId() + " - " + placementCode,
					mUserInfos.getAppName()
			);
		}
	}

	@Override
	public void		playAdForPlacement(Activity parentActivity, String placementCode, int animation)
	{
		// Example routing: with active true, mLocal false and mRunning false, the online path
		// runs. With active true and mRunning true, the offline path runs. With active false, only
		// an info line is logged.
		if (active && !mLocal && !mRunning)
			playAdForPlacementOnline(parentActivity, placementCode, animation);
		else if (active)
			playAdForPlacementOffline(parentActivity, placementCode);
		else
			Logger.log(mParameters.isVerboseTag(), "com.bridano.sdkandroid", "[STATE] The Android BridaNo SDK is NOT ACTIVE", Logger.LOG_STATE.LOG_INFO);
	}
}
