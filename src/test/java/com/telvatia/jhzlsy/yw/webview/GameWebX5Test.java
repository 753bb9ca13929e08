/*
 * Exercises GameWebX5 in the state the app reaches it. setUp builds the splash, takes the intent
 * it started and builds the game activity with it. The tests then drive the page through its
 * WebViewClient and through the JavaScript interface registered as "android". They check loaded
 * urls, dialogs, toasts and the entries RealtimeLogManager stored. reset runs before and after
 * each test, so no server url is set and the entries stay in the log store, where logged reads
 * them.
 */
package com.telvatia.jhzlsy.yw.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvatia.jhzlsy.yw.R;
import com.telvatia.jhzlsy.yw.SplashActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

import app.core.RealtimeLogManager;
import app.core.RealtimeLogManagerTest;

@RunWith(RobolectricTestRunner.class)
public class GameWebX5Test {
    /**
     * The url the game page is expected to load first and again on reload.
     */
    private static final String GAME_URL = "https://game.example/web-mobile/";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GameWebX5> controller;
    private GameWebX5 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    /** Starts the game page the way the app does: from the splash screen. */
    @Before
    public void setUp() {
        RealtimeLogManagerTest.reset();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(GameWebX5.class, intent).setup();
        activity = controller.get();
        // The WebView is expected at index 0 of the wvGame group.
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.wvGame)).getChildAt(0);
        shadowWebView = shadowOf(webView);
    }

    @After
    public void tearDown() {
        RealtimeLogManagerTest.reset();
    }

    /** The entries the page has logged so far; with no server set they wait in the log store. */
    private static String logged() throws Exception {
        RealtimeLogManager manager = RealtimeLogManager.getInstance();
        // Draining rtlHandler lets entries still queued there be written before the files are
        // read.
        RealtimeLogManagerTest.drain(manager.rtlHandler);
        JSONArray all = new JSONArray();
        // Joins the data arrays of every stored file into one JSON string, so tests can search it
        // with contains.
        for (File file : manager.logStore.listFiles()) {
            JSONArray data = manager.logStore.readFile(file.getName()).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                all.put(data.get(i));
            }
        }
        return all.toString();
    }

    private GameWebX5.JavascriptInterface page() {
        return (GameWebX5.JavascriptInterface) shadowWebView.getJavascriptInterface("android");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsTheGameAndItsControlsReloadAndGoBack() {
        assertEquals(GAME_URL, shadowWebView.getLastLoadedUrl());
        assertNotNull(page());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        activity.findViewById(R.id.title_bar_back_imv).performClick();
        // The back button is expected to call the page's onAdend function rather than leave the
        // activity.
        assertEquals("javascript:onAdend()", shadowWebView.getLastLoadedUrl());
        activity.findViewById(R.id.iv_reload).performClick();
        assertEquals(GAME_URL, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void aWeixinLinkLeavesForAnotherApp() {
        // A true result means the WebView does not load the link itself, so the last loaded url is
        // still the game's.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?x=1"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://wap/pay?x=1", intent.getDataString());
        assertEquals(GAME_URL, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void aFinishedPageIsLoggedAndStartsTheBannerCycleUntilDestroyed() throws Exception {
        ViewGroup banner = activity.findViewById(R.id.banner);
        WebViewClient client = shadowWebView.getWebViewClient();
        client.onPageFinished(webView, GAME_URL);
        // Finishing the page twice must still start only one banner cycle; the count of bannerplay
        // below checks this.
        client.onPageFinished(webView, GAME_URL);
        assertTrue(logged().contains("action_game_start"));
        // After 3 s of looper time, one banner view is in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, banner.getChildCount());
        View first = banner.getChildAt(0);
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
        // number of occurrences. For example, "xbannerplayy" splits into 2 pieces and counts 1.
        assertEquals(1, logged().split("bannerplay", -1).length - 1);

        // Another 8 s of looper time replaces the banner view with a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        View second = banner.getChildAt(0);
        assertNotSame(first, second);

        // After destroy, even a new page finish must not restart the cycle: the banner view stays
        // the same and no message 24 is waiting in mHandler.
        controller.pause().stop().destroy();
        client.onPageFinished(webView, "about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertSame(second, banner.getChildAt(0));
        assertFalse(activity.mHandler.hasMessages(24));
    }

    @Test
    public void adcall999ShowsAnInterstitialUntilClosed() throws Exception {
        // The page's call runs as work posted to the main looper, so idle is needed before a
        // dialog exists.
        page().adcall(999);
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.dismiss();
        idle();
        // After the dismiss, the store holds the show, the close and the interstitial type.
        String logged = logged();
        assertTrue(logged.contains("cpplay"));
        assertTrue(logged.contains("\"ad_show\""));
        assertTrue(logged.contains("\"ad_close\""));
        assertTrue(logged.contains("\"interstitial\""));
    }

    @Test
    public void adcallShowsARewardedVideoThatRewardsThePageOnClose() throws Exception {
        page().adcall(3);
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // While the video dialog is showing, the page has not been called back yet; closing it
        // loads onAdEnd3.
        assertEquals(GAME_URL, shadowWebView.getLastLoadedUrl());
        ad.dismiss();
        idle();
        assertEquals("javascript:onAdEnd3()", shadowWebView.getLastLoadedUrl());
        String logged = logged();
        assertTrue(logged.contains("\"ad_request\""));
        assertTrue(logged.contains("\"ad_close\""));
        assertTrue(logged.contains("\"reward_video\""));
    }

    @Test
    public void aRewardedVideoWithoutNetworkFailsWithAToast() {
        // With no active network, the rewarded ad fails with this toast and leaves no dialog
        // showing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page().adcall(3);
        idle();
        assertEquals("加载广告失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
