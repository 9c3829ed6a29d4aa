/*
 * Requests the list of campaigns from the server and hands the parsed result to a callback. All
 * the work starts in the constructor: after a connectivity check, it fetches the advertising ID on
 * a background thread, then builds a GET URL from urlBase with device, app, user and screen
 * details, and queues a CampaignsRequest whose reply arrives as RequestCampaigns. Success goes to
 * delegate.processFinish; failures never reach the delegate, and timeouts and server errors are
 * instead reported through Analytics.
 */
package com.bridano.sdkandroid.core;

import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

class FetchCampaignsTask {

    /**
     * Call Advid library and send user infos (ADVID) + others
     *
     * @param bridaNoManager bridaNoManager object
     * @param delegate Intercept asyncronous response after call Advid
     */
    public FetchCampaignsTask(final BridaNoManagerBase bridaNoManager, final String urlBase, final SettingsApp settingsApp, final AsyncResponseFetchCampaigns delegate) {

        // With no connection nothing is sent and the delegate is never called.
        if (Utils.isConnected(bridaNoManager.getActivity().getApplicationContext())) {

            // This callback runs on the advertising ID thread, so the URL is built off the calling
            // thread.
            new AdvertisingId(bridaNoManager.getActivity(), null, null, new AdvertisingIdInterface() {
                @Override
                public void updateAdvertisingId(AdvertisingIdClient.Info adInfo) {

                    URL url = null;

                    // buildUpon keeps any query already in urlBase, and each appended value is
                    // URL-encoded.
                    Uri.Builder builtUri = Uri.parse(urlBase).buildUpon();

                    // Same fallback as Analytics: the advertising ID when the lookup succeeded,
                    // else the ANDROID_ID setting.
                    if (adInfo != null) {
                        builtUri.appendQueryParameter("uuid", adInfo.getId());
                    } else {
                        builtUri.appendQueryParameter("uuid", Settings.Secure.getString(bridaNoManager.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                    // locale comes from the manager, while language below is the device default
                    // language, so the two can differ.
                    builtUri.appendQueryParameter("locale", bridaNoManager.getLocale().toString());
                    builtUri.appendQueryParameter("os", "android");
                    builtUri.appendQueryParameter("deviceCode", Build.MODEL);
                    // osVersion is the API level number, for example 29, not the release name.
                    builtUri.appendQueryParameter("osVersion", String.valueOf(Build.VERSION.SDK_INT));
                    builtUri.appendQueryParameter("sdkVersion", bridaNoManager.getSdkVersion());

                    builtUri.appendQueryParameter("language", Locale.getDefault().getLanguage()); //user language
                    builtUri.appendQueryParameter("connectivity", bridaNoManager.getConnectivity()); //connectivities
                    builtUri.appendQueryParameter("nb", String.valueOf(settingsApp.getMaxCampaign())); //max campaign

                    // User info and display metrics come from the BridaNoManagerBase singleton,
                    // not from the bridaNoManager argument.
                    builtUri.appendQueryParameter("gender", BridaNoManagerBase.getInstance().getUserInfos().getGender().toString()); //gender
                    builtUri.appendQueryParameter("birth_year", BridaNoManagerBase.getInstance().getUserInfos().getBirthYear()); //birth year
                    builtUri.appendQueryParameter("user_app_id", BridaNoManagerBase.getInstance().getUserInfos().getUserAppId()); //user app id

                    // getMetrics fills the metrics for the default display; a 1080 by 1920 screen
                    // at 480 dpi gives density=480 and screenSize=1080x1920.
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    BridaNoManagerBase.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    builtUri.appendQueryParameter("density", "" + displayMetrics.densityDpi); //density
                    builtUri.appendQueryParameter("screenSize", displayMetrics.widthPixels + "x" + displayMetrics.heightPixels); //screen size

                    try {
                        url = new URL(builtUri.build().toString());
                    } catch (MalformedURLException e) {
                        // On a malformed URL the error is logged, url stays null and no request is
                        // queued.
                        Logger.log(Parameters.getInstance().isVerboseTag(), "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                    }

                    if (url != null && url.toString() != null) {
                        // url is reassigned above, so the anonymous listeners need this final copy
                        // to capture it.
                        final URL finalUrl = url;
                        // onResponse receives a RequestCampaigns built from the reply by
                        // CampaignsRequest.
                        CampaignsRequest<RequestCampaigns> campaignsRequest = new CampaignsRequest<RequestCampaigns>(
                                url.toString(),
                                RequestCampaigns.class, null,
                                new Response.Listener<RequestCampaigns>() {
                                    @Override
                                    public void onResponse(RequestCampaigns response) {
                                        Logger.log(Parameters.getInstance().isVerboseTag(), "com.bridano.sdkandroid", "New campaigns were received. Proceding...", Logger.LOG_STATE.LOG_INFO);
                                        // With a null delegate the campaigns are received and then
                                        // dropped.
                                        if (delegate != null) {
                                            delegate.processFinish(response);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Only timeouts and server errors are reported to analytics, with
                                // the response body parsed as JSON in the label; a timeout has no
                                // response, so its body is empty.
                                if (error instanceof TimeoutError || error instanceof ServerError) {
                                    try {
                                        String jsonString = error.networkResponse != null ? new String(error.networkResponse.data, "UTF8") : "{}";
                                        JSONObject errorJson = new JSONObject(jsonString);

                                        // The hit carries code 2501 as its action and, in its
                                        // label, this class name, the full request URL, the parsed
                                        // body and the error cause.
                                        new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                                                BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(),
                                                "2501 : Connection failed",
                                                FetchCampaignsTask.class.getSimpleName() + " - " + finalUrl.toString() + " - " + errorJson + " - " + error.getCause(),
                                                BridaNoManagerBase.getInstance().getUserInfos().getAppName() );
                                        // Returning here skips the log below, which runs only for
                                        // other error types or when parsing or reporting throws.
                                        return;
                                    } catch (Exception e) {
                                        // A body that is not JSON makes JSONObject throw; it is
                                        // logged here and control falls through to the log below.
                                        Logger.log(Parameters.getInstance().isVerboseTag(), "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                                    }
                                }
                                Logger.log(false, "com.bridano.sdkandroid", "The new campaigns receive are truncated, retry in few time !", Logger.LOG_STATE.LOG_INFO);
                            }
                        });
                        // 1000 ms timeout, 1 retry, backoff 1.0: Volley adds timeout x backoff, so
                        // the retry waits 2 s, and there are at most two attempts.
                        campaignsRequest.setRetryPolicy(new DefaultRetryPolicy(
                                1000,
                                1,
                                1.0F));
                        Logger.log(Parameters.getInstance().isVerboseTag(), "com.bridano.sdkandroid", "Trying to get available campaigns for this game...", Logger.LOG_STATE.LOG_INFO);
                        // The request joins the shared queue obtained with the activity; Volley
                        // runs it and then calls one of the two listeners.
                        NetworkQueue.getInstance(bridaNoManager.getActivity()).addToRequestQueue(campaignsRequest);
                    }
                }
            });
        }
    }
}
