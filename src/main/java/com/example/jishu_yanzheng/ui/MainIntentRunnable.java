/*
 * Forwards an owner, two longs and two objects either to a DiscoveryPageCallback success check
 * (mode 0) or to a MainActivity package-detail result handler (any other mode). The value and
 * intent slots are Object because they hold Strings in mode 0 but a PetRecord and an Intent
 * otherwise; run() casts them for the chosen branch.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Intent;

import com.example.jishu_yanzheng.config.PetRecord;

public final class MainIntentRunnable implements Runnable {
    public final int mode;
    public final Object owner;
    public final long id;
    public final Object value;
    public final long timestamp;
    public final Object intent;

    public MainIntentRunnable(Object owner, long id, Object value, long timestamp, Object intent, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.id = id;
        this.value = value;
        this.timestamp = timestamp;
        this.intent = intent;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    DiscoveryPageCallback owner = (DiscoveryPageCallback) this.owner;
                    String value = (String) this.value;
                    String intent = (String) this.intent;
                    // This is an instance call on owner, so a null owner throws
                    // NullPointerException here, unlike the static call in the other branch.
                    owner.runSuccessCheck(id, value, timestamp, intent);
                    return;
                }
            default:
                {
                    MainActivity owner = (MainActivity) this.owner;
                    PetRecord value = (PetRecord) this.value;
                    Intent intent = (Intent) this.intent;
                    MainActivity.onPackageDetailActivityResult(owner, id, value, timestamp, intent);
                    return;
                }
        }
    }
}
