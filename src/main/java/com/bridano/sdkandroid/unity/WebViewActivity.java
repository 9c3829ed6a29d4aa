/*
 * Shows a campaign web page in a full-screen WebView and adds an optional action menu for sharing,
 * opening a browser or following campaign links. onCreate reads the URL, the serialized settings
 * and campaign, and a player bundle from the launching intent. It then configures the WebView,
 * loads the URL and keeps all navigation inside the view. When the campaign enables it, the
 * overflow action opens a popup built from the campaign's custom links and its share and browser
 * entries. onPopupMenuItemClick matches the chosen entry back by its title and fires the matching
 * click tracker. mSettingsApp and mCampaign are set in onCreate and read by the menu, popup and
 * WebView callbacks.
 */
package com.bridano.sdkandroid.unity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.CustomLink;
import com.bridano.sdkandroid.core.SettingsApp;
import com.bridano.sdkandroid.core.Tracker;
import com.bridano.sdkandroid.core.BridaNoManagerBase;

public class WebViewActivity extends FragmentActivity
{

    /**
     * Intent extra keys read in onCreate; the campaign and settings extras must hold Serializable
     * Campaign and SettingsApp objects, because onCreate casts them without checking.
     */
    public static final String KEY_URL = "urlWebview";

    public static final String KEY_CAMPAIGN = "campaign";
    public static final String KEY_SETTINGS_APP = "settingsApp";

    private SettingsApp mSettingsApp;
    private Campaign mCampaign;

    private WebView mWebView;

    public static final String TYPE_SEND = "text/plain";
    private Bundle playerBundle = null;

    /**
     * Opens a chooser for a plain-text ACTION_SEND; urlClean is sent as the text only when text is
     * null, and title becomes the chooser heading.
     */
    public static void startShare(Context context, String subject, String text, String title, String urlClean)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType(TYPE_SEND);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text != null ? text : urlClean);
        context.startActivity(Intent.createChooser(intent, title));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name in the host package at runtime; it is replaced later in
        // this method by the WebView itself.
        setContentView(getResources().getIdentifier("vc__activity_web_view", "layout", getPackageName()));

        if (getIntent().getExtras() == null)
        {
            finish();
        }

        // Get and set settings and listener for the webview
        String url = getIntent().getStringExtra(WebViewActivity.KEY_URL);
        // mSettingsApp is used for the action bar title before any page loads, so the launching
        // intent has to supply it.
        mSettingsApp = (SettingsApp) getIntent().getSerializableExtra(WebViewActivity.KEY_SETTINGS_APP);
        mCampaign = (Campaign) getIntent().getSerializableExtra(WebViewActivity.KEY_CAMPAIGN);
        playerBundle = getIntent().getBundleExtra(PlayerFragment.TAG_BUNDLE_SAVED);

        mWebView = new WebView(this);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // getActionBar exists only from API 11, so on older devices no title is set; until a page
        // finishes the title is a localized loading text from the settings dictionary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if (getActionBar() != null)
            {
                getActionBar().setTitle(mSettingsApp.getDictionnaryForKey("android_webview_loading"));
                getActionBar().setDisplayShowHomeEnabled(false);
            }
        }

        mWebView.loadUrl(url);
        mWebView.setWebViewClient(new WebViewClient()
        {
            // Loading the URL in this same view and returning true keeps every link inside the
            // WebView rather than handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null)
                {
                    // The campaign's own webview title wins; only when it is null is the loaded
                    // page's title shown.
                    getActionBar().setTitle(mCampaign.getWebviewTitle() == null ? view.getTitle()
                            : mCampaign.getWebviewTitle());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Each load failure is sent as error event 2506, with a message that joins the
                // class name, failing URL, error code, description, campaign code and placement
                // code.
                Analytics analytics = new Analytics();
                analytics
                        .sendAnalytics(
                                BridaNoManager.getInstance().getActivity(),
                                Analytics.EventType.ERROR,
                                Analytics.EventCategory.Error,
                                BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(),
                                "2506 : WebView load failed",
                                WebViewActivity.class.getSimpleName() + " - " + failingUrl + " - " + errorCode + " - "
                                        + description + " - " + mCampaign.getCampaignCode() + " - "
                                        + mCampaign.getPlacementCode(), BridaNoManager.getInstance().getUserInfos()
                                        .getAppName());
            }
        });

        WebChromeClient webChromeClient = new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int progress)
            {
            }

            public void onReceivedIcon(WebView view, Bitmap icon)
            {
                super.onReceivedIcon(view, icon);

            }
        };

        mWebView.setWebChromeClient(webChromeClient);
        setContentView(mWebView);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the activity directly instead of stepping back through the WebView's page
        // history.
        finish();
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu resource is inflated only when the campaign enables the overflow action and the
        // device runs API 10 or higher; returning true still shows the menu in the other cases.
        if (mCampaign.isDisplayActionOverflowEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            getMenuInflater().inflate(getResources().getIdentifier("vc__menu_web_view", "menu", getPackageName()), menu);
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The overflow id is resolved by name, and the popup is anchored to that view only from
        // API 11, where PopupMenu exists.
        if (id == getResources().getIdentifier("action_overflow", "id", getPackageName())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            View view = findViewById(getResources().getIdentifier("action_overflow", "id", getPackageName()));

            this.showPopup(view);
        }

        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showPopup(View v)
    {
        // Opening the popup fires the action-button tracker by itself, before the user picks any
        // entry.
        Tracker tracker = new Tracker();
        tracker.sendTracker(BridaNoManagerBase.getInstance().getActivity(), mSettingsApp.replaceParameters(
                mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdWebViewClickThruActionButton), mCampaign), WebViewActivity.class.getSimpleName());

        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                return onPopupMenuItemClick(item);
            }
        });

        // Ids start at 1 and rise by one per entry, with order set to id times 100, so custom
        // links come first, then share, then browser; with two custom links, share gets id 3 and
        // order 300, and browser gets id 4 and order 400.
        int i = 1;

        if (mCampaign.getCustomActivities() != null && mCampaign.getCustomActivities().length > 0)
        {
            for (CustomLink customLink : mCampaign.getCustomActivities())
            {
                popup.getMenu().add(0, i, i * 100, customLink.getTitle());
                ++i;
            }
        }

        if (mCampaign.isPresentShareOptionEnabled())
        {
            popup.getMenu().add(0,
                    i,
                    i * 100,
                    mSettingsApp.getDictionnaryForKey("android_webview_actionsheet_share"));
            ++i;
        }

        if (mCampaign.isPresentBrowserOptionEnabled())
        {
            popup.getMenu().add(0, i, i * 100,
                    mSettingsApp.getDictionnaryForKey("android_webview_actionsheet_browser"));
        }

        popup.show();
    }

    /**
     * Entries are told apart by title, not by id, and the checks run in the order share, browser,
     * then custom links, so a custom link titled like the share or browser label is handled as
     * that entry.
     */
    public boolean onPopupMenuItemClick(MenuItem menuItem)
    {
        boolean handled = false;
        String title = menuItem.getTitle().toString();

        if (title.equals(mSettingsApp.getDictionnaryForKey("android_webview_actionsheet_share")))
        {
            // The share subject is the campaign share string, and the text is the campaign share
            // URL or the current page URL; the empty last argument is used only if that text is
            // null.
            startShare(this,
                    mCampaign.getShareString(),
                    mCampaign.getShareUrl() != null ? mCampaign.getShareUrl() : mWebView.getUrl(),
                    mSettingsApp.getDictionnaryForKey("android_webview_actionsheet_share"),
                    "");

            Tracker tracker = new Tracker();
            tracker.sendTracker(BridaNoManagerBase.getInstance().getActivity(), mSettingsApp.replaceParameters(
                    mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdWebViewClickThruShareButton), mCampaign), WebViewActivity.class.getSimpleName());

            handled = true;

        }
        else if (title.equals(mSettingsApp.getDictionnaryForKey("android_webview_actionsheet_browser")))
        {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            // With no campaign browser URL, the page currently shown in the WebView is opened
            // instead.
            if (mCampaign.getBrowserUrl() == null)
            {
                intent.setData(Uri.parse(mWebView.getUrl()));
            }
            else
            {
                intent.setData(Uri.parse(mCampaign.getBrowserUrl()));
            }
            startActivity(intent);

            Tracker tracker = new Tracker();
            tracker.sendTracker(BridaNoManagerBase.getInstance().getActivity(), mSettingsApp.replaceParameters(
                    mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdWebViewClickThruBrowserButton), mCampaign), WebViewActivity.class.getSimpleName());

            handled = true;

        }
        else
        {
            // The first custom link whose title matches is opened and returns true at once; if
            // none match, a toast shows the title and the method returns false.
            for (CustomLink customLink : mCampaign.getCustomActivities())
            {
               if (title.equals(customLink.getTitle()))
              {
                  // Open custom url
                  Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                  intent.setData(Uri.parse(customLink.getUrl()));
                  // The link is started only if some installed app can handle it; otherwise error
                  // event 2508 is sent with the link URL and the campaign text, and the
                  // custom-activity tracker fires in both cases.
                  if (intent.resolveActivity(getPackageManager()) != null)
                  {
                      startActivity(intent);
                  }
                  else
                  {
                      Analytics analytics = new Analytics();
                      analytics
                              .sendAnalytics(
                                      BridaNoManagerBase.getInstance().getActivity(),
                                      Analytics.EventType.ERROR,
                                      Analytics.EventCategory.Error,
                                      BridaNoManagerBase.getInstance().getSetting().getAnalyticsErrorLogCode(),
                                      "2508 : URL not supported",
                                      LandingFragment.class.getSimpleName() + " - " + customLink.getUrl() + " - "
                                              + mCampaign.toString(), BridaNoManagerBase.getInstance().getUserInfos()
                                              .getAppName());
                  }

                  Tracker tracker = new Tracker();
                  tracker.sendTracker(BridaNoManagerBase.getInstance().getActivity(), mSettingsApp.replaceParameters(
                          mCampaign.getTrackerURLFromName(Campaign.TrackersType.AdWebViewClickThruCustomActivity), mCampaign), WebViewActivity.class.getSimpleName());
                  return true;
               }
            }
            Toast.makeText(getApplicationContext(), menuItem.getTitle().toString(), Toast.LENGTH_SHORT).show();
        }

        // True only after the share or browser branch; a matched custom link has already returned.
        return handled;
    }
}
