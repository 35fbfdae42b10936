/*
 * Lets one object serve MainActivity as both an update-check callback and an activity result
 * callback, forwarding each to a static MainActivity handler.
 */
package com.example.jishu_yanzheng.ui;

import android.net.Uri;

import com.example.jishu_yanzheng.utils.UpdateInfo;
import com.example.jishu_yanzheng.utils.UpdateResultCallback;

public final class MainActivityListener
implements UpdateResultCallback,
androidx.activity.result.ActivityResultCallback {
    public final MainActivity activity;

    public MainActivityListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onResult(UpdateInfo updateInfo, String string) {
        MainActivity.runDailyUpdateCheck(this.activity, updateInfo, string);
    }

    @Override
    public void onActivityResult(Object object) {
        // The result is cast to Uri, so this callback only works with a contract whose output is a
        // Uri.
        MainActivity.onInitUriPicked(this.activity, (Uri)object);
    }
}
