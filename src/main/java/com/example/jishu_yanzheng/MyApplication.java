package com.example.jishu_yanzheng;

import android.app.Application;
import android.content.Context;

import com.example.jishu_yanzheng.utils.ForegroundSessionTracker;

/**
 * Application entry: restores the privacy-consent flag and registers the foreground session
 * tracker.
 */
public class MyApplication extends Application {
    /** Privacy consent, loaded from AMI_PREFS at start and set when the user agrees. */
    public static volatile boolean privacyAgreed;
    /** Set once FloatingWindowService has been created in this process. */
    public static volatile boolean floatingServiceCreated;

    @Override
    public void onCreate() {
        super.onCreate();
        privacyAgreed = getSharedPreferences("AMI_PREFS", Context.MODE_PRIVATE)
                .getBoolean("agreed_privacy_policy", false);
        ForegroundSessionTracker.instance.app = this;
        registerActivityLifecycleCallbacks(ForegroundSessionTracker.instance);
    }
}
