package com.example.jishu_yanzheng.utils;

import android.content.Context;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.example.jishu_yanzheng.data.UserOperationStat;

import java.util.List;
import java.util.Map;

/**
 * Query callback that adds one duration event to the stat row for statKey. It increments the first
 * matching row, or creates a new row when none exists.
 */
class OperationDurationTracker$2 extends FindListener<UserOperationStat> {
    final Context val$context;
    final long val$durationMs;
    final long val$durationSeconds;
    final String val$eventDate;
    final String val$statKey;
    final String val$stepId;
    final String val$stepName;
    final Map val$params;

    public OperationDurationTracker$2(Context context, String stepId, String statKey, String eventDate, String stepName,
            long durationMs, long durationSeconds, Map params) {
        this.val$context = context;
        this.val$stepId = stepId;
        this.val$statKey = statKey;
        this.val$eventDate = eventDate;
        this.val$stepName = stepName;
        this.val$durationMs = durationMs;
        this.val$durationSeconds = durationSeconds;
        this.val$params = params;
    }

    @Override
    public void done(List<UserOperationStat> list, BmobException e) {
        Integer one = 1;
        // On query failure the event is dropped and logged. Every path calls onStatSyncFinished,
        // either here or in the save or update callback.
        if (e != null) {
            OperationTracker.logStatError(this.val$context, "query", this.val$stepId, e);
            OperationTracker.onStatSyncFinished();
        } else if (list != null && !list.isEmpty()) {
            // Add this event to the existing stat row
            UserOperationStat existing = list.get(0);
            existing.increment("eventCount", one);
            existing.increment("totalDurationMs", Long.valueOf(this.val$durationMs));
            existing.increment("totalDurationSeconds", Long.valueOf(this.val$durationSeconds));
            existing.update(existing.getObjectId(), new OperationDurationTracker$4(this.val$context, this.val$stepId));
        } else {
            // A new row starts at count 1 with this event's durations. Its channel, version,
            // category and funnel come from the params of the event that created it.
            UserOperationStat stat = new UserOperationStat();
            stat.setStatKey(this.val$statKey);
            stat.setStatDate(this.val$eventDate);
            stat.setStepId(this.val$stepId);
            stat.setStepName(this.val$stepName);
            stat.setEventCount(one);
            stat.setTotalDurationMs(this.val$durationMs);
            stat.setTotalDurationSeconds(this.val$durationSeconds);
            stat.setPlatform("Android");
            stat.setChannel(OperationTracker.stringParam(this.val$params, "channel"));
            stat.setAppVersionName(OperationTracker.stringParam(this.val$params, "app_version_name"));
            stat.setEventCategory(OperationTracker.stringParam(this.val$params, "event_category"));
            stat.setFunnelName(OperationTracker.stringParam(this.val$params, "funnel_name"));
            stat.save(new OperationDurationTracker$3(this.val$context, this.val$stepId));
        }
    }
}
