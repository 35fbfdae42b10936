/*
 * Shows the privacy policy layout under a white status bar; the light-status-bar flag keeps the
 * status icons dark so they stay readable on white.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.ywc.AMi.R;

import host.BaseActivity;

/**
 * 隐私政策全文（res/values/side.xml），返回键回到打开它的页面。
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_privacy_policy);
        findViewById(R.id.iv_back).setOnClickListener(new NavigationClickListener(this, 6));
    }

    /**
     * Finishing pops this screen, so back returns to whichever page started it.
     */
    static void handleClick(PrivacyPolicyActivity activity, View v) {
        activity.finish();
    }
}
