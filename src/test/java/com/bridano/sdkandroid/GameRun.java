package com.bridano.sdkandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.bridano.sdkandroid.core.MajThread;
import com.bridano.sdkandroid.core.MediaDownloadService;
import com.bridano.sdkandroid.unity.MovieActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import adserver.AdServer;

/**
 * Test helper: the game's side of a run. The ad-server stand-in on 127.0.0.1 receives every
 * request through the proxy setting, the game's activity hosts the SDK, and Robolectric plays
 * the device (media info for the MediaPlayer, started services, idle main looper).
 */
public class GameRun {

    public final AdServer server;
    public final Activity game;

    public GameRun() throws Exception {
        // Each test is a new app process: the SDK's network queue of the last one goes with it.
        Field queue = Class.forName("com.bridano.sdkandroid.core.NetworkQueue").getDeclaredField("instance");
        queue.setAccessible(true);
        // The field is static, so the target is null; the next getInstance builds a queue for this
        // test's activity.
        queue.set(null, null);
        server = new AdServer(0);
        // HttpURLConnection follows these JVM properties, so http requests to any host reach the
        // test server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        UnityPlayer.MESSAGES.clear();
        // Every video reports 20000 ms, until failPlaybackAt replaces this provider.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Both the uuid in get_campaigns and the cid of the analytics hits are this id.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
    }

    public void stop() {
        MajThread.getInstance().pause();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Idles the main looper until the condition holds, 10 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked before any idling, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets the SDK's background threads move on between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper for this much real time, while the SDK's own threads run. */
    public static void idleRealTime(int ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public long count(String request) {
        // Prefix match: "GET host/path" also counts the same path with any query.
        return server.getRequests().stream().filter(r -> r.startsWith(request)).count();
    }

    /** Makes the device's media engine fail this far into every video. */
    public static void failPlaybackAt(int ms) {
        // The provider is static, so it stays until the next GameRun constructor sets the 20000 ms
        // one again.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(20000, 0);
            info.scheduleErrorAtOffset(ms, 1, 0);
            return info;
        });
    }

    /** Advances the device clock, running what the player posted meanwhile. */
    public static void play(int ms) {
        // Steps of 50 ms, so 20500 ms is 410 steps; a length not a multiple of 50 rounds up, and 1
        // ms still advances 50.
        for (int i = 0; i < ms; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the download services the SDK started, as the OS would. */
    public void runDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedService removes each intent, so each download runs once; services started
        // meanwhile run too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(MediaDownloadService.class, intent).create().handleIntent();
        }
        // Runs the main-thread work the downloads posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public boolean requested(String request) {
        for (String r : server.getRequests()) {
            if (r.startsWith(request)) {
                return true;
            }
        }
        return false;
    }

    public boolean received(String message) {
        // Iterated under the list's own lock, as SDK threads may add messages while the test
        // polls.
        synchronized (UnityPlayer.MESSAGES) {
            for (String m : UnityPlayer.MESSAGES) {
                // Substring match, so a caller can give just a message name or its name with the
                // start of its JSON.
                if (m.contains(message)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the screen the SDK started from the activity, with its intent. */
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        // Takes the intent off the queue, so each call consumes one started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent or another screen fails here instead of building the wrong activity.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public MovieActivity openAd() {
        return open(game, MovieActivity.class);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V view(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // getIdentifier gives 0 for an unknown name, and findViewById would then give null.
        if (id == 0) {
            throw new AssertionError("no id " + name);
        }
        return (V) activity.findViewById(id);
    }
}
