package com.example.jishu_yanzheng.utils;

import android.content.Context;

/**
 * The battery monitor of the floating pet: the context its receiver is registered on, the receiver,
 * and what to do when the battery runs low. receiver starts null and registered false.
 */
public final class WindowBinding {
    public final Context context;
    public final Runnable onLowBattery;
    public InteractionState receiver;
    public boolean registered = false;

    public WindowBinding(Context context, Runnable onLowBattery) {
        this.context = context;
        this.onLowBattery = onLowBattery;
    }
}
