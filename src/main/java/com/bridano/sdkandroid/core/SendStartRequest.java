/*
 * Reports the start of an ad view and stores the view and network codes from the server on the
 * campaign, which the complete request later sends back. The constructor checks connectivity,
 * waits for AdvertisingId, builds an "entity" JSON body, and queues a Volley POST. Its
 * BridaNoRetryPolicy carries the constructor's inputs and a null state. On a 201 reply the updated
 * campaign goes to the delegate. On a bad code, a parse failure or a network error only analytics
 * and logs run, so the delegate is not told.
 */
package com.bridano.sdkandroid.core;

import android.provider.Settings;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state, and the constructor starts the request. A non-null delegate must be an
 * AsyncResponseStart, since the reply handler casts it.
 */
public class SendStartRequest {
    private static final String SEPARATOR = " - ";

    /**
     * retryCount and currentTimeoutMs are passed on to the retry policy, and currentTimeoutMs is
     * also sent as eventDelta.
     */
    public SendStartRequest(final BridaNoManagerBase bridaNoManager, String url, final Campaign campaign, final AsyncResponse delegate, final int retryCount, final int currentTimeoutMs) {
        // With no connection nothing is sent and the delegate is not called.
        if (Utils.isConnected(bridaNoManager.getActivity().getApplicationContext())) {

            new AdvertisingId(bridaNoManager.getActivity(), null, null, new AdvertisingIdInterface() {
                @Override
                public void updateAdvertisingId(AdvertisingIdClient.Info adInfo) {

                    JSONObject bodyRoot = new JSONObject();
                    JSONObject body = new JSONObject();

                    try {

                        body.put("gameCode", bridaNoManager.getGameId());
                        // A null adInfo falls back to the device's ANDROID_ID as the uuid.
                        if (adInfo != null)
                            body.put("uuid", adInfo.getId());
                        else
                            body.put("uuid", Settings.Secure.getString(bridaNoManager.getActivity().getContentResolver(),
                                    Settings.Secure.ANDROID_ID));

                        body.put("campaignCode", campaign.getCampaignCode());

                        body.put("placementCode", campaign.getPlacementCode());

                        // The formatter is set to UTC, so the literal Z suffix matches the printed
                        // time. For example, 14:30 local time at UTC+2 prints as 12:30:00Z. The
                        // calendar only carries the same instant as d.
                        TimeZone utc = TimeZone.getTimeZone("UTC");
                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        f.setTimeZone(utc);
                        Date d = new Date();
                        GregorianCalendar cal = new GregorianCalendar(utc);
                        cal.setTime(d);
                        body.put("eventDate", f.format(cal.getTime()));


                        // A currentTimeoutMs of 3000 is sent as 3.0 seconds, and 0 is sent as 0.
                        body.put("eventDelta", currentTimeoutMs == 0 ? 0f : currentTimeoutMs / 1000d);

                        body.put("gender", bridaNoManager.getUserInfos().getGender().toString());

                        body.put("birthYear", bridaNoManager.getUserInfos().getBirthYear());

                        body.put("userAppId", bridaNoManager.getUserInfos().getUserAppId());

                        body.put("os", "android");

                        bodyRoot.put("entity", body);

                    } catch (JSONException e) {
                        // A failed put is only logged, and the request still goes out with
                        // whatever bodyRoot holds.
                        Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                    }


                    JsonObjectRequest request = new JsonObjectRequest(url, bodyRoot, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Starts at -1 only so the variable is assigned. By the time the bad-code
                        // log reads it, it holds the reply's code.
                        int status = -1;
                        try {

                            status = response.getInt("code");
                            // Any code other than 201 skips the campaign update and the delegate
                            // call.
                            if (status != 201) {
                                throw new BadStatusCodeException("Bad status code : " + response.getInt("code"));
                            }
                            RequestStartView req = new RequestStartView();
                            JSONObject entity = response.getJSONObject("data").getJSONObject("entity");

                            req.setCode(response.getInt("code"));
                            // Read with getString, so a reply without an error key throws
                            // JSONException. It then ends as a parse error with no delegate call.
                            req.setError(response.getString("error"));

                            // When a key is missing, the field keeps whatever a new
                            // RequestStartView holds, and that value is still copied onto the
                            // campaign below.
                            if(entity.has("viewCode")) {
                                req.setViewCode(entity.getString("viewCode"));
                            }

                            if(entity.has("networkCode")) {
                                req.setNetworkCode(entity.getString("networkCode"));
                            }

                            Logger.log(false, "com.bridano.sdkandroid", "Start view request successly sent !", Logger.LOG_STATE.LOG_DEV);

                            // Overwrites the campaign's codes, and the complete request reads them
                            // back from this same campaign object.
                            campaign.setViewCode(req.getViewCode());
                            campaign.setNetworkCode(req.getNetworkCode());

                            // The campaign passed on is the instance given to the constructor, now
                            // carrying the new codes.
                            if(delegate != null) {
                                ((AsyncResponseStart) delegate).processFinish(campaign);
                            }

                        } catch (JSONException e) {
                            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                            new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                                    BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "1500 : Parse error",
                                    SendStartRequest.class.getSimpleName() + SEPARATOR + response.toString(), BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                        } catch (BadStatusCodeException e) {
                            new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                                    BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "2500 : WS error",
                                    SendStartRequest.class.getSimpleName() + SEPARATOR + url + SEPARATOR + response, BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                            Logger.log(bridaNoManager.isVerboseTagActive(), "com.bridano.sdkandroid", "Bad status code in response of start view request, code = " + status, Logger.LOG_STATE.LOG_DEV);
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Network errors are reported but, unlike in the complete request, never
                        // reach the delegate or a game callback. A timeout or server error with a
                        // JSON body reports 2501 and returns. A missing response or an unreadable
                        // body is logged and falls through to 2503.
                        if(error instanceof TimeoutError || error instanceof ServerError) {
                            try {
                                String responseBody = new String(error.networkResponse.data, "UTF8");

                                JSONObject data = new JSONObject(responseBody);
                                new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                                        BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "2501 : Connection failed",
                                        SendStartRequest.class.getSimpleName() + SEPARATOR + url + SEPARATOR + data + SEPARATOR + error.getCause(), BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                                return;
                            } catch (Exception e) {
                                Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                            }
                        }

                        new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                                BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "2503 : Start/CompleteView aborted",
                                SendStartRequest.class.getSimpleName() + SEPARATOR + campaign.getAdvertCode() + SEPARATOR + campaign.getCampaignCode() + SEPARATOR + campaign.getPlacementCode() + SEPARATOR + error.getCause(), BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                        Logger.log(false, "com.bridano.sdkandroid", "Impossible to send the start view request !", Logger.LOG_STATE.LOG_DEV);
                    }
                });

                // Same timeout, retry count and backoff as the complete request, with null passed
                // where that request passes its state.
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
                        null));

                // The handlers run when Volley delivers the reply from the queue that
                // NetworkQueue.getInstance returns for the activity.
                NetworkQueue.getInstance(bridaNoManager.getActivity()).addToRequestQueue(request);
            }
        });
        }
    }
}
