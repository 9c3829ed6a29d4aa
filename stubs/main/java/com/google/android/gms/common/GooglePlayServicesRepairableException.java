package com.google.android.gms.common;

/**
 * Stand-in for Google Play services: thrown when Play services need an update by the user.
 */
public class GooglePlayServicesRepairableException extends Exception {

    /**
     * Only a message, unlike Play services' status code and Intent.
     */
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
