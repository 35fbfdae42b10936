/*
 * Sends a click to ProfileActivity's nickname handler (kind 0) or its avatar handler (any other
 * kind). Both receive the captured UserSessionManager and the clicked view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

import com.example.jishu_yanzheng.config.UserSessionManager;

public final class ProfileLabelClickListener implements View.OnClickListener {
    public final int kind;
    public final ProfileActivity activity;
    /**
     * Captured once, so both handlers receive the same instance.
     */
    public final UserSessionManager config;
    public ProfileLabelClickListener(ProfileActivity activity, UserSessionManager config, int kind) {
        this.activity = activity; this.config = config; this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: ProfileActivity.onNicknameClicked(activity, config, view); break;
            default: ProfileActivity.onAvatarClicked(activity, config, view);
        }
    }
}
