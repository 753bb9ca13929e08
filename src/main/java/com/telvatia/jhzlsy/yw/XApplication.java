/*
 * Application subclass that exposes itself through a static field and starts the UMConfigure
 * analytics SDK when the process starts.
 */
package com.telvatia.jhzlsy.yw;

import android.app.Application;

import com.umeng.commonsdk.UMConfigure;

public class XApplication extends Application {
    private static final String UMENG_APPKEY = "YOUR_UMENG_APPKEY";
    private static final String UMENG_CHANNEL = "default";
    private static XApplication instance;

    public static XApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the SDK starts; getInstance returns null until this runs, and ToastUtils
        // depends on it.
        instance = this;
        UMConfigure.init(this, UMENG_APPKEY, UMENG_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, "");
    }
}
