/*
 * Routes a checked-state change to one of four static handlers chosen by an int selector, passing
 * the stored target and payload together with the button and its new checked value.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    public CheckedChangeDispatcher(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // Kinds 0 to 2 have their own handlers; any other value, negatives included, goes to the
        // settings auto-edge handler, and the target and payload casts then decide whether the
        // call succeeds.
        switch (this.kind) {
            case 0 -> PetInteractionPreviewSheet.setSpecialEnabled((PetInteractionPreviewSheet)this.target, (InteractionPreviewState.Playback)this.payload, button, checked);
            case 1 -> PrivacyPermissionsActivity.onImmersiveModeChanged((PrivacyPermissionsActivity)this.target, (SwitchCompat)this.payload, button, checked);
            case 2 -> PrivacyPermissionsActivity.onLowBatterySleepChanged((PrivacyPermissionsActivity)this.target, (LinearLayout)this.payload, button, checked);
            default -> SettingsActivity.onAutoEdgeToggled((SettingsActivity)this.target, (LinearLayout)this.payload, button, checked);
        }
    }
}
