/*
 * Fires tracking URLs as fire-and-forget GET requests through the shared Volley queue, ignoring
 * response bodies and reporting only failures to analytics. VolumeReceiver, for one, passes it
 * URLs already filled by SettingsApp.replaceParameters.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class Tracker {

    private static final String LOG_TAG = Tracker.class.getSimpleName();

    /**
     * Queues one request per URL and returns at once, before any request completes. Nothing is
     * sent in offline mode or for a null or empty array, and className only labels error reports.
     */
    public void sendTracker(Context context, String[] tracker, final String className) {
        //Offline mode sends no trackers
        if(!Parameters.getInstance().getGameId().equals("*-VCOfflineMode-*") && tracker != null && tracker.length > 0) {
            // url is final because the error listener captures it for its report.
            for (final String url : tracker) {

                Logger.log(false, LOG_TAG, "Tracker successly sent !", Logger.LOG_STATE.LOG_DEV);
                // Request a string response from the provided URL.
                StringRequest getRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // error
                                Analytics ga = new Analytics();
                                // Volley calls this only after retries run out, reporting code
                                // 2504 with the caller, URL and cause.
                                ga.sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error, BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "2504 : Tracker aborted", Tracker.class.getSimpleName() + " - " + className + " - " + url + " - " + error.getCause(), BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                            }
                        }
                );
                // Add the request to the RequestQueue.
                getRequest.setRetryPolicy(new DefaultRetryPolicy(
                        3000,
                        2,
                        2.0F));
                // The retry policy set just before uses a first timeout of 3000 ms and up to 2
                // retries, each adding twice the current timeout, so the three attempts wait 3000,
                // 9000 and 27000 ms.
                NetworkQueue.getInstance(context).addToRequestQueue(getRequest);
            }
        }
    }
}
