/*
 * Starts one image download as soon as it is constructed by queuing a Volley ImageRequest on the
 * shared NetworkQueue. On success ManageFile writes the decoded bitmap into the banners or
 * thumbnails directory for the campaign. On failure it sends an error analytics event, code 2505,
 * using the manager singleton's settings and user infos.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

/**
 * Fetches a campaign's banner or thumbnail and saves it in its directory under the campaign's
 * file name.
 */
public class FetchThumbnailsAndBanners {

    public enum ImageType {
        BANNER,
        THUMBNAIL
    }

    public FetchThumbnailsAndBanners(final Context context, final String url, final ImageType imageType, final Campaign campaign) {
        // Any type other than BANNER, here only THUMBNAIL, maps to the thumbnails directory.
        final String dirName = (imageType == ImageType.BANNER) ? ManageFile.DirectoryName.banners.toString() : ManageFile.DirectoryName.thumbnails.toString();

        // Max width and height of 0 mean no scaling, and a null config decodes with the platform's
        // default bitmap config.
        ImageRequest imageRequest = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        ManageFile.saveDrawableToInternalSorage(context, bitmap, dirName, campaign);
                    }
                }, 0, 0, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        new Analytics().sendAnalytics(BridaNoManagerBase.getInstance().getActivity(), Analytics.EventType.ERROR, Analytics.EventCategory.Error,
                                BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(), "2505 : Image download failed",
                                FetchThumbnailsAndBanners.class.getSimpleName() + " - " + imageType + " - " + url + " - " + error.getCause(),
                                BridaNoManagerBase.getInstance().getUserInfos().getAppName());
                    }
                });
        NetworkQueue.getInstance(context).addToRequestQueue(imageRequest);
    }
}
