package com.example.jishu_yanzheng.data;

import cn.bmob.v3.BmobObject;

import com.example.jishu_yanzheng.utils.EventPayload;
import com.example.jishu_yanzheng.utils.OutboxStore;
import com.example.jishu_yanzheng.utils.PendingRecord;

// 用户操作事件表：每个 outbox 记录上传为一行。
public class UserEvent extends BmobObject {
    /** The outbox key (owner:stepId:dedupeKey), so a re-sent record can be recognised. */
    private String eventKey;
    private String userName;
    private String stepId;
    private String stepName;
    private Long eventTime;
    /** The step's properties as a JSON object text. */
    private String properties;

    public UserEvent() {
    }

    public UserEvent(PendingRecord record) {
        eventKey = record.key;
        stepName = record.description;
        EventPayload payload = OutboxStore.gson.fromJson(record.details, EventPayload.class);
        if (payload != null) {
            userName = payload.ownerName;
            stepId = payload.stepId;
            eventTime = payload.timestamp;
            properties = OutboxStore.gson.toJson(payload.properties);
        }
    }
}
