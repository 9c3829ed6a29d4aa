package com.bridano.sdkandroid.core;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

/**
 * Gets a URL, with optional headers, and parses the reply with Gson into the given class.
 */
class CampaignsRequest<T> extends InitRequest<T> {

    private final Map<String, String> mHeaders;

    public CampaignsRequest(String url, Class<T> clazz, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A GET with no body: the null body reaches JsonRequest as null.
        super(Method.GET, url, clazz, null, listener, errorListener);
        this.mHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // With null headers this falls back to Volley's default, an empty map.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }
}
