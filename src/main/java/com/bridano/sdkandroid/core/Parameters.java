package com.bridano.sdkandroid.core;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

/**
 * The parameter of the SDK<br/>
 * This class provide all parameters does needed by the SDK
 */

public class Parameters {

    /**
     * Returned by getSdkVersion; constant at compile time, so referencing code may inline it.
     */
    public static final String SDK_VERSION = "1.1.1";

    private static Parameters instance = null;

    /**
     * The unsique identifier of the game
     */
    private String mGameId = null;


    /**
     * The interface where to callback the call of the SDK with corresponding status
     */
    private BridaNoCallBack mBridaNoCallBack = null;

    /**
     * The verbose tag disable by default
     */
    private boolean verboseTag = false;


    /**
     * Singleton
     */
    private Parameters(){

    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public synchronized static Parameters getInstance(){
        if(instance == null){
            instance = new Parameters();
        }
        return instance;
    }

    /**
     * All accessors share the singleton's lock, so values set on one thread are visible to readers
     * on another.
     */
    public synchronized BridaNoCallBack getBridaNoCallBack() {
        return mBridaNoCallBack;
    }

    public synchronized void setBridaNoCallBack(BridaNoCallBack mBridaNoCallBack) {
        this.mBridaNoCallBack = mBridaNoCallBack;
    }

    public synchronized String getGameId() {
        return mGameId;
    }

    public synchronized void setGameId(String gameId) {
        this.mGameId = gameId;
    }

    public synchronized boolean isVerboseTag() {
        return verboseTag;
    }

    public synchronized void setVerboseTag(boolean verboseTag) {
        this.verboseTag = verboseTag;
    }

    /**
     * The version of the SDK
     *
     * @return String
     */
    public String getSdkVersion() {
        return SDK_VERSION;
    }
}
