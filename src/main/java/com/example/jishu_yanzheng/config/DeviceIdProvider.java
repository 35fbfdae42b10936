package com.example.jishu_yanzheng.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable id for this install: a random UUID kept in the preferences "ami_device", made on the
 * first initialize after privacy consent and kept until the app data is cleared.
 */
public final class DeviceIdProvider {
    private static final DeviceIdProvider INSTANCE = new DeviceIdProvider();
    private volatile String deviceId = "";

    private DeviceIdProvider() {}

    public static DeviceIdProvider getInstance() {
        return INSTANCE;
    }

    public static DeviceIdProvider get() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        if (!deviceId.isEmpty() || context == null) return;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("ami_device", Context.MODE_PRIVATE);
        String stored = prefs.getString("device_id", "");
        if (stored.isEmpty()) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", stored).apply();
        }
        deviceId = stored;
    }

    public void init(Context context) {
        initialize(context);
    }

    /** "" until initialize has run in this process. */
    public String getDeviceId() {
        return deviceId;
    }
}
