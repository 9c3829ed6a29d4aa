package com.bridano.sdkandroid.core;

/**
 * Marker type for the delegates of the start and complete view requests.
 */
public interface AsyncResponse {

}
