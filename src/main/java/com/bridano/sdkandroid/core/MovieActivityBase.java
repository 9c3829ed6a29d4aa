/*
 * Declares a public interface with no members, so implementing classes need no methods.
 */
package com.bridano.sdkandroid.core;

public interface MovieActivityBase {

}
