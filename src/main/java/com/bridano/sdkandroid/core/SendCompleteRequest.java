/*
 * Reports the end of an ad view to the server and turns the reply into a validation callback for
 * the game. The constructor does all the work: it checks connectivity, waits for AdvertisingId to
 * return an ID, builds a JSON body under an "entity" key, and queues a Volley POST with a
 * BridaNoRetryPolicy that carries the same inputs. A reply always finishes the view through the
 * delegate and, unless the state is CANCEL, reports a status code and reward to the game's
 * callback. The error handler does the same only when no retry is left. Each failure also sends an
 * analytics event.
 */
package com.bridano.sdkandroid.core;

import android.provider.Settings;

import com.android.volley.AuthFailureError;
import com.android.volley.RedirectError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.bridano.sdkandroid.core.BridaNoBase.VCData;
import com.bridano.sdkandroid.core.BridaNoBase.VCStatusCode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own, and creating an instance starts the request. A non-null delegate must
 * be an AsyncResponseComplete, since both handlers cast it.
 */
class SendCompleteRequest {
    private static final String SEPARATOR = " - ";
    private static final String LOG_TAG = SendCompleteRequest.class.getSimpleName();

    /**
     * retryCount decides in the error handler whether this is the last attempt (2 or more).
     * currentTimeoutMs is sent as eventDelta, and both values are passed on to the retry policy.
     */
    public SendCompleteRequest(final BridaNoManagerBase bridaNoManager, String url, final Campaign campaign, final String state, final AsyncResponse delegate, final int retryCount, final int currentTimeoutMs) {
        // With no connection nothing is sent, and neither the delegate nor the game callback is
        // called for this view.
        if (Utils.isConnected(bridaNoManager.getActivity().getApplicationContext())) {

            // The body is built inside this callback, so the request goes out only after
            // AdvertisingId answers. A null adInfo falls back to the device's ANDROID_ID as the
            // uuid.
            new AdvertisingId(bridaNoManager.getActivity(), null, null, new AdvertisingIdInterface() {
                @Override
                public void updateAdvertisingId(AdvertisingIdClient.Info adInfo) {

                    JSONObject bodyRoot = new JSONObject();
                    JSONObject body = new JSONObject();

                    try {

                        body.put("gameCode", bridaNoManager.getGameId());
                        if (adInfo != null)
                            body.put("uuid", adInfo.getId());
                        else
                            body.put("uuid", Settings.Secure.getString(bridaNoManager.getActivity().getContentResolver(),
                                    Settings.Secure.ANDROID_ID));

                        body.put("campaignCode", campaign.getCampaignCode());

                        body.put("placementCode", campaign.getPlacementCode());

                        Date d = new Date();
                        // Formats the current time in the device's default time zone with an
                        // offset suffix, whereas the start request formats in UTC with a literal
                        // Z.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
                        body.put("eventDate", sdf.format(d.getTime()));


                        // Sent as seconds in a double: a currentTimeoutMs of 6000 gives 6.0, and 0
                        // gives 0.
                        body.put("eventDelta", currentTimeoutMs == 0 ? 0f : currentTimeoutMs / 1000d);

                        body.put("status", state);

                        // viewCode and networkCode are the values that the start request's reply
                        // stored on this campaign object.
                        body.put("viewCode", campaign.getViewCode());

                        body.put("networkCode", campaign.getNetworkCode());

                        body.put("gender", bridaNoManager.getUserInfos().getGender().toString());

                        body.put("birthYear", bridaNoManager.getUserInfos().getBirthYear());

                        body.put("userAppId", bridaNoManager.getUserInfos().getUserAppId());

                        body.put("os", "android");

                        bodyRoot.put("entity", body);

                    } catch (JSONException e) {
                        // A failed put is only logged. The request is still sent with whatever
                        // bodyRoot holds by then, which may be no entity at all.
                        Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                    }


                    JsonObjectRequest request = new JsonObjectRequest(url, bodyRoot, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            VCStatusCode vcStatusCode;
                            String rewardAmount = null;
                            try {
                                // Only a body code of 201 counts as accepted. A missing code
                                // throws JSONException and is reported as a parse error instead.
                                if (response.getInt("code") != 201) {
                                    throw new BadStatusCodeException("Bad status code : " + response.getInt("code"));
                                }
                                JSONObject entity = response.getJSONObject("data").getJSONObject("entity");

                                // Any status other than COMPLETE ends up as the error code, so
                                // both lower branches give the same result.
                                if(entity.getString("status").equals("COMPLETE")) {
                                    vcStatusCode = VCStatusCode.VC_STATUS_CODE_SUCCESS;
                                } else if (body.getString("status").equals("ERROR")) {
                                    vcStatusCode = VCStatusCode.VC_STATUS_CODE_ERROR;
                                } else {
                                    vcStatusCode = VCStatusCode.VC_STATUS_CODE_ERROR;
                                }

                                // Read last, so if any earlier step throws, rewardAmount stays
                                // null and the callback gets a null reward beside the error code.
                                rewardAmount = entity.getString("rewardAmount");

                            } catch (JSONException e) {
                                vcStatusCode = VCStatusCode.VC_STATUS_CODE_ERROR;
                                new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                                        BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "1500 : Parse Error",
                                        SendCompleteRequest.class.getSimpleName() + SEPARATOR + response.toString(), BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                                Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                            } catch (BadStatusCodeException e) {
                                vcStatusCode = VCStatusCode.VC_STATUS_CODE_ERROR;
                                new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                                        BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "2500 : WS error",
                                        SendCompleteRequest.class.getSimpleName() + SEPARATOR + url + SEPARATOR + response, BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                                Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                            }

                            // Runs on every reply, good or bad, once the status code has been
                            // settled.
                            if(delegate != null) {
                                ((AsyncResponseComplete) delegate).videoComplete();
                            }

                            // A cancelled view still finishes through the delegate but is never
                            // reported to the game.
                            if(!state.equals("CANCEL") && bridaNoManager.getBridaNoCallBack() != null) {
                                HashMap<VCData, String> dictionnary = new HashMap<VCData, String>();
                                dictionnary.put(VCData.VC_DATA_STATUS_CODE, vcStatusCode.toString());
                                dictionnary.put(VCData.VC_DATA_REWARD, rewardAmount);
                                bridaNoManager.getBridaNoCallBack().bridaNoDidValidateView(dictionnary);
                            }

                            Logger.log(false, LOG_TAG, "Complete view request successly sent !", Logger.LOG_STATE.LOG_DEV);
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Volley hands timeouts, auth failures and redirects to the retry
                            // policy, which sends a fresh request while retries are left. Any other
                            // error, or the last retry, ends the view as an error reply does.
                            if(retryCount >= 2 || !(error instanceof TimeoutError || error instanceof AuthFailureError || error instanceof RedirectError)) {
                                // Same ending as a failed reply, except that the map carries no
                                // reward entry.
                                if(delegate != null) {
                                    ((AsyncResponseComplete) delegate).videoComplete();
                                }
                                if(!state.equals("CANCEL") && bridaNoManager.getBridaNoCallBack() != null) {
                                    HashMap<VCData, String> dictionnary = new HashMap<VCData, String>();
                                    dictionnary.put(VCData.VC_DATA_STATUS_CODE, VCStatusCode.VC_STATUS_CODE_ERROR.toString());
                                    bridaNoManager.getBridaNoCallBack().bridaNoDidValidateView(dictionnary);
                                }
                            }

                            // Reporting runs on every error, including ones that will be retried.
                            // A timeout or server error whose body parses as JSON is sent as 2501
                            // and returns. A missing response or an unparsable body throws, is
                            // logged, and falls through to the 2503 report below.
                            if(error instanceof TimeoutError || error instanceof ServerError) {
                                try {
                                    String responseBody = new String(error.networkResponse.data, "UTF8");
                                    JSONObject data = new JSONObject(responseBody);
                                    new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                                            BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "2501 : Connection failed",
                                            SendCompleteRequest.class.getSimpleName() + SEPARATOR + url + SEPARATOR + data + SEPARATOR + error.getCause(), BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                                    return;
                                } catch (Exception e) {
                                    Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                                }
                            }

                            new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                                    BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "2503 : Start/CompleteView aborted",
                                    SendCompleteRequest.class.getSimpleName() + SEPARATOR + campaign.getAdvertCode() + SEPARATOR + campaign.getCampaignCode() + SEPARATOR + campaign.getPlacementCode() + SEPARATOR + error.getCause(), BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                            Logger.log(false, LOG_TAG, "Impossible to send the complete view request !", Logger.LOG_STATE.LOG_DEV);
                        }
                    });

                    // Uses a 3000 ms timeout, 2 retries and a 2.0 backoff, together with every
                    // input of this constructor and the state, so the policy can send the same
                    // view again.
                    request.setRetryPolicy(new BridaNoRetryPolicy(
                            3000,
                            2,
                            2.0F,
                            bridaNoManager,
                            url,
                            campaign,
                            delegate,
                            retryCount,
                            currentTimeoutMs,
                            state));

                    NetworkQueue.getInstance(bridaNoManager.getActivity()).addToRequestQueue(request);
                }
            });
        }
    }
}
