/*
 * Lazily creates one process-wide SDK entry point that checks arguments and then forwards each
 * call to a BridaNoManager built in init(). Calls made before init() either log an error and
 * return a neutral result, or, for the callback and the verbose flag, store the value in the
 * Parameters singleton. init() passes that same Parameters instance to the new manager, so values
 * stored earlier reach it. Each init() call replaces the previous manager with a fresh one.
 */
package com.bridano.sdkandroid.unity;

import android.app.Activity;

import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.Parameters;
import com.bridano.sdkandroid.core.BridaNoBase;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

public class BridaNo extends BridaNoBase
{
	private static BridaNo  instance = null;
	private	BridaNoManager	mBridaNoManager;

	/**
	 * The method is synchronized so that two threads calling it for the first time cannot each
	 * create an instance; every later call returns the same object.
	 */
	public static synchronized BridaNo getInstance()
	{
		if (null == instance)
		{
			instance = new BridaNo();
		}

		return (instance);
	}

	@Override
	public void init(Activity parentActivity, String gameId)
	{
		// Check parent activity
		if (parentActivity == null)
			throw new IllegalArgumentException("[BRIDANO SDK] You must pass a valid activity to init() function");

		// Check game Id
		if (gameId == null || gameId.isEmpty())
			throw new IllegalArgumentException("[BRIDANO SDK] You must pass a valid gameId to init() function");

		// The id is stored before the manager is built because the manager receives this same
		// Parameters object.
		Parameters.getInstance().setGameId(gameId);
		mBridaNoManager = new BridaNoManager(parentActivity, Parameters.getInstance());
		mBridaNoManager.init();
	}

	@Override
	public void init(Activity parentActivity, String gameId, BridaNoCallBack bridaNoCallBack)
	{
		// Unlike the two-argument init(), this overload stores the game id before any check and
		// throws only for a null callback.
		Parameters.getInstance().setGameId(gameId);

		// Check bridano callback
		if (bridaNoCallBack == null)
			throw new IllegalArgumentException("[BRIDANO SDK] You must pass a valid bridano callback to init() function");

		mBridaNoManager = new BridaNoManager(parentActivity, Parameters.getInstance());
		// The callback is set on the manager before its init() runs, so it is already in place for
		// anything that init() triggers.
		mBridaNoManager.setBridaNoCallBack(bridaNoCallBack);
		mBridaNoManager.init();
	}

	@Override
	public void setBridaNoCallBack(BridaNoCallBack bridaNoCallBack)
	{
		// Check bridano callback
		if (bridaNoCallBack == null)
		{
			Logger.errorLog("Bad bridano CallBack in setBridaNoCallBack(), bridano CallBack = null");
			return ;
		}

		// Without a manager, the callback is kept in Parameters, where a manager created later by
		// init() reads it through getBridaNoCallBack().
		if (mBridaNoManager != null)
			mBridaNoManager.setBridaNoCallBack(bridaNoCallBack);
		else
			Parameters.getInstance().setBridaNoCallBack(bridaNoCallBack);
	}

	@Override
	public boolean videoIsAvailableForPlacement(String placementCode)
	{
		// Check placement code
		if (placementCode == null || placementCode.isEmpty())
		{
			Logger.errorLog("Bad placement code in playAdForPlacement(), placement code = " + placementCode);
			return (false);
		}

		// Before init there is no manager, so no video is available.
		if (mBridaNoManager == null)
		{
			Logger.errorLog("Bad call to videoIsAvailableForPlacement(), please call init() before");
			return (false);
		}

		return (mBridaNoManager.videoIsAvailableForPlacement(placementCode));
	}

	@Override
	public void playAdForPlacement(Activity parentActivity, String placementCode, int animation)
	{
		// Check parent activity
		if (parentActivity == null)
		{
			Logger.errorLog("Bad activity in playAdForPlacement(), activity = null");
			return ;
		}

		// Check placement code
		if (placementCode == null || placementCode.isEmpty())
		{
			Logger.errorLog("Bad placement code in playAdForPlacement(), placement code = " + placementCode);
			return ;
		}

		// Requires init() first; before it only an error is logged.
		if (mBridaNoManager != null)
			mBridaNoManager.playAdForPlacement(parentActivity, placementCode, animation);
		else
			Logger.errorLog("Bad call to playAdForPlacement(), please call init() before");
	}

	/**
	 * Before init() there is no manager to forward to, so this only logs an error.
	 */
	public void onStop()
	{
		if (mBridaNoManager != null)
			mBridaNoManager.onStop();
		else
			Logger.errorLog("Bad call to onStop(), the BridaNo SDK has not been initialized");
	}

	public void onStart()
	{
		if (mBridaNoManager != null)
			mBridaNoManager.onStart();
		else
			Logger.errorLog("Bad call to onStart(), please call init() before");
	}

	@Override
	public void setVerboseTag(boolean verboseTag)
	{
		// This follows the same pattern as setBridaNoCallBack: the flag goes to Parameters when no
		// manager exists yet.
		if (mBridaNoManager != null)
			mBridaNoManager.setVerboseTag(verboseTag);
		else
			Parameters.getInstance().setVerboseTag(verboseTag);
	}
}
