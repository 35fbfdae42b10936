/*
 * Relays a checked-state change on a compound button to one of two MainActivity handlers. It
 * passes the bound PetSettings object, the button that changed and its new checked value.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.CompoundButton;

import com.example.jishu_yanzheng.config.PetSettings;

public final class PetSettingCheckListener implements CompoundButton.OnCheckedChangeListener {
    // Selects which handler onCheckedChanged() forwards to.
    public final int variant;
    public final MainActivity activity;
    /**
     * Held by reference, so changes a handler makes to it reach every other holder of the same
     * object.
     */
    public final PetSettings settings;

    public PetSettingCheckListener(MainActivity mainActivity, PetSettings petSettings, int variant) {
        this.variant = variant;
        this.activity = mainActivity;
        this.settings = petSettings;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Only 0 reaches onPetQuickSettingToggle. Both 1 and every other value reach
        // onPetQuickSettingChanged.
        switch (this.variant) {
            case 0:
                MainActivity.onPetQuickSettingToggle(this.activity, this.settings, compoundButton, z);
                return;
            default:
                MainActivity.onPetQuickSettingChanged(this.activity, this.settings, compoundButton, z);
                return;
        }
    }
}
