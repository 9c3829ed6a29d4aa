/*
 * Turns a JSON request into a typed result. The body object is sent as its string form, and the
 * reply bytes are decoded with the charset named in the response headers and mapped by Gson onto
 * the class given at construction. Subclasses pass another HTTP method through the protected
 * constructor.
 */
package com.bridano.sdkandroid.core;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Posts a JSON body and parses the reply with Gson into the given class.
 */
class InitRequest<T> extends JsonRequest<T> {

    private final Gson mGson = new Gson();
    private final Class<T> mClazz;

    public InitRequest(String url, Class<T> clazz, JSONObject body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, clazz, body, listener, errorListener);
    }

    protected InitRequest(int method, String url, Class<T> clazz, JSONObject body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A null body sends no request body, as the GET in CampaignsRequest needs.
        super(method, url, body != null ? body.toString() : null, listener, errorListener);
        this.mClazz = clazz;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(mGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // A bad charset or malformed JSON becomes a Volley ParseError, so it reaches the error
            // listener instead of the success one.
            return Response.error(new ParseError(e));
        }
    }
}
