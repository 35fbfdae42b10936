package com.example.jishu_yanzheng.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import app.support.PetSummonHelpers;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.UserEvent;
import com.example.jishu_yanzheng.data.UserOperationStat;
import com.example.jishu_yanzheng.data.UserOperationStepTask;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Analytics core. An event becomes a user-operation step (UserOperationStepTask), is kept in a
 * persisted outbox and uploaded one entry at a time as a Bmob UserEvent row; each step also adds
 * to its day's UserOperationStat row. All work runs on the single executor thread. Its callbacks
 * are the top-level OperationDurationTracker$1..$4.
 */
public final class OperationTracker {
    private static final String TAG = "AMI_OperationTracker";
    public static final Gson gson = new Gson();
    public static final Gson GSON = gson;
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /** Set while one outbox entry is being saved; the next entry waits for its result. */
    public static volatile boolean uploading;
    /** Reporters waiting for the upload result of their outbox key. */
    public static final Map<String, InstallIdReporter> pendingCallbacks = new ConcurrentHashMap<>();
    private static OutboxStore outbox;
    private static final ArrayDeque<EventPayload> statQueue = new ArrayDeque<>();
    private static boolean statSyncing;
    private static Context statContext;

    private OperationTracker() {}

    /**
     * Records one step after the consent, login and test-account checks; the reporter, when given,
     * learns whether the event reached the server.
     */
    public static void track(Context context, String eventId, String eventName, long durationMs,
            Map<String, ?> params, InstallIdReporter callback) {
        PetRecord session = UserSessionManager.getInstance().getSessionSnapshot();
        if (context == null || session == null || !PetSummonHelpers.canTrackEvents(context)) {
            if (callback != null) callback.saveReported(false);
            return;
        }
        HashMap<String, Object> extras = params == null ? new HashMap<>() : new HashMap<>(params);
        executor.execute(new UserOperationStepTask(context.getApplicationContext(), callback, durationMs,
                eventName, eventId, extras, session));
    }

    public static void trackEvent(Context context, String eventId, String eventName, long durationMs,
            Map<String, ?> params, InstallIdReporter callback) {
        track(context, eventId, eventName, durationMs, params, callback);
    }

    public static void record(Context context, String eventId, String eventName, long durationMs,
            Map<String, ?> params, InstallIdReporter callback) {
        track(context, eventId, eventName, durationMs, params, callback);
    }

    public static void recordEvent(Context context, String eventId, String eventName, long durationMs,
            Map<String, ?> params, InstallIdReporter callback) {
        track(context, eventId, eventName, durationMs, params, callback);
    }

    public static void reportEvent(Context context, String eventId, String eventName, long durationMs,
            Map<String, ?> params, InstallIdReporter callback) {
        track(context, eventId, eventName, durationMs, params, callback);
    }

    /** A timed step from source: its duration is endTime - startTime, never negative. */
    public static void track(Context context, String eventId, String eventName, String source,
            long startTime, long endTime, Map<String, ?> extras) {
        HashMap<String, Object> params = withSource(extras, source);
        params.put("started_at", startTime);
        params.put("ended_at", endTime);
        track(context, eventId, eventName, Math.max(0L, endTime - startTime), params, null);
    }

    /** An operation that began at startedAt (wall clock) and ends now. */
    public static void trackOperation(Context context, String eventId, String eventName, long startedAt,
            Map<String, ?> params) {
        long durationMs = startedAt > 0L ? Math.max(0L, System.currentTimeMillis() - startedAt) : 0L;
        track(context, eventId, eventName, durationMs, params, null);
    }

    public static void trackFailure() {
        Log.w(TAG, "track failed");
    }

    /** A copy of params with source set; null params give a map holding only source. */
    public static HashMap<String, Object> withSource(Map<String, ?> params, String source) {
        HashMap<String, Object> result = params == null ? new HashMap<>() : new HashMap<>(params);
        result.put("source", source == null ? "unknown" : source);
        return result;
    }

    public static HashMap<String, Object> baseParams(Map<String, ?> common, String source) {
        return withSource(common, source);
    }

    /** Identity of a built-in pet; TrackingTask skips its custom-pet events by the origin. */
    public static HashMap<String, Object> petFields(String petId, String petName) {
        String id = petId == null ? "" : petId;
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("pet_id", id);
        fields.put("pet_instance_id", id);
        fields.put("pet_origin_type", "system_default");
        fields.put("pet_owner_relation", "system");
        fields.put("pet_catalog_id", id);
        fields.put("pet_package_id", "");
        fields.put("pet_name", petName == null ? "" : petName);
        return fields;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("USER_OPERATION_MONITOR", Context.MODE_PRIVATE);
    }

    public static void putValue(Map map, String key, Object value) {
        map.put(key, value == null ? "" : value);
    }

    public static String getString(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public static String stringParam(Map map, String key) {
        return getString(map, key);
    }

    public static boolean isDebugLogging(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static synchronized OutboxStore getOutbox(Context context) throws IOException {
        if (outbox == null) {
            outbox = new OutboxStore(new File(context.getApplicationContext().getFilesDir(), "analytics/outbox.json"));
        }
        return outbox;
    }

    /**
     * Queues one step (the work of UserOperationStepTask's upload call, on the executor): the
     * payload goes into the outbox under key, the reporter waits for its upload, and the day's stat
     * row is updated. A full or unwritable outbox reports false at once.
     */
    public static void enqueue(Context context, String key, EventPayload payload, String json, InstallIdReporter callback) {
        PendingRecord record = new PendingRecord();
        record.key = key;
        record.description = payload.stepName;
        record.details = json;
        boolean added;
        try {
            added = getOutbox(context).addEntry(record);
        } catch (IOException e) {
            if (isDebugLogging(context)) Log.w(TAG, "outbox add failed", e);
            added = false;
        }
        if (!added) {
            if (callback != null) callback.saveReported(false);
            return;
        }
        if (callback != null) pendingCallbacks.put(key, callback);
        synchronized (statQueue) {
            statQueue.add(payload);
        }
        syncNextStat(context.getApplicationContext());
        flushOutbox(context);
    }

    /**
     * Uploads the oldest outbox entry unless one is in flight; OperationDurationTracker$1 removes
     * it on success and flushes again, or retries after 30 s.
     */
    public static void flushOutbox(Context context) {
        Context app = context.getApplicationContext();
        executor.execute(() -> {
            if (uploading || !PetSummonHelpers.canTrackEvents(app)) return;
            PendingRecord next = null;
            try {
                OutboxStore store = getOutbox(app);
                synchronized (store) {
                    if (!store.entries.isEmpty()) next = store.entries.values().iterator().next();
                }
            } catch (IOException e) {
                if (isDebugLogging(app)) Log.w(TAG, "outbox unreadable", e);
                return;
            }
            if (next != null) new TrackingTask(app, new UserEvent(next), next, 0).run();
        });
    }

    /** Adds the next queued step to its stat row (statKey = date:stepId), one query at a time. */
    private static void syncNextStat(Context context) {
        statContext = context;
        EventPayload payload;
        synchronized (statQueue) {
            if (statSyncing || statQueue.isEmpty()) return;
            statSyncing = true;
            payload = statQueue.poll();
        }
        Map params = payload.properties;
        String date = getString(params, "event_date");
        Object ms = params == null ? null : params.get("duration_ms");
        long durationMs = ms instanceof Number ? ((Number) ms).longValue() : 0L;
        String statKey = date + ":" + payload.stepId;
        BmobQuery<UserOperationStat> query = new BmobQuery<>();
        query.addWhereEqualTo("statKey", statKey);
        query.setLimit(1);
        query.findObjects(new OperationDurationTracker$2(context, payload.stepId, statKey, date, payload.stepName,
                durationMs, durationMs / 1000L, params));
    }

    public static void onStatSyncFinished() {
        synchronized (statQueue) {
            statSyncing = false;
        }
        if (statContext != null) syncNextStat(statContext);
    }

    public static void logStatError(Context context, String operation, String stepId, BmobException e) {
        if (isDebugLogging(context)) Log.w(TAG, "stat " + operation + " failed for " + stepId, e);
    }
}
