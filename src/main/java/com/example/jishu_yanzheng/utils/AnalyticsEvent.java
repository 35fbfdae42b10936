package com.example.jishu_yanzheng.utils;

import java.util.Map;

/**
 * One named analytics event with its parameters, handed to TrackingTask for sending.
 */
public final class AnalyticsEvent {
    public final String name;
    public final Map<String, Object> params;

    public AnalyticsEvent(String name, Map<String, Object> params) {
        this.name = name;
        this.params = params;
    }
}
