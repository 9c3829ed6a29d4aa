package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A colour set on the dashboard: r, g and b from 0 to 255, and the alpha a from 0 to 1.
 */
public class ColorArray implements Serializable {

    /**
     * -1 marks a missing component. Gson keeps the initializer when the key is absent, and
     * isColorArrayValid then rejects the colour.
     */
    @SerializedName("r")
    private int mR = -1;
    @SerializedName("g")
    private int mG = -1;
    @SerializedName("b")
    private int mB = -1;
    /**
     * A missing alpha reads as 1, fully opaque.
     */
    @SerializedName("a")
    private float mA = 1f;

    public int getR() {
        return mR;
    }

    public int getG() {
        return mG;
    }

    public int getB() {
        return mB;
    }

    public float getA() {
        return mA;
    }

    /**
     * A colour missing a component, or with one out of its range, is not applied.
     */
    public boolean isColorArrayValid() {
        // e.g. r 255, g 0, b 0 passes with a = 1, but a missing b (-1) or a = 1.5 fails.
        return mR >= 0 && mR <= 255 && mG >= 0 && mG <= 255 && mB >= 0 && mB <= 255 && mA >= 0f && mA <= 1f;
    }
}
