/*
 * Sends one Google Analytics Measurement Protocol hit per call, as a GET request queued on the
 * shared network queue. The advertising ID is fetched first, on a background thread, and the URL
 * is built inside its callback, so the request goes out after sendAnalytics has returned. ERROR
 * sends an event hit with category, action and label; the three view types send a screenview with
 * a fixed screen name.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.MalformedURLException;
import java.net.URL;

public class Analytics {

    public enum EventCategory {
        Error,
        Info,
        View
    }

    public enum EventType {
        ERROR,
        VIEW,
        VIEWCAMPAIGNS,
        VIEWLANDING
    }

    /**
     * tid is the tracking ID and an the app name; ec, ea and el are read only for ERROR, so view
     * calls do not use them.
     */
    public void sendAnalytics(final Context context, EventType eventType, EventCategory ec, final String tid, final String ea, final String el, final String an) {

        new AdvertisingId(context, null, null, new AdvertisingIdInterface() {
            @Override
            public void updateAdvertisingId(AdvertisingIdClient.Info adInfo) {
                Uri.Builder builtUri = Uri.parse("http://www.google-analytics.com/collect?").buildUpon();

                builtUri.appendQueryParameter("v", "1");
                builtUri.appendQueryParameter("tid", tid);
                builtUri.appendQueryParameter("an", an);
                builtUri.appendQueryParameter("av", Parameters.SDK_VERSION);
                builtUri.appendQueryParameter("aiid", "bridano_android_sdk");

                // The client ID is the advertising ID when the lookup succeeded, else the
                // ANDROID_ID setting.
                if (adInfo != null) {
                    builtUri.appendQueryParameter("cid", adInfo.getId());
                } else {
                    builtUri.appendQueryParameter("cid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                }

                if (eventType == EventType.ERROR) {
                    builtUri.appendQueryParameter("t", "event");
                    builtUri.appendQueryParameter("ec", ec.toString());
                    builtUri.appendQueryParameter("ea", ea);
                    builtUri.appendQueryParameter("el", el);
                } else if (eventType == EventType.VIEW) {
                    builtUri.appendQueryParameter("t", "screenview");
                    builtUri.appendQueryParameter("cd", "VideoPlayer");
                } else if (eventType == EventType.VIEWCAMPAIGNS) {
                    builtUri.appendQueryParameter("t", "screenview");
                    builtUri.appendQueryParameter("cd", "GetCampaigns");
                } else if (eventType == EventType.VIEWLANDING) {
                    builtUri.appendQueryParameter("t", "screenview");
                    builtUri.appendQueryParameter("cd", "Landing");
                }

                URL url = null;
                try {
                    url = new URL(builtUri.build().toString());
                } catch (MalformedURLException e) {
                    // A malformed URL is only logged; url stays null and no hit is sent.
                    Logger.log(false, Analytics.class.getSimpleName(), e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                }

                if (url != null) {
                    // ImageRequest just issues the GET; maxWidth and maxHeight of 0 ask Volley not
                    // to scale the decoded image, and the body's content is never used.
                    ImageRequest imageRequest = new ImageRequest(url.toString(),
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    Logger.log(false, "com.bridano.sdkandroid", "Analytics correctly sent", Logger.LOG_STATE.LOG_DEV);
                                }
                            }, 0, 0, null,
                            new Response.ErrorListener() {
                                public void onErrorResponse(VolleyError error) {
                                    // Analytics failures are ignored
                                }
                            });
                    // First timeout 3000 ms, 2 retries, backoff 2.0: each retry adds timeout x 2,
                    // so the attempts wait 3 s, 9 s and 27 s, three in all.
                    imageRequest.setRetryPolicy(new DefaultRetryPolicy(
                            3000,
                            2,
                            2.0F));
                    NetworkQueue.getInstance(context).addToRequestQueue(imageRequest);
                }
            }
        });
    }
}
