/*
 * Tests the online flow as the Unity game drives it. The class sits in the core package so it can
 * read BridaNoManagerBase's current campaign field directly. Every HTTP request goes through the
 * proxy that GameRun sets, so the server records each one as method, host and path; tests assert
 * on those records, on the request bodies and on UnitySendMessage messages. Downloads never run on
 * their own: nextDownload waits for the service intent the SDK queues, and download runs it, so
 * each test decides when a video arrives.
 */
package com.bridano.sdkandroid.core;

import static com.bridano.sdkandroid.GameRun.idleRealTime;
import static com.bridano.sdkandroid.GameRun.play;
import static com.bridano.sdkandroid.GameRun.view;
import static com.bridano.sdkandroid.GameRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;

import com.bridano.sdkandroid.GameRun;
import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;
import com.bridano.sdkandroid.unity.BridaNo;
import com.bridano.sdkandroid.unity.MovieActivity;
import com.bridano.unitybridge.VCUnityBridge;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Online mode, as the Unity game drives it, against the ad-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * The ad API host as the server records it; tracker and analytics hosts are spelled out in
     * full where they are checked.
     */
    private static final String SERVER = "adserver.sdkhost.example";

    private GameRun mRun;

    @Before
    public void setUp() throws Exception {
        mRun = new GameRun();
        VCUnityBridge.InitializeInstance();
    }

    @After
    public void tearDown() {
        // Verbose logging is SDK-wide state, so it is reset here before the next test.
        BridaNo.getInstance().setVerboseTag(false);
        mRun.stop();
    }

    /**
     * Init is kept out of setUp, so a test can configure the server's behaviour first.
     */
    private void init() {
        BridaNo.getInstance().init(mRun.game, "GAME1", VCUnityBridge.GetInstance());
    }

    /**
     * The SDK queues the download only after its init and campaign replies arrive on other
     * threads, hence the polling before the intent is taken.
     */
    private static Intent nextDownload() {
        waitFor("the video download", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Runs the download synchronously, then idles so the results the service posted to the main
     * thread are handled.
     */
    private static void download(Intent intent) {
        Robolectric.buildIntentService(MediaDownloadService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * mCurrentCampaign is package-private, which this test's package makes reachable.
     */
    private static Campaign currentCampaign() {
        return BridaNoManagerBase.getInstance().mCurrentCampaign;
    }

    /**
     * The file that a successful download of the served campaign leaves in the files directory.
     */
    private File movie() {
        return new File(mRun.game.getFilesDir(), "ADV1-42-720p.mp4");
    }

    /** Plays the served ad up to the player screen, its view code and thumbnail back. */
    private MovieActivity startAd() {
        init();
        download(nextDownload());
        BridaNo.getInstance().playAdForPlacement(mRun.game, "menu", -1);
        MovieActivity movie = mRun.openAd();
        // The view code comes back from the start view reply on a network thread, so it is polled
        // rather than read once.
        waitFor("the view code", () -> currentCampaign() != null && currentCampaign().getViewCode() != null);
        waitFor("the thumbnail", () -> new File(mRun.game.getDir("thumbnails", 0), "ADV1-42").exists());
        return movie;
    }

    @Test
    public void initDownloadsTheCampaignAndOffersIt() throws Exception {
        // A banner file the server does not deliver, created before init so its removal can be
        // checked.
        File staleBanner = new File(mRun.game.getDir("banners", 0), "OLD-1");
        assertTrue(staleBanner.createNewFile());
        init();
        Intent download = nextDownload();
        // Init has already removed the stale banner by the time the download is queued, but the
        // placement stays unavailable until the video itself has been downloaded.
        assertFalse(staleBanner.exists());
        assertFalse(BridaNo.getInstance().videoIsAvailableForPlacement("menu"));
        download(download);
        assertTrue(movie().exists());
        waitFor("the banner", () -> new File(mRun.game.getDir("banners", 0), "ADV1-42").exists());
        assertTrue(mRun.requested("POST " + SERVER + "/v1/init/GAME1"));
        // The campaign request carries the device id that GameRun set as uuid.
        assertTrue(mRun.requested("GET " + SERVER + "/v1/delivery/GAME1/get_campaigns?uuid=device-42"));
        assertTrue(mRun.received("BridaNo.TriggerOnCampaignsUpdate"));
        assertTrue(BridaNo.getInstance().videoIsAvailableForPlacement("menu"));
        assertFalse(BridaNo.getInstance().videoIsAvailableForPlacement("unknown"));
    }

    @Test
    public void userInfosReachTheRequests() {
        init();
        // The short name FEMALE goes in here, but both the query and the start body carry
        // VC_USER_GENDER_FEMALE.
        VCUnityBridge.UpdateUserInfos("player-42", "1990", "FEMALE");
        download(nextDownload());
        BridaNo.getInstance().playAdForPlacement(mRun.game, "menu", -1);
        waitFor("the start view", () -> mRun.requested("POST " + SERVER + "/v1/view/start"));
        assertTrue(mRun.requested("GET " + SERVER + "/v1/delivery/GAME1/get_campaigns?"));
        String query = mRun.server.getRequests().stream().filter(r -> r.contains("get_campaigns")).findFirst().get();
        // The parameters must appear in exactly this order, with an ampersand on each side.
        assertTrue(query, query.contains("&gender=VC_USER_GENDER_FEMALE&birth_year=1990&user_app_id=player-42&"));
        String start = mRun.server.getBodies().stream().filter(b -> b.contains("\"placementCode\"")).findFirst().get();
        assertTrue(start, start.contains("\"gender\":\"VC_USER_GENDER_FEMALE\"") && start.contains("\"birthYear\":\"1990\"") && start.contains("\"userAppId\":\"player-42\""));
    }

    @Test
    public void playFiresTheTrackersAndEnablesContinue() {
        MovieActivity movie = startAd();
        // view-1 is the view code the server returns for the start view.
        assertEquals("view-1", currentCampaign().getViewCode());
        waitFor("the impression tracker", () -> mRun.requested("GET tracker.example/impression?campaign=CAMP1&game=GAME1"));
        waitFor("the start tracker", () -> mRun.requested("GET tracker.example/start"));
        waitFor("the play tracker", () -> mRun.requested("GET tracker.example/play"));
        // The play button toggles: no pause tracker fires before the first click, which pauses,
        // and the second click resumes.
        assertFalse(mRun.requested("GET tracker.example/pause"));
        view(movie, "vc__include_bottom_imgbtn_play").performClick();
        waitFor("the pause tracker", () -> mRun.requested("GET tracker.example/pause"));
        view(movie, "vc__include_bottom_imgbtn_play").performClick();
        Button continueButton = view(movie, "vc__include_bottom_continue_button");
        assertFalse(continueButton.isEnabled());

        // 20.5 s passes the 20 s video, so every quartile, guaranteed and complete tracker is
        // expected after it.
        play(20500);
        assertTrue(continueButton.isEnabled());
        for (String tracker : new String[] {"firstQuartile", "midpoint", "thirdQuartile", "guaranteedMidpoint", "guaranteedComplete", "complete"}) {
            waitFor(tracker, () -> mRun.requested("GET tracker.example/" + tracker));
        }

        // Detail from the player hands the lead URL, with page=Player, to the started activity in
        // the urlWebview extra, and fires the more tracker.
        view(movie, "vc__include_bottom_detail_image_button").performClick();
        Intent lead = shadowOf(movie).getNextStartedActivity();
        assertEquals("http://lead.example/offer?placement=menu&page=Player", lead.getStringExtra("urlWebview"));
        waitFor("the more tracker", () -> mRun.requested("GET tracker.example/more"));
    }

    @Test
    public void rotationAfterTheGuaranteeKeepsItsEndState() {
        init();
        download(nextDownload());
        BridaNo.getInstance().playAdForPlacement(mRun.game, "menu", -1);
        // Built by hand from the started intent instead of openAd, so the controller is kept for
        // recreate.
        ActivityController<MovieActivity> controller = Robolectric.buildActivity(MovieActivity.class, shadowOf(mRun.game).getNextStartedActivity()).setup();
        // 5.5 s passes the 5 s guarantee, so guaranteedComplete has fired before the rotation.
        play(5500);
        waitFor("the guaranteed tracker", () -> mRun.requested("GET tracker.example/guaranteedComplete"));
        // Recreate rebuilds the activity as a rotation would. Continue must come back enabled, and
        // the guarantee must not be counted again.
        controller.recreate();
        assertTrue(((Button) view(controller.get(), "vc__include_bottom_continue_button")).isEnabled());
        play(500);
        // Real-time idling gives any second tracker request time to reach the server before the
        // count.
        idleRealTime(300);
        assertEquals(1, mRun.count("GET tracker.example/guaranteedComplete"));
    }

    @Test
    public void landingBackToGameValidatesTheView() {
        MovieActivity movie = startAd();
        // Past the guarantee, the first continue opens the landing; after the idle the second
        // continue returns to the game.
        play(5500);
        ((Button) view(movie, "vc__include_bottom_continue_button")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Button) view(movie, "vc__include_bottom_continue_button")).performClick();
        assertTrue(movie.isFinishing());
        // The disappear message is sent at once with reward 25, while the validation message is
        // polled because it comes from the complete view reply.
        assertTrue(mRun.received("BridaNo.TriggerOnViewDidDisappear {\"statusCode\":1,\"reward\":25}"));
        waitFor("the validation", () -> mRun.received("BridaNo.TriggerOnDidValidateView {\"statusCode\":1,\"reward\":25}"));
        // The complete view body carries the view code from the start reply and status OK.
        assertTrue(mRun.server.getBodies().stream().anyMatch(b -> b.contains("\"viewCode\":\"view-1\"") && b.contains("\"status\":\"OK\"")));
    }

    @Test
    public void failedCompleteViewStillEndsTheView() {
        // With complete view failing on the server, validation reports status 2 and reward 0.
        // Campaigns are still fetched a second time afterwards.
        mRun.server.setFailComplete(true);
        MovieActivity movie = startAd();
        play(5500);
        ((Button) view(movie, "vc__include_bottom_continue_button")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Button) view(movie, "vc__include_bottom_continue_button")).performClick();
        waitFor("the validation", () -> mRun.received("BridaNo.TriggerOnDidValidateView {\"statusCode\":2,\"reward\":0}"));
        waitFor("the refresh", () -> mRun.count("GET " + SERVER + "/v1/delivery/GAME1/get_campaigns") == 2);
    }

    @Test
    public void backDuringTheVideoCancels() {
        MovieActivity movie = startAd();
        play(1000);
        // Back at 1 s reports status 3 and fires the cancel tracker. The complete view is still
        // posted, but no validation message may follow.
        movie.onBackPressed();
        assertTrue(movie.isFinishing());
        assertTrue(mRun.received("BridaNo.TriggerOnViewDidDisappear {\"statusCode\":3,"));
        waitFor("the cancel tracker", () -> mRun.requested("GET tracker.example/cancel"));
        waitFor("the complete view", () -> mRun.requested("POST " + SERVER + "/v1/view/complete"));
        // Half a second more gives a late validation message the chance to arrive before its
        // absence is checked.
        play(500);
        assertFalse(mRun.received("TriggerOnDidValidateView"));
    }

    @Test
    public void downloadOutcomes() {
        // A corrupt video leaves neither the movie file nor an available placement.
        mRun.server.setCorruptVideo(true);
        init();
        download(nextDownload());
        assertFalse(BridaNo.getInstance().videoIsAvailableForPlacement("menu"));
        assertFalse(movie().exists());

        mRun.server.setCorruptVideo(false);
        // Init runs again on the same SDK with the server sending a broken video; the file is
        // still absent, and the failure is reported through the same proxy to the analytics
        // endpoint.
        mRun.server.setBrokenVideo(true);
        init();
        download(nextDownload());
        assertFalse(movie().exists());
        waitFor("the download error", () -> mRun.server.getRequests().stream().anyMatch(r -> r.startsWith("GET www.google-analytics.com/collect?") && r.contains("ea=2502")));

        // A campaign built straight from JSON with no file of its own; saveMovieOnInternalStorage
        // reports ECHECKSUM for it.
        Campaign unreadable = new Gson().fromJson("{\"advertCode\":\"ADV9\",\"videoId\":\"1\",\"videoQuality\":\"720p\",\"checkSum\":\"0\"}", Campaign.class);
        assertEquals(Campaign.Status.ECHECKSUM, ManageFile.saveMovieOnInternalStorage(mRun.game, unreadable));
    }

    @Test
    public void campaignsTimeoutIsReported() {
        // A slow campaigns reply makes the SDK report a timeout hit instead of offering campaigns.
        mRun.server.setSlowCampaigns(true);
        init();
        waitFor("the timeout report", () -> mRun.server.getRequests().stream().anyMatch(r -> r.startsWith("GET www.google-analytics.com/collect?") && r.contains("ea=2501")));
    }

    @Test
    public void connectivityWithoutNetworkOrWithAnUnknownMobileType() {
        init();
        ConnectivityManager cm = (ConnectivityManager) mRun.game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active mobile network whose subtype is NETWORK_TYPE.length, one past the array's last
        // index, makes getConnectivity answer UNKNOWN. With no active network it returns null.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // NetworkInfo has no public setter for its type name, so reflection sets it.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).setActiveNetworkInfo(mobile);
        shadowOf((TelephonyManager) mRun.game.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(Constants.NETWORK_TYPE.length);
        assertEquals("UNKNOWN", BridaNoManagerBase.getInstance().getConnectivity());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(BridaNoManagerBase.getInstance().getConnectivity());
    }

    @Test
    public void appLabelGivenAsTextFallsBackToThePackageName() {
        // With labelRes 0 the label is taken as text, and the analytics app name falls back to the
        // package name.
        mRun.game.getApplicationInfo().labelRes = 0;
        init();
        waitFor("the first launch event", () -> mRun.server.getRequests().stream().anyMatch(r -> r.contains("&an=com.bravatix.MyCuteCat&") && r.contains("ea=9500")));
    }

    @Test
    public void serverStringsOutliveAMissingKey() {
        // Settings carrying a single server string; a key that is absent from it still yields the
        // built-in English text.
        SettingsApp settings = new Gson().fromJson("{\"i18n\":{\"android_player_button_continue\":\"Continuer\"}}", SettingsApp.class);
        assertEquals("Loading", settings.getDictionnaryForKey("android_webview_loading"));
        assertEquals("Continuer", settings.getDictionnaryForKey("android_player_button_continue"));
    }

    @Test
    public void refreshRunsOnItsTimersButNotDuringAnAd() {
        // Short lifetimes from the server make refreshes repeat within the 10 s wait: at least
        // three campaign fetches and two inits.
        mRun.server.setTtl(1, 2);
        init();
        download(nextDownload());
        waitFor("the refreshes", () -> mRun.count("GET " + SERVER + "/v1/delivery/GAME1/get_campaigns") >= 3 && mRun.count("POST " + SERVER + "/v1/init/GAME1") >= 2);

        BridaNo.getInstance().playAdForPlacement(mRun.game, "menu", -1);
        waitFor("the view code", () -> currentCampaign() != null && currentCampaign().getViewCode() != null);
        // Settling first lets a request already in flight be counted in the baseline.
        idleRealTime(300);
        long campaigns = mRun.count("GET " + SERVER + "/v1/delivery/GAME1/get_campaigns");
        long inits = mRun.count("POST " + SERVER + "/v1/init/GAME1");
        // 2.5 s of real time with the ad open must add no campaign fetch and no init.
        idleRealTime(2500);
        assertEquals(campaigns, mRun.count("GET " + SERVER + "/v1/delivery/GAME1/get_campaigns"));
        assertEquals(inits, mRun.count("POST " + SERVER + "/v1/init/GAME1"));
    }

    @Test
    public void outdatedSdkWarning() {
        init();
        download(nextDownload());
        assertFalse(outdatedWarning());

        // The server now names a newer SDK version, so the second init logs the outdated warning;
        // the first did not.
        mRun.server.setLatestSdkVersion("9.9.9");
        init();
        waitFor("the warning", this::outdatedWarning);
    }

    private boolean outdatedWarning() {
        return ShadowLog.getLogsForTag("com.bridano.sdkandroid").stream().anyMatch(l -> l.type == Log.WARN && l.msg.contains("YOUR VERSION IS OUTDATED"));
    }

    @Test
    public void volumeCrossingZeroFiresMuteAndUnmute() {
        MovieActivity movie = startAd();
        // Only STREAM_MUSIC counts. Music at 5, then ring at 0 ignored, then 7, then 0 mutes, a
        // repeated 0 does not mute again, and 3 unmutes: exactly one mute and one unmute. If ring
        // counted, there would be two unmutes.
        int[][] changes = {{AudioManager.STREAM_MUSIC, 5}, {AudioManager.STREAM_RING, 0}, {AudioManager.STREAM_MUSIC, 7}, {AudioManager.STREAM_MUSIC, 0}, {AudioManager.STREAM_MUSIC, 0}, {AudioManager.STREAM_MUSIC, 3}};
        for (int[] change : changes) {
            movie.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", change[0]).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", change[1]));
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor("the unmute tracker", () -> mRun.requested("GET tracker.example/unmute"));
        idleRealTime(200);
        assertEquals(1, mRun.count("GET tracker.example/mute"));
        assertEquals(1, mRun.count("GET tracker.example/unmute"));
    }

    @Test
    public void playerErrorRemovesTheMovieAndReportsError() {
        // An error 1 s in finishes the activity, deletes the downloaded movie, reports status 2
        // and an analytics hit, and leaves the placement unavailable.
        GameRun.failPlaybackAt(1000);
        MovieActivity movie = startAd();
        play(1500);
        assertTrue(movie.isFinishing());
        assertFalse(movie().exists());
        assertTrue(mRun.received("BridaNo.TriggerOnViewDidDisappear {\"statusCode\":2,"));
        waitFor("the error report", () -> mRun.server.getRequests().stream().anyMatch(r -> r.contains("ea=1505")));
        assertFalse(BridaNo.getInstance().videoIsAvailableForPlacement("menu"));
    }

    @Test
    public void analyticsHitsCarryTheSettingsCodes() {
        startAd();
        // The first-launch event and the player screen view go to two different tracking ids, both
        // followed by the same app name, version and client id.
        waitFor("the first launch event", () -> mRun.requested("GET www.google-analytics.com/collect?v=1&tid=UA-XXXXXXXX-4&an=MyCuteCat&av=1.1.1&aiid=bridano_android_sdk&cid=device-42&t=event&ec=Info&ea=9500"));
        waitFor("the player screenview", () -> mRun.requested("GET www.google-analytics.com/collect?v=1&tid=UA-XXXXXXXX-1&an=MyCuteCat&av=1.1.1&aiid=bridano_android_sdk&cid=device-42&t=screenview&cd=VideoPlayer"));
    }

    @Test
    public void callbackSetBeforeTheTwoArgumentInitAndVerboseLogs() {
        // An array, so the anonymous callback can change the count.
        final int[] updates = {0};
        BridaNo.getInstance().setVerboseTag(true);
        // The callback is set before the two-argument init, which takes none, and campaign updates
        // still reach it.
        BridaNo.getInstance().setBridaNoCallBack(new BridaNoCallBack() {
            public void bridaNoCampaignsUpdate() {
                updates[0]++;
            }

            public void bridaNoDidValidateView(HashMap<BridaNoBase.VCData, String> data) {
            }

            public void bridaNoViewDidDisappearWithViewInformation(HashMap<BridaNoBase.VCData, String> data) {
            }

            public void bridaNoViewWillAppear() {
            }
        });
        BridaNo.getInstance().init(mRun.game, "GAME1");
        download(nextDownload());
        assertTrue(updates[0] > 0);
        // With verbose on, init logs its start at INFO under the SDK tag.
        assertTrue(ShadowLog.getLogsForTag("com.bridano.sdkandroid").stream().anyMatch(l -> l.type == Log.INFO && l.msg.startsWith("Initialisation of the Android BridaNo SDK")));
    }

    @Test
    public void downloadsReachTheCampaignsOnlyBetweenOnStartAndOnStop() {
        init();
        Intent download = nextDownload();
        // After onStop the downloaded video is not taken up by the campaigns, so
        // playAdForPlacement starts no activity.
        BridaNo.getInstance().onStop();
        download(download);
        BridaNo.getInstance().playAdForPlacement(mRun.game, "menu", -1);
        assertNull(shadowOf(mRun.game).getNextStartedActivity());

        // After onStart the same intent is run again, and this time the ad opens.
        BridaNo.getInstance().onStart();
        download(download);
        BridaNo.getInstance().playAdForPlacement(mRun.game, "menu", -1);
        mRun.openAd();
    }
}
