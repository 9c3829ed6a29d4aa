package com.bridano.sdkandroid.core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the SDK. Each request is tagged with the context the queue was made
 * for, so clearQueue can cancel what that activity left.
 */
class NetworkQueue {

    /**
     * Set once per process by the first getInstance call; the context of later calls is ignored.
     */
    private static NetworkQueue instance = null;

    private final Context mContext;
    private final RequestQueue mRequestQueue;

    private NetworkQueue(Context context) {
        mContext = context;
        // The queue is built on the application context; mContext is kept only as the tag for
        // requests.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two threads cannot each build a queue.
     */
    public synchronized static NetworkQueue getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkQueue(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag(mContext);
        mRequestQueue.add(request);
    }

    public void clearQueue(Object tag) {
        // Only requests tagged with this very object are cancelled, so pass the context the queue
        // was first made with.
        mRequestQueue.cancelAll(tag);
    }
}
