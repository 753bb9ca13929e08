package com.telvatia.jhzlsy.yw;

import android.app.Application;

public class XApplication extends Application {
    private static XApplication instance;

    public static XApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
