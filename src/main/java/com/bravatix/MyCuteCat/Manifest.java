/*
 * Holds the app's permission name as a string constant for code lookup.
 */
package com.bravatix.MyCuteCat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bravatix.MyCuteCat.permission.C2D_MESSAGE";
    }
}
