/*
 * Checks under Robolectric that init throws IllegalArgumentException for a null activity, an empty
 * game id or a null callback. It also checks that an instance never initialized reports no video
 * and starts no activity when asked to play.
 */
package com.bridano.sdkandroid.unity;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridaNoInitTest {

    @Test
    public void initRefusesMissingArguments() {
        // A real activity, so in each call below only the argument under test is invalid.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            BridaNo.getInstance().init(null, "game");
            org.junit.Assert.fail("null activity");
        } catch (IllegalArgumentException expected) {
        }
        try {
            BridaNo.getInstance().init(activity, "");
            org.junit.Assert.fail("empty game id");
        } catch (IllegalArgumentException expected) {
        }
        try {
            BridaNo.getInstance().init(activity, "game", null);
            org.junit.Assert.fail("null callback");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void callsBeforeInitOnlyLog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new instance on which init is never called.
        BridaNo beforeInit = new BridaNo();
        org.junit.Assert.assertFalse(beforeInit.videoIsAvailableForPlacement("menu"));
        beforeInit.playAdForPlacement(activity, "menu", -1);
        // Robolectric records started activities, so null here means the play call launched
        // nothing.
        org.junit.Assert.assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
