/*
 * One object serves as two ProfileActivity callbacks: it forwards update-check results to
 * showUpdateResult and activity results to handleAvatarPicked.
 */
package com.example.jishu_yanzheng.ui;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.example.jishu_yanzheng.utils.UpdateInfo;
import com.example.jishu_yanzheng.utils.UpdateResultCallback;

public final class ProfileCallbacks implements UpdateResultCallback, ActivityResultCallback {
    public final ProfileActivity activity;

    public ProfileCallbacks(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(UpdateInfo info, String message) {
        ProfileActivity.showUpdateResult(activity, info, message);
    }

    /**
     * The value is cast to Uri. A null result passes the cast and reaches the handler as null,
     * while a value of any other type throws a ClassCastException.
     */
    @Override
    public void onActivityResult(Object value) {
        ProfileActivity.handleAvatarPicked(activity, (Uri) value);
    }
}
