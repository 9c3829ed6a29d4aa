package com.bridano.sdkandroid.core;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

/**
 * Retries a start view (state null) or complete view request as a fresh request, so its event
 * date and delta tell when it was really sent.
 */
class BridaNoRetryPolicy extends DefaultRetryPolicy {

    private final int mMaxNumRetries;
    private final BridaNoManagerBase mBridaNoManager;
    private final String mUrl;
    private final Campaign mCampaign;
    private final AsyncResponse mDelegate;
    private final int mRetryCount;
    private final int mCurrentTimeoutMs;
    private final String mState;

    public BridaNoRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier, BridaNoManagerBase bridaNoManager, String url, Campaign campaign, AsyncResponse delegate, int retryCount, int currentTimeoutMs, String state) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        this.mMaxNumRetries = maxNumRetries;
        this.mBridaNoManager = bridaNoManager;
        this.mUrl = url;
        this.mCampaign = campaign;
        this.mDelegate = delegate;
        this.mRetryCount = retryCount;
        this.mCurrentTimeoutMs = currentTimeoutMs;
        this.mState = state;
    }

    /**
     * Sends the fresh request while retries are left, then ends this one with its error.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        // mRetryCount counts the fresh requests already chained. Each new one carries one more, so
        // at most mMaxNumRetries follow the first request.
        if (mRetryCount < mMaxNumRetries) {
            // Adds this attempt's timeout to the time spent before it, e.g. 2500 + 2500 = 5000 ms,
            // and passes that on to the fresh request.
            int elapsedMs = mCurrentTimeoutMs + getCurrentTimeout();
            if (mState == null)
                new SendStartRequest(mBridaNoManager, mUrl, mCampaign, mDelegate, mRetryCount + 1, elapsedMs);
            else
                new SendCompleteRequest(mBridaNoManager, mUrl, mCampaign, mState, mDelegate, mRetryCount + 1, elapsedMs);
        }
        // Always throws, so Volley never resends this same request. The fresh request replaces it,
        // and this one ends with its error.
        throw error;
    }
}
