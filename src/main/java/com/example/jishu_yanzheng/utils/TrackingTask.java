/*
 * Runnable whose mode selects one of four jobs, with three untyped fields whose meaning depends on
 * mode. Mode 0 uploads a UserEvent; if save throws, it clears the upload flag and schedules a
 * flush in 30 seconds. Mode 1 passes an upload result to the save callback, and mode 2 appends a
 * line to PetLogger's file. Any other mode reports a pet-window event and its follow-up first-use
 * events through OperationTracker. Each field must hold the type its mode casts to, or run throws
 * ClassCastException.
 */
package com.example.jishu_yanzheng.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.bmob.v3.exception.BmobException;

import com.example.jishu_yanzheng.data.UserEvent;
import com.example.jishu_yanzheng.ui.FloatingWindowService;

import app.support.PetSummonHelpers;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

// 轻量级任务的统一载体（PetLogger 的日志写入、OperationTracker 的遥测调度）。
public final class TrackingTask implements Runnable {
    public final int mode;
    public final Object secondary;
    public final Object primary;
    public final Object tertiary;

    /**
     * Builds a mode 1 task that carries an upload result to
     * OperationDurationTracker$1.dispatchUploadResult.
     */
    public TrackingTask(BmobException exception, Context context, PendingRecord record) {
        this.mode = 1;
        this.secondary = exception;
        this.primary = context;
        this.tertiary = record;
    }

    public TrackingTask(Object primary, Object secondary, Object tertiary, int mode) {
        this.mode = mode;
        this.secondary = secondary;
        this.primary = primary;
        this.tertiary = tertiary;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                Context ctx = (Context) primary;
                UserEvent ev = (UserEvent) secondary;
                PendingRecord rec = (PendingRecord) tertiary;
                // When canTrackEvents returns false, nothing is uploaded and the uploading flag is
                // left as it was.
                if (!PetSummonHelpers.canTrackEvents(ctx)) break;
                // 发送期间置位；save 抛出时复位，并在 30 秒后重新发送
                OperationTracker.uploading = true;
                try {
                    // On a normal return the flag stays set here; the callback receives ctx and
                    // rec to handle the result.
                    ev.save(new OperationDurationTracker$1(ctx, rec));
                } catch (Throwable t) {
                    OperationTracker.uploading = false;
                    // Removing the entry for this record key means its reporter runs once, with
                    // false, which leaves reported_install_id unchanged.
                    InstallIdReporter failedId = OperationTracker.pendingCallbacks.remove(rec.key);
                    if (failedId != null) failedId.saveReported(false);
                    // DeferredTask mode 2 takes its default branch, which calls
                    // OperationTracker.flushOutbox.
                    OperationTracker.executor.schedule(new DeferredTask(ctx, 2), 30, TimeUnit.SECONDS);
                }
            }
            case 1 -> OperationDurationTracker$1.dispatchUploadResult((BmobException) secondary, (Context) primary, (PendingRecord) tertiary);
            case 2 -> {
                String level = (String) secondary;
                String tsInner = (String) primary;
                String formatted = (String) tertiary;
                try {
                    // The file is opened in append mode for each line and closed right after;
                    // PetLogger's single-thread executor keeps lines from interleaving.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(PetLogger.logFile, true));
                    writer.write(tsInner + " [" + level + "] " + formatted);
                    writer.newLine();
                    writer.close();
                } catch (IOException e) { e.printStackTrace(); }
            }
            default -> {
                FloatingWindowService svc = (FloatingWindowService) primary;
                AnalyticsEvent ev = (AnalyticsEvent) secondary;
                HashMap<String, Object> m = (HashMap<String, Object>) tertiary;
                if (!PetSummonHelpers.canTrackEvents(svc)) break;
                OperationTracker.track(svc, ev.name, ev.name, 0L, m, null);
                // String.valueOf turns a missing id into the text null, which is why the check
                // below compares against null.
                String iid = String.valueOf(m.get("pet_instance_id"));
                // Follow-up events fire only for a non-empty id whose pet_origin_type is not
                // system_default.
                if (PetSummonHelpers.canTrackEvents(svc) && !iid.isEmpty() && !"null".equals(iid) && !"system_default".equals(m.get("pet_origin_type"))) {
                    // Copied so that source and result_status do not end up in m, which the later
                    // events merge in again.
                    HashMap<String, Object> c = new HashMap<>(m);
                    c.put("source", "window_attached");
                    c.put("result_status", "success");
                    OperationTracker.track(svc, "custom_pet_activated", "唤醒自定义宠物", 0L, c, null);
                    // 首宠首次唤醒只记一次（first_pet_completed 标记）
                    if (PetSummonHelpers.canTrackEvents(svc)) {
                        SharedPreferences sp = androidx.work.a0_2.firstPetPrefs(svc);
                        // first_pet_completed is set only after both events are tracked, and only
                        // when first_pet_added_package equals this id, so summoning another pet
                        // leaves the flag unset.
                        if (!sp.getBoolean("first_pet_completed", false)) {
                            String added = sp.getString("first_pet_added_package", "");
                            if (added != null && !added.isEmpty() && added.equals(iid)) {
                                HashMap<String, Object> s = androidx.work.a0_2.firstPetParams(svc, "main_custom_pet_summon");
                                s.put("pet_id", iid);
                                s.put("pet_instance_id", iid);
                                // putAll runs after pet_id is set, so a pet_id already in m
                                // overrides it.
                                s.putAll(m);
                                OperationTracker.track(svc, "first_pet_first_summon", "首宠首次唤醒", 0L, s, null);
                                HashMap<String, Object> c2 = androidx.work.a0_2.firstPetParams(svc, "main_custom_pet_summon");
                                c2.put("pet_id", iid);
                                c2.put("pet_instance_id", iid);
                                c2.putAll(m);
                                // ttfp_ms becomes the event duration when it is a Number,
                                // otherwise 0; an Integer 4200 gives 4200 ms.
                                Object ttfp = c2.get("ttfp_ms");
                                OperationTracker.track(svc, "first_pet_flow_complete", "首宠闭环完成",
                                        ttfp instanceof Number ? ((Number) ttfp).longValue() : 0L, c2, null);
                                sp.edit().putBoolean("first_pet_completed", true).apply();
                            }
                        }
                    }
                    // 导入的宠物首次唤醒只记一次（imported_summoned_dirs 记录）
                    if (PetSummonHelpers.canTrackEvents(svc)
                            && !iid.trim().isEmpty()) {
                        SharedPreferences isp = androidx.work.a0_2.firstPetPrefs(svc);
                        // The stored set is copied before editing, because Android does not allow
                        // changes to a set returned by getStringSet.
                        java.util.Set<String> pkgs = new java.util.HashSet<>(
                                isp.getStringSet("imported_package_dirs", new java.util.HashSet<>()));
                        if (pkgs.contains(iid)) {
                            java.util.Set<String> n = new java.util.HashSet<>(
                                    isp.getStringSet("imported_summoned_dirs", new java.util.HashSet<>()));
                            // The id is added to imported_summoned_dirs before tracking, so
                            // import_summon fires once per imported id.
                            if (!n.contains(iid)) {
                                n.add(iid);
                                isp.edit().putStringSet("imported_summoned_dirs", n).apply();
                                HashMap<String, Object> cn = androidx.work.a0_2.baseEventParams(svc, "main_custom_pet_summon");
                                cn.put("import_pet_id", iid);
                                cn.put("pet_id", iid);
                                cn.put("pet_instance_id", iid);
                                cn.putAll(m);
                                OperationTracker.track(svc, "import_summon", "导入后首次唤醒", 0L, cn, null);
                            }
                        }
                    }
                }
            }
        }
    }
}
