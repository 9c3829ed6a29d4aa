package com.bridano.sdkandroid.core;

import android.support.v4.app.Fragment;

/**
 * A screen of MovieActivity: it shows a campaign and handles the back key.
 */
public abstract class BaseFragment extends Fragment {

    protected Campaign mCampaign;
    protected SettingsApp mSetting;

    /**
     * Each screen decides what the back key does.
     */
    public abstract void doBack();
}
