/*
 * Holds the player's app name, app id, birth year and gender in one serializable object. The first
 * three are kept as the strings given. Gender is kept as one of three enum constants and starts as
 * unknown.
 */
package com.bridano.sdkandroid.core;

import java.io.Serializable;

/**
 * What the game tells of its player, sent with the campaign and view requests.
 */
public class UserInfos implements Serializable {

    public enum Gender {
        VC_USER_GENDER_UNKNOWN,
        VC_USER_GENDER_MALE,
        VC_USER_GENDER_FEMALE
    }

    private String mAppName;
    private String mUserAppId;
    private String mBirthYear;
    private Gender mGender = Gender.VC_USER_GENDER_UNKNOWN;

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public String getUserAppId() {
        return mUserAppId;
    }

    public void setUserAppId(String userAppId) {
        this.mUserAppId = userAppId;
    }

    public String getBirthYear() {
        return mBirthYear;
    }

    public void setBirthYear(String birthYear) {
        this.mBirthYear = birthYear;
    }

    public Gender getGender() {
        return mGender;
    }

    /**
     * Takes a Gender name; anything else, null included, gives VC_USER_GENDER_UNKNOWN.
     */
    public void setGender(String gender) {
        // Resetting before the search means an unmatched name clears any gender set earlier
        // instead of keeping it.
        this.mGender = Gender.VC_USER_GENDER_UNKNOWN;
        for (Gender g : Gender.values()) {
            // The match is exact and case sensitive on the whole constant name.
            // "VC_USER_GENDER_FEMALE" selects FEMALE, while "FEMALE" or "female" leave UNKNOWN;
            // equals on a null argument is false.
            if (g.name().equals(gender)) {
                this.mGender = g;
            }
        }
    }
}
