package com.example.jishu_yanzheng.utils;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.example.jishu_yanzheng.config.PetSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Consumer;

/**
 * The visibility radar of the floating pet. On its worker thread it looks every 1.5 s at the app in
 * the foreground; in immersive mode the pet hides while one of the chosen apps (pet_settings
 * key_immersive_apps) is in front. Home screens always show it. A change of running is handed to
 * host on the main thread (UiActionTask kind 2).
 */
public final class BackgroundWorker {
    public final Context context;
    public final Consumer<Boolean> host;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ArrayList<String> launcherPackages;
    public final Runnable checkRunnable;
    /** Whether the pet should show, as last reported. */
    public boolean running;
    /** The last package seen in the foreground. */
    public String label;
    public Handler handler;
    public HandlerThread workerThread;

    public BackgroundWorker(Context context, Consumer<Boolean> host) {
        this.running = true;
        this.label = "";
        this.checkRunnable = this::check;
        // Keeps the application context instead of the service itself.
        this.context = context.getApplicationContext();
        this.host = host;
    }

    private void check() {
        Handler worker = handler;
        if (worker == null) return;
        boolean visible = true;
        PetSettings settings = PetSettings.getInstance(context);
        if (settings.prefs.getBoolean("key_immersive_mode", false)) {
            // Without usage access no event comes back and the pet stays visible.
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageEvents events = usm == null ? null : usm.queryEvents(now - 10_000L, now);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) label = event.getPackageName();
            }
            visible = label.isEmpty()
                    || (launcherPackages != null && launcherPackages.contains(label))
                    || !settings.prefs.getStringSet("key_immersive_apps", new HashSet<>()).contains(label);
        }
        if (visible != running) {
            running = visible;
            mainHandler.post(new UiActionTask(this, 2));
        }
        worker.postDelayed(checkRunnable, 1500L);
    }
}
