package com.example.jishu_yanzheng.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Reads latest.json: {"version_code": int, "version_name": str, "apk_url": str, "size_bytes": long,
 * "sha256": 64 hex, "notes": str}. The keys are the names of AppUpdateActivity's extras.
 */
public final class UpdateInfoParser {
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();

    private UpdateInfoParser() {
    }

    /**
     * Returns null for text that is not a JSON object or lacks any of: a positive version code, a
     * version name, an https apk_url, a positive size and a 64-hex-digit sha256 (the download is
     * checked against both).
     */
    public static UpdateInfo parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            int code = root.optInt("version_code", 0);
            String name = root.optString("version_name", "").trim();
            String url = root.optString("apk_url", "").trim();
            long size = root.optLong("size_bytes", 0L);
            String sha256 = root.optString("sha256", "").trim().toLowerCase(java.util.Locale.ROOT);
            if (code <= 0 || name.isEmpty() || !url.startsWith("https://") || size <= 0
                    || !sha256.matches("[0-9a-f]{64}")) {
                return null;
            }
            return new UpdateInfo(code, name, url, size, sha256, root.optString("notes", ""));
        } catch (Exception e) {
            return null;
        }
    }
}
