/*
 * Each battery broadcast is checked against settings read afresh from PetSettings, so a changed
 * switch or threshold applies from the next broadcast without registering again.
 */
package com.example.jishu_yanzheng.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.example.jishu_yanzheng.config.PetSettings;

/**
 * Battery receiver of a WindowBinding (kind 0, the only kind). With low-battery sleep on
 * (pet_settings key_low_battery_sleep), an unplugged level below key_low_battery_threshold percent
 * (default 20) runs the binding's onLowBattery.
 */
public final class InteractionState extends BroadcastReceiver {
    public final WindowBinding binding;
    public final int kind;

    public InteractionState(WindowBinding binding, int kind) {
        this.binding = binding;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered here is ignored.
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) return;
        SharedPreferences prefs = PetSettings.getInstance(context).prefs;
        if (!prefs.getBoolean("key_low_battery_sleep", false)) return;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras (-1) or a zero scale end the check, which also avoids dividing by zero;
        // any nonzero plugged value means a power source is connected.
        if (level < 0 || scale <= 0 || intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) return;
        // Percent by integer division, truncated; e.g. level 39 of scale 200 is 19, under the
        // default 20, so the action runs, and it runs again on each such broadcast.
        if (level * 100 / scale < prefs.getInt("key_low_battery_threshold", 20)) {
            binding.onLowBattery.run();
        }
    }
}
