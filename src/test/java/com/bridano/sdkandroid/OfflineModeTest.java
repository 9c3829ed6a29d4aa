/*
 * Tests the offline flow: the SDK is initialised with the offline game code, and each test plays
 * the bundled campaign through the real activities. setUp builds a fresh GameRun, which resets the
 * network queue singleton and points the proxy at the local server. It then creates the Unity
 * bridge before init, so the bridge can serve as the callback. Assertions read views by resource
 * name, or the messages the bridge sent through UnitySendMessage.
 */
package com.bridano.sdkandroid;

import static com.bridano.sdkandroid.GameRun.play;
import static com.bridano.sdkandroid.GameRun.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.bridano.sdkandroid.core.BridaNoBase;
import com.bridano.sdkandroid.core.BridaNoManagerBase;
import com.bridano.sdkandroid.core.UserInfos;
import com.bridano.sdkandroid.unity.BridaNo;
import com.bridano.sdkandroid.unity.FullScreenPlayerActivity;
import com.bridano.sdkandroid.unity.MovieActivity;
import com.bridano.sdkandroid.unity.WebViewActivity;
import com.bridano.unitybridge.VCUnityBridge;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Offline mode: the game's own res/raw/dictionnary.json and bundled video, no server.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest {

    /**
     * A new GameRun per test; its activity is the game that hosts the SDK and starts the player.
     */
    private GameRun mRun;

    @Before
    public void setUp() throws Exception {
        mRun = new GameRun();
        VCUnityBridge.InitializeInstance();
        // Every test starts from this init, so the bundled campaigns are already loaded before the
        // test body runs.
        BridaNo.getInstance().init(mRun.game, "*-VCOfflineMode-*", VCUnityBridge.GetInstance());
    }

    @After
    public void tearDown() {
        mRun.stop();
    }

    /**
     * Plays 5.2 s, just past the 5 s timer the player shows at start, so continue is enabled. It
     * then clicks continue once and idles, so the landing views exist before the caller clicks
     * them.
     */
    private MovieActivity playToLanding() {
        BridaNo.getInstance().playAdForPlacement(mRun.game, "menu", -1);
        MovieActivity movie = mRun.openAd();
        play(5200);
        Button continueButton = view(movie, "vc__include_bottom_continue_button");
        continueButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return movie;
    }

    @Test
    public void initOffersOnlyTheBundledPlacement() {
        // Only menu has a bundled campaign; any other placement name is reported unavailable.
        assertTrue(BridaNo.getInstance().videoIsAvailableForPlacement("menu"));
        assertFalse(BridaNo.getInstance().videoIsAvailableForPlacement("other"));
    }

    @Test
    public void playEnablesContinueAfterTheGuaranteedDurationThenLands() {
        BridaNo.getInstance().playAdForPlacement(mRun.game, "menu", -1);
        // Asserted before openAd, so the will-appear message is sent while playAdForPlacement
        // itself runs, before the player activity exists.
        assertTrue(mRun.received("TriggerOnViewWillAppear"));
        MovieActivity movie = mRun.openAd();
        assertEquals("Watch the video", ((TextView) view(movie, "vc__player_txtview_header_txt")).getText().toString());
        // The timer starts at the guaranteed duration in whole seconds, 5 here, and continue stays
        // disabled until it runs out.
        assertEquals("5", ((TextView) view(movie, "vc__include_bottom_text_view_timer")).getText().toString());
        Button continueButton = view(movie, "vc__include_bottom_continue_button");
        assertFalse(continueButton.isEnabled());

        // At 4 s one second is still left, so continue is off; the extra 1.2 s crosses the 5 s
        // mark and enables it.
        play(4000);
        assertFalse(continueButton.isEnabled());
        play(1200);
        assertTrue(continueButton.isEnabled());

        continueButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same activity now shows the landing, whose header gives the bundled campaign's
        // reward of 3 gems.
        assertEquals("You won 3 gems!", ((TextView) view(movie, "vc__player_txtview_header_txt")).getText().toString());
    }

    @Test
    public void campaignWithoutLeadUrlOpensNothing() {
        // Switches to landscape, so the layouts used for the clicks below come from the landscape
        // resources.
        RuntimeEnvironment.setQualifiers("+land");
        BridaNo.getInstance().playAdForPlacement(mRun.game, "shop", -1);
        MovieActivity movie = mRun.openAd();
        play(5200);
        // Every target that could open a link is tried in turn: the detail button on the player,
        // then the image, the informations button and the overlay on the landing. With no lead URL
        // none of them starts an activity.
        view(movie, "vc__include_bottom_detail_button").performClick();
        view(movie, "vc__include_bottom_continue_button").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view(movie, "vc__landing_image_view").performClick();
        view(movie, "vc__fragment_landing_action_btn_informations").performClick();
        view(movie, "vc__overlay_landing_layout").performClick();
        assertNull(shadowOf(movie).getNextStartedActivity());
    }

    @Test
    public void playerErrorReportsError() {
        // Playback errors 1 s in, and play(1500) passes that point. The activity finishes, and the
        // message carries status 2 with the campaign's reward of 3.
        GameRun.failPlaybackAt(1000);
        BridaNo.getInstance().playAdForPlacement(mRun.game, "menu", -1);
        MovieActivity movie = mRun.openAd();
        play(1500);
        assertTrue(movie.isFinishing());
        assertTrue(mRun.received("TriggerOnViewDidDisappear {\"statusCode\":2,\"reward\":3}"));
    }

    @Test
    public void bridgeHandsOnMissingValues() {
        // A null gender reaches setGender and falls back to unknown, while the app id is still
        // stored.
        VCUnityBridge.UpdateUserInfos("player-7", "1991", null);
        assertEquals("player-7", BridaNoManagerBase.getInstance().getUserInfos().getUserAppId());
        assertEquals(UserInfos.Gender.VC_USER_GENDER_UNKNOWN, BridaNoManagerBase.getInstance().getUserInfos().getGender());

        // Empty maps give the bridge no values at all. It still sends both messages, with status 2
        // and reward 0 in place of what is missing.
        VCUnityBridge.GetInstance().bridaNoDidValidateView(new HashMap<BridaNoBase.VCData, String>());
        VCUnityBridge.GetInstance().bridaNoViewDidDisappearWithViewInformation(new HashMap<BridaNoBase.VCData, String>());
        assertTrue(mRun.received("BridaNo.TriggerOnDidValidateView {\"statusCode\":2,\"reward\":0}"));
        assertTrue(mRun.received("BridaNo.TriggerOnViewDidDisappear {\"statusCode\":2,\"reward\":0}"));
    }

    @Test
    public void backToGameReportsSuccessWithTheReward() {
        // Continue on the landing returns to the game: the activity finishes, and status 1 reports
        // the view as successful.
        MovieActivity movie = playToLanding();
        ((Button) view(movie, "vc__include_bottom_continue_button")).performClick();
        assertTrue(movie.isFinishing());
        assertTrue(mRun.received("TriggerOnViewDidDisappear {\"statusCode\":1,\"reward\":3}"));
    }

    @Test
    public void backDuringTheVideoCancels() {
        BridaNo.getInstance().playAdForPlacement(mRun.game, "menu", -1);
        MovieActivity movie = mRun.openAd();
        // Back at 1 s, before the 5 s guarantee, ends the view with status 3, yet the reward field
        // still carries the campaign's 3.
        play(1000);
        movie.onBackPressed();
        assertTrue(movie.isFinishing());
        assertTrue(mRun.received("TriggerOnViewDidDisappear {\"statusCode\":3,\"reward\":3}"));
    }

    @Test
    public void landingActions() {
        MovieActivity movie = playToLanding();

        // Informations shows the overlay text. Social then hides that text and shows only the
        // network buttons the campaign has links for, two of the four here.
        view(movie, "vc__fragment_landing_action_btn_informations").performClick();
        assertEquals(View.VISIBLE, view(movie, "vc__overlay_landing_text_view").getVisibility());
        assertEquals("The cutest cat game.", ((TextView) view(movie, "vc__overlay_landing_text_view")).getText().toString());

        view(movie, "vc__fragment_landing_action_btn_social").performClick();
        assertEquals(View.GONE, view(movie, "vc__overlay_landing_text_view").getVisibility());
        assertEquals(View.VISIBLE, view(movie, "vc__overlay_landing_facebook_button").getVisibility());
        assertEquals(View.GONE, view(movie, "vc__overlay_landing_twitter_button").getVisibility());
        assertEquals(View.GONE, view(movie, "vc__overlay_landing_google_button").getVisibility());
        assertEquals(View.VISIBLE, view(movie, "vc__overlay_landing_youtube_button").getVisibility());

        // Reload opens the full-screen player on the video file kept in the app's files directory.
        view(movie, "vc__fragment_landing_action_btn_reload").performClick();
        FullScreenPlayerActivity replay = GameRun.open(movie, FullScreenPlayerActivity.class);
        VideoView video = view(replay, "vc__fullscreen_player_video_view");
        assertEquals(movie.getFilesDir() + "/OFF1-7-720p.mp4", shadowOf(video).getVideoPath());

        // Share goes through a chooser that wraps a text intent holding the campaign's share link.
        view(movie, "vc__fragment_landing_action_btn_share").performClick();
        Intent share = shadowOf(movie).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("http://share.example/cutecat", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // Unlike the player's detail link in OnlineTest, the landing's detail link names the
        // Landing page and adds shared=0.
        view(movie, "vc__include_bottom_detail_button").performClick();
        WebViewActivity web = GameRun.open(movie, WebViewActivity.class);
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://lead.example/offer?placement=menu&page=Landing&shared=0", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void webViewMenuOpensTheCampaignLinks() {
        MovieActivity movie = playToLanding();
        view(movie, "vc__include_bottom_detail_button").performClick();
        WebViewActivity web = GameRun.open(movie, WebViewActivity.class);
        // The action bar shows the loading string before any page has finished.
        assertEquals("Loading", web.getActionBar().getTitle().toString());

        // The overflow item is clicked by its id name. Its popup lists the campaign's link first,
        // then share and open in browser.
        shadowOf(web).clickMenuItem(web.getResources().getIdentifier("action_overflow", "id", web.getPackageName()));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertEquals(3, menu.size());
        assertEquals("Cat shop", menu.getItem(0).getTitle().toString());
        assertEquals("Share", menu.getItem(1).getTitle().toString());
        assertEquals("Open in browser", menu.getItem(2).getTitle().toString());

        // Robolectric's package manager resolves nothing by default, so a handler is registered
        // for the shop URL's view intent before the item is clicked.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/cutecat"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(web.getPackageManager()).addResolveInfoForIntent(browser, info);
        // Clicking the first item starts a plain view intent on the campaign link.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(0));
        Intent opened = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://shop.example/cutecat", opened.getDataString());
    }
}
