package com.bridano.sdkandroid.core;

/**
 * Receives the init reply.
 */
public interface AsyncResponseInit {

    /**
     * output is the reply parsed by Gson, so it may be null.
     */
    void processFinish(RequestInit output);
}
