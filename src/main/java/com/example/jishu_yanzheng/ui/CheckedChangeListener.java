/*
 * Routes a CompoundButton checked-state change to one of two static activity handlers, chosen by a
 * kind code fixed at construction. Kind 0 needs a LoginActivity owner. Every other kind needs a
 * SettingsActivity owner, because the owner is downcast before the call.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.CompoundButton;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final host.BaseActivity owner;

    public CheckedChangeListener(host.BaseActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // Any kind other than 0 takes the settings branch, so an owner of the wrong activity type
        // fails only when the button is toggled.
        switch (kind) {
            case 0:
                LoginActivity.onRememberCheckedChange((LoginActivity) owner, button, checked);
                break;
            default:
                SettingsActivity.onFaceRightToggled((SettingsActivity) owner, button, checked);
                break;
        }
    }
}
