/*
 * Runs one rewarded ad end to end the way a game would through the Unity bridge: init, user infos,
 * download of the served video, playback to the end, the two continue clicks and the reward
 * message. It then prints both what the game received and what the server recorded. Each stage
 * polls a condition while idling the main looper, because the SDK's network and file work runs on
 * its own threads.
 */
package com.bridano.sdkandroid;

import static com.bridano.sdkandroid.GameRun.play;
import static com.bridano.sdkandroid.GameRun.view;
import static com.bridano.sdkandroid.GameRun.waitFor;

import android.os.Looper;

import com.bridano.sdkandroid.unity.BridaNo;
import com.bridano.sdkandroid.unity.MovieActivity;
import com.bridano.unitybridge.VCUnityBridge;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: what a Unity game does with the SDK, under Robolectric as the Android host and
 * against the ad-server stand-in. Run it with
 * mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void playOneRewardedAd() throws Exception {
        GameRun run = new GameRun();
        try {
            VCUnityBridge.InitializeInstance();
            // The bridge instance has to exist before init, since it is passed in as the SDK's
            // callback.
            BridaNo.getInstance().init(run.game, "GAME1", VCUnityBridge.GetInstance());
            VCUnityBridge.UpdateUserInfos("player-42", "1990", "FEMALE");

            // Init only queues the download service under Robolectric, so the test waits for the
            // intent and then runs the service itself.
            waitFor("the video download", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            run.runDownloads();
            waitFor("an ad for the placement", () -> BridaNo.getInstance().videoIsAvailableForPlacement("menu"));

            BridaNo.getInstance().playAdForPlacement(run.game, "menu", -1);
            MovieActivity movie = run.openAd();
            waitFor("the start view", () -> run.requested("POST adserver.sdkhost.example/v1/view/start"));
            waitFor("the thumbnail", () -> new File(run.game.getDir("thumbnails", 0), "ADV1-42").exists());
            // 20.5 s of device time passes the 20 s duration that GameRun gives every video, so
            // continue is enabled afterwards.
            play(20500);
            // The first continue moves the player to the landing screen. The idle lets that screen
            // settle before the second click, on the same id, returns to the game and ends the
            // view.
            view(movie, "vc__include_bottom_continue_button").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            view(movie, "vc__include_bottom_continue_button").performClick();
            waitFor("the reward", () -> run.received("TriggerOnDidValidateView"));

            System.out.println("\n== What the game received through UnitySendMessage:");
            UnityPlayer.MESSAGES.forEach(m -> System.out.println("  " + m));
            System.out.println("== What the ad-server stand-in saw:");
            run.server.getRequests().forEach(r -> System.out.println("  " + r));
        } finally {
            // Stopping in finally clears the proxy properties and the SDK's refresh thread even
            // when a wait times out.
            run.stop();
        }
    }
}
