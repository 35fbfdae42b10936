/*
 * Aggregate row for user operation statistics, stored through the Bmob SDK as a BmobObject
 * subclass. It has string dimensions (date, platform, channel, funnel step, event category,
 * version and statKey) plus counters for events and total duration. The class only stores values:
 * it does not derive one duration total from the other or keep them consistent.
 */
package com.example.jishu_yanzheng.data;

import cn.bmob.v3.BmobObject;

// 用户操作统计表。
public class UserOperationStat extends BmobObject {

    /**
     * A plain String, so its format is whatever the writer supplies.
     */
    private String statDate;
    private String platform;
    private String channel;
    private String funnelName;
    private String stepId;
    private String stepName;
    private String eventCategory;

    /**
     * Boxed so an unset counter stays null, distinct from zero.
     */
    private Integer eventCount;
    /**
     * Long rather than Integer: an int of milliseconds overflows at 2,147,483,647 ms, about 24.9
     * days of summed duration.
     */
    private Long totalDurationMs;
    /**
     * Set independently of totalDurationMs; 90000 ms is only 90 seconds if the writer stores both.
     */
    private Long totalDurationSeconds;

    private String appVersionName;
    private String statKey;

    public String getStatDate() {
        return statDate;
    }

    public void setStatDate(String statDate) {
        this.statDate = statDate;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getFunnelName() {
        return funnelName;
    }

    public void setFunnelName(String funnelName) {
        this.funnelName = funnelName;
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getEventCategory() {
        return eventCategory;
    }

    public void setEventCategory(String eventCategory) {
        this.eventCategory = eventCategory;
    }

    /**
     * May return null; unboxing it without a check throws NullPointerException.
     */
    public Integer getEventCount() {
        return eventCount;
    }

    public void setEventCount(Integer eventCount) {
        this.eventCount = eventCount;
    }

    /**
     * Same null caveat; a sum built from this needs a null check first.
     */
    public Long getTotalDurationMs() {
        return totalDurationMs;
    }

    public void setTotalDurationMs(Long totalDurationMs) {
        this.totalDurationMs = totalDurationMs;
    }

    /**
     * Not computed from totalDurationMs; it returns whatever was last set, or null.
     */
    public Long getTotalDurationSeconds() {
        return totalDurationSeconds;
    }

    public void setTotalDurationSeconds(Long totalDurationSeconds) {
        this.totalDurationSeconds = totalDurationSeconds;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getStatKey() {
        return statKey;
    }

    /**
     * Stored as given; the class does not build the key from the other dimension fields.
     */
    public void setStatKey(String statKey) {
        this.statKey = statKey;
    }
}
