/*
 * Relays SDK callbacks to Unity and passes user details from Unity to the SDK. The two view-result
 * callbacks turn the SDK's string map into JSON with an integer statusCode and reward. The two
 * other callbacks send a fixed string. UpdateUserInfos maps gender names and hands a user info map
 * to the SDK singleton. GetInstance and InitializeInstance both create the shared instance lazily
 * and neither is synchronized.
 */
package com.bridano.unitybridge;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.bridano.sdkandroid.core.BridaNoBase;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;
import com.bridano.sdkandroid.unity.BridaNo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards SDK callbacks to Unity through UnitySendMessage. Messages go to the GameObject
 * "BridaNo", and payloads are strings.
 */
public class VCUnityBridge implements BridaNoCallBack {
	
	
	public static VCUnityBridge INSTANCE = null;
	
	public static VCUnityBridge GetInstance()
	{
		if(INSTANCE == null)
		{
			INSTANCE = new VCUnityBridge();
		}
		return INSTANCE;		
	}
	
	/**
	 * Creates the instance the same way GetInstance does, but returns nothing and logs that the
	 * bridge is ready.
	 */
	public static void InitializeInstance() 
	{
		if(INSTANCE == null)
		{
			INSTANCE = new VCUnityBridge();
		}
		Log.i("BridaNo", "Bridge instance is ready");
	}	
	
	// Callbacks
	@Override
	public void bridaNoCampaignsUpdate() {
		Log.i("BridaNo", "OnCampaignsUpdate Triggered");
		// This event carries no data, but UnitySendMessage still needs a string argument, so a
		// fixed string is sent.
		UnityPlayer.UnitySendMessage("BridaNo", "TriggerOnCampaignsUpdate", "emptyForNow");
	}


	@Override
	public void bridaNoDidValidateView(
			HashMap<com.bridano.sdkandroid.core.BridaNoBase.VCData, String> data) {

		Log.i("BridaNo", "DidValidateView Triggered");
		// Create JSON object
		JSONObject jsonObject = new JSONObject();
		// A numeric status string is passed through as is, so "7" gives 7; named codes map SUCCESS
		// to 1, and ERROR or any other text to 2.
		int status = 0;
		String statusCodeStr = data.get(BridaNoBase.VCData.VC_DATA_STATUS_CODE);
		try{
			status = Integer.parseInt(statusCodeStr);
		}
		catch(NumberFormatException ex)
		{ 
			// A null status string reaches here too, because parseInt(null) throws
			// NumberFormatException; it maps to 2.
			if("VC_STATUS_CODE_SUCCESS".equals(statusCodeStr)) status = 1;
			else if("VC_STATUS_CODE_ERROR".equals(statusCodeStr)) status = 2;
			else status = 2;
		}
		
		int reward = 0;
		String rewardStr = data.get(BridaNoBase.VCData.VC_DATA_REWARD); 
		try {
			// A missing or non-numeric reward leaves 0, so "50" gives 50 and "abc" gives 0.
			reward = Integer.parseInt(rewardStr);
		}
		catch (NumberFormatException e) {
		}
		
		try {
			// On a new JSONObject, accumulate just sets each key, which gives a payload such as
			// {"statusCode":1,"reward":50}.
			jsonObject.accumulate("statusCode", status);
			jsonObject.accumulate("reward", reward);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		UnityPlayer.UnitySendMessage("BridaNo", "TriggerOnDidValidateView", jsonObject.toString());

	}

	@Override
	public void bridaNoViewDidDisappearWithViewInformation(
			HashMap<com.bridano.sdkandroid.core.BridaNoBase.VCData, String> data) {
		
		Log.i("BridaNo", "ViewDidDisapperWithViewInformation Triggered");
		// Create JSON object
		JSONObject jsonObject = new JSONObject();
		
		// For example, "VC_STATUS_CODE_CANCEL" gives 3 here, while the validate callback would map
		// it to 2.
		int status = 0;
		String statusCodeStr = data.get(BridaNoBase.VCData.VC_DATA_STATUS_CODE);
		try{
			status = Integer.parseInt(statusCodeStr);
		}
		catch(NumberFormatException ex)
		{ 
			// Same mapping as bridaNoDidValidateView, plus CANCEL mapped to 3.
			if("VC_STATUS_CODE_SUCCESS".equals(statusCodeStr)) status = 1;
			else if("VC_STATUS_CODE_ERROR".equals(statusCodeStr)) status = 2;
			else if("VC_STATUS_CODE_CANCEL".equals(statusCodeStr)) status = 3;
			else status = 2;
		}
		
		int reward = 0;
		String rewardStr = data.get(BridaNoBase.VCData.VC_DATA_REWARD); 
		try {
			reward = Integer.parseInt(rewardStr);
		}
		catch (NumberFormatException e) {
		}
		
		try {
			jsonObject.accumulate("statusCode", status);
			jsonObject.accumulate("reward", reward);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		UnityPlayer.UnitySendMessage("BridaNo", "TriggerOnViewDidDisappear", jsonObject.toString());
		
	}

	@Override
	public void bridaNoViewWillAppear() {
		Log.i("BridaNo", "ViewWillAppear Triggered");
		UnityPlayer.UnitySendMessage("BridaNo", "TriggerOnViewWillAppear", "emptyForNow");
	}
	
	// gender: MALE and FEMALE are mapped to the SDK values, anything else is passed through
	public static void UpdateUserInfos(String userGameId, String birthyear, String gender)
	{
		// "MALE" becomes "VC_USER_GENDER_MALE", and "male" or "OTHER" is sent unchanged because
		// the comparison is case-sensitive.
		String theGender = gender;
		// A null gender is passed through, and the SDK takes it as unknown.
		if("MALE".equals(gender)) theGender = "VC_USER_GENDER_MALE";
		else if("FEMALE".equals(gender)) theGender = "VC_USER_GENDER_FEMALE";
		 Map<BridaNoBase.VCUserInfos, String> userInfos = new HashMap<BridaNoBase.VCUserInfos, String>();
	       
		 	// All three keys are put even when their values are null.
		 	userInfos.put(BridaNoBase.VCUserInfos.VC_USER_APP_ID, userGameId);
	        userInfos.put(BridaNoBase.VCUserInfos.VC_USER_BIRTH_YEAR, birthyear);
	        userInfos.put(BridaNoBase.VCUserInfos.VC_USER_GENDER, theGender);
       
	        BridaNo.getInstance().setUserInfos(userInfos);
	}


}
