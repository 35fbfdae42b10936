package com.example.jishu_yanzheng.utils;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Exports of stickers and images to the phone's gallery: one export per file at a time, and each
 * finished export is reported (custom_pet_media_export) with its duration and outcome.
 */
public final class MediaExportTracker {
    private final Context context;
    private final Set<String> running = new HashSet<>();
    private final HashMap<String, Long> started = new HashMap<>();

    public MediaExportTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    /** False while the same file is still being exported. */
    public synchronized boolean begin(File file) {
        if (!running.add(file.getAbsolutePath())) return false;
        started.put(file.getAbsolutePath(), System.currentTimeMillis());
        return true;
    }

    public synchronized void finish(File file, boolean saved, boolean animated) {
        running.remove(file.getAbsolutePath());
        Long startedAt = started.remove(file.getAbsolutePath());
        HashMap<String, Object> params = new HashMap<>();
        params.put("result", saved ? "success" : "failed");
        params.put("media", animated ? "gif" : "png");
        OperationTracker.trackOperation(context, "custom_pet_media_export", "sticker saved to gallery",
                startedAt == null ? 0L : startedAt, params);
    }
}
