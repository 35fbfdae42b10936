package com.example.jishu_yanzheng.utils;

import java.util.HashMap;

/**
 * Plain data holder; all fields are mutable and start null or zero.
 */
public final class EventPayload {
    public String name;
    public String tag;
    public HashMap<String, Object> attributes;
    public long durationMillis;
    public String value;
}
