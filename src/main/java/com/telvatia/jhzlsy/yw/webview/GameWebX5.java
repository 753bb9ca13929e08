/*
 * Hosts a web game in the com.tencent.smtt WebView and serves ad requests from the page through
 * LySdk. The URL comes from the intent extra that startActivity writes, and falls back to a
 * default when the extra is absent. Page script calls adcall on the bridge exposed as "android":
 * code 999 requests an interstitial and any other code a reward video. A reward is returned to the
 * page by running a JavaScript function. After each page finish, a Handler loop loads a banner
 * every 8 seconds until the activity is destroyed. Lifecycle, permission and activity-result
 * callbacks are forwarded to LySdk.
 */
package com.telvatia.jhzlsy.yw.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;

import com.telvatia.jhzlsy.yw.R;
import com.telvatia.jhzlsy.yw.XApplication;
import com.telvatia.jhzlsy.yw.base.BaseActivity;
import com.telvatia.jhzlsy.yw.util.ScreenUtils;
import com.telvatia.jhzlsy.yw.util.ToastUtils;
import com.telvatia.jhzlsy.yw.widget.dialog.CommenDialog;
import com.lygame.wrapper.interfaces.IBannerAdCallback;
import com.lygame.wrapper.interfaces.IBannerAdController;
import com.lygame.wrapper.interfaces.IBannerAdLoadCallback;
import com.lygame.wrapper.interfaces.IInterstitialAdController;
import com.lygame.wrapper.interfaces.IInterstitialAdLoadCallback;
import com.lygame.wrapper.interfaces.IInterstitialAdPlayCallback;
import com.lygame.wrapper.interfaces.ILyEventListener;
import com.lygame.wrapper.interfaces.IRewardVideoController;
import com.lygame.wrapper.interfaces.IRewardVideoLoadCallback;
import com.lygame.wrapper.interfaces.IRewardVideoPlayCallback;
import com.lygame.wrapper.interfaces.LySdkEvent;
import com.lygame.wrapper.sdk.LySdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class GameWebX5 extends BaseActivity {


    /**
     * Ad unit ids passed to the LySdk load calls. The interstitial and reward ids are also sent as
     * the value of the request log.
     */
    private static final String BANNER_AD_ID = "YOUR_BANNER_AD_ID";
    private static final String INTERSTITIAL_AD_ID = "YOUR_INTERSTITIAL_AD_ID";
    private static final String REWARD_VIDEO_AD_ID = "YOUR_REWARD_VIDEO_AD_ID";
    /**
     * Default game URL. startActivity and initWebView also both use this string as the intent
     * extra key, so the two must keep using the same constant.
     */
    private static final String GAME_URL = "https://game.example/web-game/";


    CommenDialog commenDialog;
    @BindView(R.id.wvGame)
    WebView mWebView;
    @BindView(R.id.title_bar_back_imv)
    ImageView titleBarBackImv;
    @BindView(R.id.iv_reload)
    ImageView mIvReload;
    @BindView(R.id.banner)
    RelativeLayout mRlBanner;
    WebSettings mWebSettings;
    /**
     * Time the reward video began showing, in milliseconds. A value of 0 means no video is
     * currently showing.
     */
    private long rewardVideoStart = 0L;
    boolean isRecive = false;
    /**
     * Starts as the default URL and is replaced by the intent extra in initWebView. The reload
     * button loads whatever value it holds.
     */
    private String gameUrl = GAME_URL;

    // 定时加载 banner 广告
    protected Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each delivery of message 24 loads one banner into mRlBanner. The load is skipped
            // while the field is null, for example after the bindings have been cleared.
            if (mRlBanner!=null){
                LySdk.loadBannerAd(GameWebX5.this, mRlBanner, BANNER_AD_ID, new IBannerAdLoadCallback() {
                    @Override
                    public void onFailed(int statusCode, String msg) {
                        //banner广告加载失败
                        Log.e("test", "BannerAd 错误-----   " + statusCode + "        " + msg);
                    }

                    @Override
                    public void onLoaded(IBannerAdController iBannerAdController) {
                        //banner广告加载成功
                        iBannerAdController.show(new IBannerAdCallback() {
                            @Override
                            public void onAdClick() {

                            }

                            @Override
                            public void onAdShow() {
                                // A play event is logged every time a banner reports that it was
                                // shown.
                                LySdk.sendLog("action_game_ad_play", "bannerplay", "");
                            }
                        });
                    }
                });
            }

            // Reschedules itself, so the loop keeps running until removeMessages(24) is called.
            // With the first message sent 3 s after a page finish, banners load at 3, 11, 19 s and
            // so on.
            mHandler.sendEmptyMessageDelayed(24, 8 * 1000);

            return false;
        }
    });

    ILyEventListener iLyEventListener = new ILyEventListener() {
        @Override
        public void onReceiveEvent(LySdkEvent lySdkEvent, String s, boolean b, String s1) {
            switch (lySdkEvent) {
                case EVENT_INIT_RESULT:
                    Log.e("test", "初始化完成");
                    break;
                case EVENT_INSTALLED:
                    // On an install event, the open-app command is sent only when running on a
                    // cloud device. Other event types are ignored.
                    if (LySdk.isCloudDevice()) {
                        LySdk.sendOpenAppCmd();
                    }
                    break;
            }
        }
    };

    @Override
    public void initView() {

        // LySdk is initialised first with the listener, and onDestroy unregisters that same
        // listener.
        LySdk.init(this, iLyEventListener);
        titleBarBackImv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button does not close the activity. Instead it runs the page's onAdend
                // function.
                mWebView.loadUrl("javascript:onAdend()");

            }
        });
        mIvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloading triggers onPageFinished again, which restarts the banner schedule.
                mWebView.loadUrl(gameUrl);
            }
        });
        initWebView();
    }


    public static void startActivity(Context context, String url) {
        // The URL travels under the GAME_URL key, which initWebView reads back.
        context.startActivity(new Intent(context, GameWebX5.class).putExtra(GAME_URL, url));
    }



    private void initWebView() {

        TbsDownloader.needDownload(getApplicationContext(), false);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // Colours the status bar with R.color.app_bule and sets black status-bar text through the
        // BaseActivity helper.
        statusBarUtilsBase(R.color.app_bule);
        titleBarBackImv.setVisibility(View.VISIBLE);

        // 允许使用js 脚本
        mWebSettings = mWebView.getSettings();
        // JavaScript must be enabled both for the game and for the "android" bridge below.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setAllowFileAccess(true);

        mWebSettings.setSupportZoom(false);
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setUseWideViewPort(false);

        mWebSettings.setSupportMultipleWindows(true);// 容许打开多窗口或是新窗口
        mWebSettings.setDefaultTextEncodingName("utf-8");// 设置默认编码
        mWebSettings.setAppCacheEnabled(false);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setGeolocationEnabled(true);// 设置定位
        mWebSettings.setCacheMode(0);

        // 供页面 js 调用
        mWebView.addJavascriptInterface(new JavascriptInterface(this), "android");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, HTTP sub-resources are blocked on an HTTPS page. The
            // framework's constant is passed to the com.tencent.smtt settings.
            mWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // A null URL returns false, leaving it to the WebView.
                if (url == null)
                    return false;
                try {
                    // WeChat and Alipay scheme links cannot load as pages, so they are handed to
                    // the system through ACTION_VIEW. Returning true stops the WebView from trying
                    // to load them.
                    if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    // Reached when startActivity throws, for example when no installed app handles
                    // the scheme. The link is still consumed.
                    ToastUtils.showToast("未安装对应的应用");
                    return true;
                }
                return super.shouldOverrideUrlLoading(mWebView, url);
            }

            @Override
            public void onLoadResource(WebView webView, String s) {
                super.onLoadResource(webView, s);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String s, boolean b) {
                super.doUpdateVisitedHistory(webView, s, b);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                // A page can finish loading after the activity is destroyed. Returning here keeps
                // the banner loop from being started in that case.
                if (isDestroyed()) {
                    return;
                }
                LySdk.sendLog("action_game_start ", "", System.currentTimeMillis() + "");
                // Removing any pending message before sending a new one keeps a single banner loop
                // when the page finishes more than once, as happens on reload. The first banner
                // loads 3 s after the finish.
                mHandler.removeMessages(24);
                mHandler.sendEmptyMessageDelayed(24, 3 * 1000);

            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());

        // The extra overrides the default only when it is present.
        if (getIntent().hasExtra(GAME_URL)) {
            gameUrl = getIntent().getStringExtra(GAME_URL);
        }
        mWebView.loadUrl(gameUrl);
    }


    /**
     * 供页面 js 调用的接口
     */
    @SuppressLint("JavascriptInterface")
    public class JavascriptInterface {
        private Context context;

        public JavascriptInterface(Context context) {
            this.context = context;
        }

        @android.webkit.JavascriptInterface
        public void AndroidcallJS() {
        }

        /**
         * Called from page script with an ad request code. The value 999 shows an interstitial.
         * Any other value plays a reward video and is echoed back in the name of the reward
         * callback function.
         */
        @android.webkit.JavascriptInterface
        public void adcall(int count) {
            if (count == 999) {
                Log.e("test", "插屏广告 ------  ");

                // The screen width is passed as both the width and the height, so the requested
                // interstitial is a square.
                int screenWidth = ScreenUtils.getScreenWidth(GameWebX5.this);
                LySdk.sendLog("action_game_ad_req", "cp", INTERSTITIAL_AD_ID);
                LySdk.loadInterstitialAd(GameWebX5.this, INTERSTITIAL_AD_ID, screenWidth, screenWidth, new IInterstitialAdLoadCallback() {
                    @Override
                    public void onFailed(int errCode, String reason) {
                        //广告加载失败回调
                        Log.e("test", "插屏加载失败" + errCode + "      " + reason);
                    }

                    @Override
                    public void onLoaded(IInterstitialAdController iInterstitialAdController) {
                        //广告加载成功回调
                        Log.e("test", "插屏加载成功");
                        iInterstitialAdController.show(new IInterstitialAdPlayCallback() {
                            @Override
                            public void onAdShow() {
                                LySdk.sendLog("action_game_ad_play", "cpplay", "");
                                // Each interstitial show is counted as a MobclickAgent custom
                                // event.
                                MobclickAgent.onEvent(XApplication.getInstance(), "102");


                            }

                            @Override
                            public void onAdClick() {
                                //   广告点击事件


                            }

                            @Override
                            public void onAdClose() {
                                //广告页关闭事件
                            }
                        });
                    }
                });


            } else {
                // This is the reward video path, taken for every count other than 999.
                LySdk.sendLog("action_game_ad_req", "jl", REWARD_VIDEO_AD_ID);
                LySdk.loadRewardVideo(GameWebX5.this, REWARD_VIDEO_AD_ID, new IRewardVideoLoadCallback() {
                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        Log.e("test", errCode + "       " + errMsg + "    " + Thread.currentThread().getName());
                        ToastUtils.showToast("加载广告失败");
                    }

                    @Override
                    public void onLoaded(IRewardVideoController rewardVideoController) {
                        LySdk.sendLog("action_game_ad_play", "jiplay", "");
                        LySdk.sendLog("action_game_play ", "jl", REWARD_VIDEO_AD_ID);
                        Log.e("test", "广告加载成功 -------  ");
                        rewardVideoController.show(new IRewardVideoPlayCallback() {
                            @Override
                            public void onAdShow() {
                                // Marks the start time that onAdClose uses to measure how long the
                                // video was watched.
                                rewardVideoStart = System.currentTimeMillis();
                                MobclickAgent.onEvent(XApplication.getInstance(), "103");
                                Log.e("test", "广告开始显示 -------  ");
                            }

                            @Override
                            public void onInterTriggered() {
                                Log.e("test", "点击了广告 -------  ");
                                //点击
                                MobclickAgent.onEvent(XApplication.getInstance(), "104");
                            }

                            @Override
                            public void onAdClose() {
                                Log.e("test", "广告关闭 -------  ");
                                // Reports only when a start time was recorded and the video stayed
                                // open for more than 10 s. For example, 12500 ms elapsed gives
                                // lastTime 12, because of integer division.
                                if (rewardVideoStart != 0 && System.currentTimeMillis() - rewardVideoStart > 10000) {
                                    Map<String, Object> params = new HashMap<>();
                                    long seconds = (System.currentTimeMillis() - rewardVideoStart) / 1000;
                                    params.put("lastTime", seconds);
                                    MobclickAgent.onEventObject(XApplication.getInstance(), "105", params);
                                }
                                // Reset to 0 so that a later close without a show cannot reuse an
                                // old start time.
                                rewardVideoStart = 0L;
                            }


                            @Override
                            public void onVideoComplete() {
                                Log.e("test", "视频播放结束 -------  ");

                            }

                            @Override
                            public void onRewarded() {
                                Log.e("test", "获得奖励 -------  " + count);
                                // For count 3 this runs javascript:onAdEnd3(), so the page must
                                // define a matching function for each count it uses.
                                mWebView.loadUrl("javascript:onAdEnd" + count + "()");
                            }
                        });
                    }
                });

            }
        }

    }

    //-------------activity生命周期-------------//
    @Override
    public void onDestroy() {
        // Cancels the banner loop so that loadBannerAd is not called on a destroyed activity.
        mHandler.removeMessages(24);
        if (mWebView != null) {
            // The page is blanked and the bridge removed before the view is detached and
            // destroyed.
            mWebView.loadUrl("about:blank");
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.removeJavascriptInterface("android");
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            // Nulling the field makes the guard above skip the teardown on any later call.
            mWebView = null;
        }
        if (iLyEventListener != null) {
            LySdk.unregisterCallback(iLyEventListener);
        }
        // Called last, because BaseActivity then unbinds the views after the teardown above has
        // used them.
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to LySdk as well as to the activity.
        LySdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are forwarded to LySdk after the base handling.
        LySdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume first reports to MobclickAgent, then LySdk is resumed.
        LySdk.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paused after the MobclickAgent pause report in super.onPause.
        LySdk.onPause();
    }


    @Override
    public int getLayoutId() {
        // The layout must contain wvGame, title_bar_back_imv, iv_reload and banner, because the
        // binding below requires all four.
        return R.layout.activity_game_vbx5;
    }


}
