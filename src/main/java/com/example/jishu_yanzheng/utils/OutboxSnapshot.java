/*
 * Plain holder pairing a key-to-Long map with an array of pending records.
 */
package com.example.jishu_yanzheng.utils;

import java.util.LinkedHashMap;

public final class OutboxSnapshot {
    public LinkedHashMap<String, Long> entriesByKey;
    public PendingRecord[] entries;
}
