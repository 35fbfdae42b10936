/*
 * Caches inbox state in private shared preferences: an unread count, the last inbox JSON and the
 * wall-clock time it was cached. Every write uses apply, so it returns before the value reaches
 * disk.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;

public final class MessageCenterStore {
    private static final String PREFS = "ami_official_messages";
    private static final String KEY_UNREAD = "unread_count";
    private static final String KEY_CACHED_JSON = "cached_messages";
    private static final String KEY_SYNCED_AT = "synced_at";

    private MessageCenterStore() {}

    public static int getUnreadCount(Context context) {
        // Clamped on read as well as on write, so a stored negative value still reports 0.
        return Math.max(0, prefs(context).getInt(KEY_UNREAD, 0));
    }

    public static void setUnreadCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_UNREAD, Math.max(0, count)).apply();
    }

    public static String getCachedMessages(Context context) {
        String value = prefs(context).getString(KEY_CACHED_JSON, "");
        // Callers get "" rather than null when nothing is cached, and parseCached returns an empty
        // list for that.
        return value == null ? "" : value;
    }

    public static long getSyncedAt(Context context) {
        return prefs(context).getLong(KEY_SYNCED_AT, 0L);
    }

    public static void putCachedMessages(Context context, String messagesJson) {
        // The JSON and its timestamp go in one edit, so the sync time matches the JSON written
        // with it; a null JSON is stored as "".
        prefs(context).edit()
                .putString(KEY_CACHED_JSON, messagesJson == null ? "" : messagesJson)
                .putLong(KEY_SYNCED_AT, System.currentTimeMillis())
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
