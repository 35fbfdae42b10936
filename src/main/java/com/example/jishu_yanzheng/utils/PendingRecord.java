/*
 * Outbox entry whose key indexes both the outbox entries map and pendingCallbacks.
 */
package com.example.jishu_yanzheng.utils;

public final class PendingRecord {
    public String key;
    public String description;
    public String details;
}
