package com.bridano.sdkandroid.core;

/**
 * A web service answered with a code other than the expected one.
 */
class BadStatusCodeException extends Exception {

    /**
     * A checked exception, so callers must catch or declare it.
     */
    public BadStatusCodeException(String message) {
        super(message);
    }
}
