/*
 * Bmob query callback that folds one timed step into a stat row. A query error is logged and ends
 * the sync. If a matching row exists, its event count and both duration totals are increased and
 * the row is updated by its object id through OperationDurationTracker$4. Otherwise a new row is
 * filled with count 1, these durations, platform Android and four fields read from params, then
 * saved through OperationDurationTracker$3. Each branch ends in onStatSyncFinished, either here or
 * in the listener's done.
 */
package com.example.jishu_yanzheng.utils;

import android.content.Context;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.example.jishu_yanzheng.data.UserOperationStat;

import java.util.List;
import java.util.Map;

class OperationDurationTracker$2 extends FindListener<UserOperationStat> {
    final Context context;
    final long durationMs;
    final long durationSeconds;
    final String eventDate;
    final String statKey;
    final String stepId;
    final String stepName;
    final Map params;

    public OperationDurationTracker$2(Context context, String stepId, String statKey, String eventDate, String stepName,
            long durationMs, long durationSeconds, Map params) {
        this.context = context;
        this.stepId = stepId;
        this.statKey = statKey;
        this.eventDate = eventDate;
        this.stepName = stepName;
        this.durationMs = durationMs;
        this.durationSeconds = durationSeconds;
        this.params = params;
    }

    @Override
    public void done(List<UserOperationStat> list, BmobException e) {
        // The same boxed 1 serves as the increment step and as a new row's initial count.
        Integer one = 1;
        if (e != null) {
            OperationTracker.logStatError(this.context, "query", this.stepId, e);
            OperationTracker.onStatSyncFinished();
        } else if (list != null && !list.isEmpty()) {
            // Add this event to the existing stat row
            UserOperationStat existing = list.get(0);
            existing.increment("eventCount", one);
            existing.increment("totalDurationMs", Long.valueOf(this.durationMs));
            existing.increment("totalDurationSeconds", Long.valueOf(this.durationSeconds));
            existing.update(existing.getObjectId(), new OperationDurationTracker$4(this.context, this.stepId));
        } else {
            UserOperationStat stat = new UserOperationStat();
            stat.setStatKey(this.statKey);
            stat.setStatDate(this.eventDate);
            stat.setStepId(this.stepId);
            stat.setStepName(this.stepName);
            stat.setEventCount(one);
            stat.setTotalDurationMs(this.durationMs);
            stat.setTotalDurationSeconds(this.durationSeconds);
            stat.setPlatform("Android");
            // Values come from the params map captured when this listener was built.
            stat.setChannel(OperationTracker.stringParam(this.params, "channel"));
            stat.setAppVersionName(OperationTracker.stringParam(this.params, "app_version_name"));
            stat.setEventCategory(OperationTracker.stringParam(this.params, "event_category"));
            stat.setFunnelName(OperationTracker.stringParam(this.params, "funnel_name"));
            stat.save(new OperationDurationTracker$3(this.context, this.stepId));
        }
    }
}
