/*
 * Splash screen that forwards straight to the game web activity with a fixed game URL and then
 * finishes itself. It does not stay on the back stack. It also finishes when it is relaunched into
 * an already running task.
 */
package com.telvatia.jhzlsy.yw;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Nullable;

import com.telvatia.jhzlsy.yw.base.BaseMvpActivity;
import com.telvatia.jhzlsy.yw.webview.GameWebX5;

import java.lang.ref.WeakReference;

public class SplashActivity extends BaseMvpActivity {




    private static class MyHandler extends Handler {
        WeakReference<SplashActivity> mWeakReference;

        public MyHandler(SplashActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SplashActivity activity = mWeakReference.get();
            if (activity != null) {
                activity.goHome();
            }
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked after super.onCreate so that a finish() made during setup, such as the
        // brought-to-front check in initView, stops a second game screen from being launched.
        if (!isFinishing()) {
            goHome();
        }
    }

    @Override
    public void initView() {

        // The flag is set when the task was already running and this activity is only being
        // brought forward again. Finishing here leaves the existing game screen in place.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
    }

    public void goHome() {
        // GameWebX5 reads this URL from the intent extra, and it replaces the default URL there.
        GameWebX5.startActivity(SplashActivity.this, "https://game.example/web-mobile/");
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void onError(Throwable throwable) {

    }
}
