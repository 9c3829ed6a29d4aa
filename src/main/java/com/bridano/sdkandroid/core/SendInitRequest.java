/*
 * Sends the SDK's init request describing the game, device, locale and cached videos, and passes
 * the reply, parsed as a RequestInit, to the delegate. The body is built and the request is queued
 * synchronously in the constructor, with no connectivity check. A failed request only reports to
 * analytics or logs, and never reaches the delegate.
 */
package com.bridano.sdkandroid.core;

import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class SendInitRequest {
    public SendInitRequest(final BridaNoManagerBase bridaNoManager, final SettingsApp settingsApp, final AsyncResponseInit delegate) {
        JSONObject body = new JSONObject();

        try {

            body.put("gameCode", bridaNoManager.getGameId());
            body.put("locale", bridaNoManager.getLocale().toString());
            body.put("os", "android");
            body.put("deviceCode", Build.MODEL);
            body.put("osVersion", Build.VERSION.SDK_INT);
            body.put("sdkVersion", bridaNoManager.getSdkVersion());
            body.put("language", Locale.getDefault().getLanguage());
            // Lists as JSON the movie files found in the activity's internal storage.
            body.put("cachedVideos", ManageFile.getAllMoviesInInternalStorageToJSON(bridaNoManager.getActivity()));


        } catch (JSONException e) {
            // A failed put is only logged, and the request is still sent with the fields added so
            // far.
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
        }

        // Given RequestInit.class, so the reply reaches onResponse as a RequestInit rather than as
        // raw JSON.
        InitRequest request = new InitRequest<RequestInit>(
                settingsApp.getInitLink(),
                RequestInit.class,
                body,
                new Response.Listener<RequestInit>() {
                    @Override
                    public void onResponse(RequestInit response) {
                        Logger.log(Parameters.getInstance().isVerboseTag(), "com.bridano.sdkandroid", "Init request in order to init the SDK has been received. Proceding...", Logger.LOG_STATE.LOG_INFO);
                        // With a null delegate the reply is dropped after logging.
                        if(delegate != null) {
                            delegate.processFinish(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    // Only timeout or server errors with a JSON body, or a timeout that has no
                    // body, are reported and returned early. Everything else just logs. The
                    // delegate is never told of a failure.
                    if(error instanceof TimeoutError || error instanceof ServerError) {
                        try {

                            String responseBody = error.networkResponse != null ? new String(error.networkResponse.data, "UTF8") : "{}";
                            JSONObject data = new JSONObject(responseBody);

                            new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(),
                                    Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                                    BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "2501 : Connection failed",
                                    FetchThumbnailsAndBanners.class.getSimpleName() + " - " + settingsApp.getInitLink() + " - " + data + " - " + error.getCause(),
                                    BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                            return;

                        } catch (Exception e) {
                            // Reached when the body is not valid JSON or the analytics call
                            // throws. The error then falls through to the log below.
                            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                        }
                    }

                        Logger.log(Parameters.getInstance().isVerboseTag(), "com.bridano.sdkandroid", "Fail to init the BridaNo SDK due to "
                                + error.getCause() + ". Sending report to BridaNo...", Logger.LOG_STATE.LOG_INFO);
                    }
                });

        // Volley's DefaultRetryPolicy: a 3000 ms first timeout and up to 50 retries. Each retry
        // adds twice the current timeout, so 3000 grows to 9000, then 27000, then 81000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                50,
                2.0F));

        Logger.log(Parameters.getInstance().isVerboseTag(), "com.bridano.sdkandroid", "Trying to send init request for this game. Proceding...", Logger.LOG_STATE.LOG_INFO);

        // The listeners run later, when Volley delivers the reply from the queue that
        // NetworkQueue.getInstance returns.
        NetworkQueue.getInstance(bridaNoManager.getActivity()).addToRequestQueue(request);
    }
}
