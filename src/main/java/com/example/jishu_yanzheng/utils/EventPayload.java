package com.example.jishu_yanzheng.utils;

import java.util.HashMap;

/**
 * Plain data holder; all fields are mutable and start null or zero. UserOperationStepTask fills
 * it and the outbox keeps it as JSON.
 */
public final class EventPayload {
    public String ownerName;
    public String stepId;
    public HashMap<String, Object> properties;
    public long timestamp;
    public String stepName;
}
