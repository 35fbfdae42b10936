/*
 * Runs one of two background jobs, chosen by the constructor used: forwarding a snapshot-cover
 * update to GalleryRepository, or building and reporting an analytics event for a user operation
 * step. The reporting path checks privacy consent and login first. It then fills one property map
 * from persisted session state, package info, Build fields and the step id, and classifies the
 * step into a category, a funnel and a funnel position. It logs the event locally and, when the
 * session has an owner name, hands a JSON payload to OperationTracker's executor for queuing. Each
 * early exit tells the InstallIdReporter, when one is given, that nothing was reported.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.support.PetSummonHelpers;
import com.example.jishu_yanzheng.MyApplication;
import com.example.jishu_yanzheng.config.DeviceIdProvider;
import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.utils.AnalyticsTracker;
import com.example.jishu_yanzheng.utils.EventPayload;
import com.example.jishu_yanzheng.utils.InstallIdReporter;
import com.example.jishu_yanzheng.utils.OperationTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class UserOperationStepTask implements Runnable {
    // 0 updates a snapshot cover, 1 reports a user operation step
    public final int taskKind;
    public final Context context;
    public final Object callback;
    public final Object extras;
    public final Object appConfig;
    public final long durationMs;
    public final String stepId;
    public final String stepName;

    /**
     * Snapshot-cover variant: pet goes in stepName, expectedRevision in durationMs, requestId
     * in stepId and coverBody in extras, so the kind-0 branch of run() must read them back from
     * those same fields.
     */
    public UserOperationStepTask(CoverGenerationClient.Session session, String pet, long expectedRevision, String requestId, Context context, String coverBody, GalleryRepository.Callback callback) {
        this.taskKind = 0;
        this.callback = session;
        this.stepName = pet;
        this.durationMs = expectedRevision;
        this.stepId = requestId;
        this.context = context;
        this.extras = coverBody;
        this.appConfig = callback;
    }

    /**
     * In the reporting variant the fields mostly keep their argument names, but the
     * InstallIdReporter is stored in callback and the PetRecord session in appConfig.
     */
    public UserOperationStepTask(Context context, InstallIdReporter installIdReporter, long durationMs, String stepName, String stepId, Map extras, PetRecord session) {
        this.taskKind = 1;
        this.context = context;
        this.callback = installIdReporter;
        this.durationMs = durationMs;
        this.stepName = stepName;
        this.stepId = stepId;
        this.extras = extras;
        this.appConfig = session;
    }

    @Override
    public final void run() {
        switch (taskKind) {
            case 0:
                // Forwards the fields in the order the snapshot-cover constructor stored them:
                // callback holds the Session and appConfig holds the GalleryRepository.Callback.
                GalleryRepository.updateSnapshotCoverNow((CoverGenerationClient.Session) this.callback, this.stepName, this.durationMs, this.stepId, this.context, (String) this.extras, (GalleryRepository.Callback) this.appConfig);
                break;
            default:
                // The fields are copied into locals because durationMs and stepName are reassigned
                // below; the fields themselves stay unchanged.
                Context context = this.context;
                InstallIdReporter reporter = (InstallIdReporter) this.callback;
                long durationMs = this.durationMs;
                String stepId = this.stepId;
                String stepName = this.stepName;
                Map extras = (Map)this.extras;
                PetRecord session = (PetRecord)this.appConfig;
                // Consent comes from the in-memory flag or, failing that, the stored preference,
                // so the event is dropped unless one of them records agreement.
                if (MyApplication.privacyAgreed || context.getSharedPreferences("AMI_PREFS", Context.MODE_PRIVATE).getBoolean("agreed_privacy_policy", false)) {
                    // Reports only for a logged-in user for whom isUserCached returns false;
                    // otherwise the reporter is told nothing was sent.
                    if (UserSessionManager.getInstance().isLoggedIn() && !UserSessionManager.getInstance().isUserCached(context)) {
                        // Negative durations are clamped to 0, so both duration properties are
                        // never negative.
                        if (durationMs < 0) {
                            durationMs = 0L;
                        }
                        // Integer division truncates: 1999 ms gives 1 second and 999 ms gives 0.
                        long durationSeconds = durationMs / 1000;
                        // The pattern is fixed and the formatter uses the device's default time
                        // zone, so this is the local calendar day of the event.
                        String eventDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
                        SharedPreferences sessionPreferences = OperationTracker.getPreferences(context);
                        // The session id is created on first need and persisted, so later steps
                        // reuse it until the preference is cleared.
                        String sessionId = sessionPreferences.getString("session_id", null);
                        if (sessionId == null || sessionId.isEmpty()) {
                            sessionId = UUID.randomUUID().toString();
                            sessionPreferences.edit().putString("session_id", sessionId).apply();
                        }
                        int stepIndex;
                        // The read, increment and write happen under the OperationTracker class
                        // lock, so concurrent runs of this task cannot read the same value and
                        // emit the same index. The first step after the preference is cleared gets
                        // 1.
                        synchronized (OperationTracker.class) {
                            SharedPreferences stepPreferences = OperationTracker.getPreferences(context);
                            stepIndex = stepPreferences.getInt("step_index", 0) + 1;
                            stepPreferences.edit().putInt("step_index", stepIndex).apply();
                        }
                        // A null or empty step name falls back to the step id, and that value is
                        // also sent as funnel_step_name.
                        if (stepName == null || stepName.isEmpty()) {
                            stepName = stepId;
                        }
                        HashMap properties = new HashMap();
                        properties.put("event_name", "用户操作步骤");
                        properties.put("step_id", stepId);
                        properties.put("step_name", stepName);
                        properties.put("duration_ms", Long.valueOf(durationMs));
                        properties.put("duration_seconds", Long.valueOf(durationSeconds));
                        properties.put("session_id", sessionId);
                        properties.put("step_index", Integer.valueOf(stepIndex));
                        properties.put("event_date", eventDate);
                        properties.put("flow_name", "应用使用流程");
                        // Extras are merged after the nine base keys, so an extra with the same
                        // name, such as step_id, replaces the base value.
                        if (extras != null) {
                            properties.putAll(extras);
                        }
                        String funnelName = "generation_cost";
                        boolean isLoggedIn = UserSessionManager.getInstance().isLoggedIn();
                        String versionName = "";
                        // A missing package leaves versionName as an empty string instead of
                        // failing the report.
                        try {
                            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                            if (versionName == null) {
                                versionName = "";
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        OperationTracker.putValue(properties, "app_version_name", versionName);
                        // versionCode stays 0 if the package lookup fails.
                        int versionCode = 0;
                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            // From API 28 the long version code is cast to int, which keeps only
                            // its low 32 bits.
                            versionCode = Build.VERSION.SDK_INT >= 28 ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        OperationTracker.putValue(properties, "app_version_code", versionCode);
                        OperationTracker.putValue(properties, "package_name", context.getPackageName());
                        OperationTracker.putValue(properties, "build_type", "release");
                        OperationTracker.putValue(properties, "is_debug", Boolean.FALSE);
                        OperationTracker.putValue(properties, "server_environment", "production");
                        // init is called with the application context before the id is read, so
                        // the provider is set up even if this is its first use.
                        DeviceIdProvider.getInstance().init(context.getApplicationContext());
                        String deviceId = DeviceIdProvider.getInstance().getDeviceId();
                        // A null device id becomes an empty string, and surrounding whitespace is
                        // trimmed.
                        OperationTracker.putValue(properties, "device_id", deviceId == null ? "" : deviceId.trim());
                        OperationTracker.putValue(properties, "channel", "Official");
                        OperationTracker.putValue(properties, "platform", "Android");
                        OperationTracker.putValue(properties, "os_version", String.valueOf(Build.VERSION.SDK_INT));
                        String brand = Build.BRAND;
                        OperationTracker.putValue(properties, "device_brand", brand == null ? "" : brand);
                        String manufacturer = Build.MANUFACTURER;
                        OperationTracker.putValue(properties, "device_manufacturer", manufacturer == null ? "" : manufacturer);
                        // The vendor checks run in order, so honor is tested before huawei: brand
                        // HONOR with manufacturer HUAWEI gives honor. The initial samsung is kept
                        // only when the lowercased text contains samsung and none of the earlier
                        // names.
                        String deviceVendor = "samsung";
                        String brandAndManufacturer = ((brand == null ? "" : brand) + " " + (manufacturer == null ? "" : manufacturer)).toLowerCase(Locale.ROOT);
                        if (brandAndManufacturer.contains("vivo") || brandAndManufacturer.contains("bbk")) {
                            deviceVendor = "vivo";
                        } else if (brandAndManufacturer.contains("oppo") || brandAndManufacturer.contains("oneplus") || brandAndManufacturer.contains("realme")) {
                            deviceVendor = "oppo";
                        } else if (brandAndManufacturer.contains("honor")) {
                            deviceVendor = "honor";
                        } else if (brandAndManufacturer.contains("huawei")) {
                            deviceVendor = "huawei";
                        } else if (brandAndManufacturer.contains("xiaomi") || brandAndManufacturer.contains("redmi")) {
                            deviceVendor = "xiaomi";
                        } else if (!brandAndManufacturer.contains("samsung")) {
                            deviceVendor = "other";
                        }
                        OperationTracker.putValue(properties, "device_vendor", deviceVendor);
                        String model = Build.MODEL;
                        OperationTracker.putValue(properties, "device_model", model == null ? "" : model);
                        OperationTracker.putValue(properties, "installer_package", AnalyticsTracker.getInstallerPackage(context));
                        OperationTracker.putValue(properties, "install_source", AnalyticsTracker.getInstallSource(context));
                        OperationTracker.putValue(properties, "logged_in", isLoggedIn);
                        OperationTracker.putValue(properties, "user_type", isLoggedIn ? "registered" : "guest");
                        OperationTracker.putValue(properties, "source", "app");
                        OperationTracker.putValue(properties, "result_status", "success");
                        // The first matching rule wins, so order settles overlaps.
                        // pet_chat_message_send contains message and becomes engagement before the
                        // chat rule is reached, and pet_detail_view becomes content. The initial
                        // permission value survives only for an id that contains permission and
                        // matches no earlier rule; a null id gives other.
                        String eventCategory = "permission";
                        if (stepId != null) {
                            if ("install_first_open".equals(stepId)) {
                                eventCategory = "activation";
                            } else if ("app_foreground_session".equals(stepId)) {
                                eventCategory = "usage";
                            } else if (stepId.startsWith("first_pet_")) {
                                eventCategory = "first_pet";
                            } else if (stepId.startsWith("share_") || stepId.startsWith("import_")) {
                                eventCategory = "sharing";
                            } else if (stepId.contains("generation_cost")) {
                                eventCategory = "cost";
                            } else if (stepId.startsWith("creator_")) {
                                eventCategory = "creator_supply";
                            } else if (stepId.startsWith("public_")) {
                                eventCategory = "public_market";
                            } else if (stepId.startsWith("channel_")) {
                                eventCategory = "channel_growth";
                            } else if (stepId.contains("detail") || stepId.contains("gallery")) {
                                eventCategory = "content";
                            } else if (stepId.contains("like") || stepId.contains("message")) {
                                eventCategory = "engagement";
                            } else if (stepId.startsWith("pet_image_") || stepId.startsWith("pet_action_")) {
                                eventCategory = "custom_pet";
                            } else if (stepId.startsWith("generation_")) {
                                eventCategory = "generation_wait";
                            } else if (stepId.contains("custom_pet")) {
                                eventCategory = "custom_pet";
                            } else if (stepId.contains("summon") || stepId.contains("chat") || "pet_interaction".equals(stepId)) {
                                eventCategory = "pet_interaction";
                            } else if (stepId.startsWith("pet_create_")) {
                                eventCategory = "creation";
                            } else if (!stepId.startsWith("sticker_") && !"emotion_pick".equals(stepId)) {
                                if (!stepId.contains("permission")) {
                                    eventCategory = stepId.contains("app_start") ? "activation" : "other";
                                }
                            } else {
                                eventCategory = "sticker";
                            }
                        } else {
                            eventCategory = "other";
                        }
                        OperationTracker.putValue(properties, "event_category", eventCategory);
                        // funnelName keeps its initial "generation_cost" only when stepId contains that
                        // text. Earlier checks still take precedence: "first_pet_generation_cost"
                        // falls under first_pet_activation.
                        if (stepId == null) {
                            funnelName = "general";
                        } else if ("install_first_open".equals(stepId)) {
                            funnelName = "install_activation";
                        } else if (stepId.startsWith("first_pet_")) {
                            funnelName = "first_pet_activation";
                        } else if (stepId.startsWith("share_") || stepId.startsWith("import_")) {
                            funnelName = "private_share_import";
                        } else if (!stepId.contains("generation_cost")) {
                            // The same first-match order applies here. pet_chat_message_send
                            // matches message before chat and lands in illustration_engagement
                            // rather than pet_engagement, and an id matching nothing becomes
                            // general.
                            funnelName = stepId.startsWith("creator_") ? "creator_supply" : stepId.startsWith("public_") ? "public_market" : stepId.startsWith("channel_") ? "channel_growth" : stepId.startsWith("pet_create_") ? "pet_create" : (stepId.startsWith("sticker_") || "emotion_pick".equals(stepId)) ? "sticker_pack" : (stepId.startsWith("pet_image_") || stepId.startsWith("pet_action_")) ? "pet_deep_creation" : stepId.startsWith("generation_") ? "generation_wait" : (stepId.contains("gallery") || stepId.contains("detail") || stepId.contains("like") || stepId.contains("message")) ? "illustration_engagement" : (stepId.contains("summon") || stepId.contains("chat") || "pet_interaction".equals(stepId)) ? "pet_engagement" : stepId.contains("custom_pet") ? "custom_pet_creation" : "general";
                        }
                        OperationTracker.putValue(properties, "funnel_name", funnelName);
                        // Position of the step within its funnel; 99 marks a failure step, 0 an unlisted step
                        OperationTracker.putValue(properties, "funnel_step", ("install_first_open".equals(stepId) || "first_pet_flow_start".equals(stepId)) ? 1 : "first_pet_upload_success".equals(stepId) ? 2 : "first_pet_generate_success".equals(stepId) ? 3 : "first_pet_add_to_console".equals(stepId) ? 4 : "first_pet_first_summon".equals(stepId) ? 5 : "first_pet_flow_complete".equals(stepId) ? 6 : "share_card_created".equals(stepId) ? 1 : "share_package_exported".equals(stepId) ? 2 : "share_open".equals(stepId) ? 3 : "import_start".equals(stepId) ? 4 : "import_success".equals(stepId) ? 5 : "import_summon".equals(stepId) ? 6 : "import_failed".equals(stepId) ? 99 : "pet_create_path_chosen".equals(stepId) ? 1 : "pet_create_submit".equals(stepId) ? 2 : ("sticker_pack_mode_switch".equals(stepId) || "emotion_pick".equals(stepId)) ? 1 : "sticker_pack_submit".equals(stepId) ? 2 : "sticker_animate_submit".equals(stepId) ? 3 : "generation_cost_record".equals(stepId) ? 1 : "creator_second_pet_created".equals(stepId) ? 2 : "public_submit".equals(stepId) ? 1 : "public_report".equals(stepId) ? 2 : "channel_landing_open".equals(stepId) ? 1 : "channel_import_success".equals(stepId) ? 2 : "app_start".equals(stepId) ? 1 : "gallery_pet_detail_click".equals(stepId) ? 2 : "pet_detail_view".equals(stepId) ? 3 : "pet_like".equals(stepId) ? 4 : "artist_message_submit".equals(stepId) ? 5 : ("pet_summon_button_click".equals(stepId) || "pet_summon_succeeded".equals(stepId) || "pet_summon_failed".equals(stepId)) ? 2 : "pet_interaction".equals(stepId) ? 3 : "pet_image_add_clicked".equals(stepId) ? 1 : "pet_image_generation_started".equals(stepId) ? 2 : "pet_image_generation_succeeded".equals(stepId) ? 3 : "pet_image_saved".equals(stepId) ? 4 : "pet_action_add_clicked".equals(stepId) ? 5 : "pet_action_generation_started".equals(stepId) ? 6 : "pet_action_generation_succeeded".equals(stepId) ? 7 : "pet_action_saved".equals(stepId) ? 8 : "pet_action_played".equals(stepId) ? 9 : ("pet_image_generation_failed".equals(stepId) || "pet_action_generation_failed".equals(stepId)) ? 99 : "pet_chat_message_send".equals(stepId) ? 3 : ("custom_pet_created".equals(stepId) || "custom_pet_upload_success".equals(stepId) || "generation_stage_enter".equals(stepId)) ? 1 : "generation_back_hint_shown".equals(stepId) ? 2 : "generation_stage_leave".equals(stepId) ? 3 : "generation_back_hint_used".equals(stepId) ? 4 : "generation_resumed_takeover".equals(stepId) ? 5 : "generation_killed_suspected".equals(stepId) ? 99 : "custom_pet_image_process_start".equals(stepId) ? 1 : ("custom_pet_image_process_success".equals(stepId) || "custom_pet_image_process_failed".equals(stepId)) ? 2 : "custom_pet_action_generate_start".equals(stepId) ? 3 : ("custom_pet_action_generate_success".equals(stepId) || "custom_pet_action_generate_failed".equals(stepId)) ? 4 : "custom_pet_draft_resumed".equals(stepId) ? 3 : ("custom_pet_add_to_console".equals(stepId) || "custom_pet_remove_from_console".equals(stepId) || "custom_pet_deleted".equals(stepId)) ? 2 : "custom_pet_selected".equals(stepId) ? 3 : "custom_pet_activated".equals(stepId) ? 4 : ("custom_pet_create_failed".equals(stepId) || "custom_pet_cutout_requested".equals(stepId)) ? 1 : ("custom_pet_cutout_success".equals(stepId) || "custom_pet_cutout_failed".equals(stepId) || "custom_pet_restore_default".equals(stepId)) ? 2 : "pet_detail_stay".equals(stepId) ? 99 : 0);
                        OperationTracker.putValue(properties, "funnel_step_name", stepName);
                        String dedupeKey = UUID.randomUUID().toString();
                        String attemptId = OperationTracker.getString(properties, "generation_attempt_id");
                        // Most events keep a fresh random key. Only the four listed outcome steps
                        // with a non-empty generation_attempt_id get a stable key such as
                        // custom_pet_created:a1:success, so repeated reports of the same attempt
                        // and result share one key.
                        if (!attemptId.isEmpty() && ("custom_pet_created".equals(stepId) || "custom_pet_create_failed".equals(stepId) || "generation_cost_record".equals(stepId) || "first_pet_generate_success".equals(stepId))) {
                            dedupeKey = stepId + ":" + attemptId + ":" + OperationTracker.getString(properties, "result_status");
                        }
                        OperationTracker.putValue(properties, "event_dedupe_key", dedupeKey);
                        // Local logging happens before the owner check, so the step is logged
                        // locally even when it is not queued for upload.
                        PetSummonHelpers.logEventLocally(context, "user_operation_step", properties);
                        String ownerName = session.name;
                        EventPayload eventPayload = new EventPayload();
                        eventPayload.ownerName = ownerName;
                        // With a null or blank owner name no payload is queued, and the reporter,
                        // if present, is told the step was not reported.
                        if (ownerName == null || ownerName.trim().isEmpty()) {
                            if (reporter != null) {
                                reporter.saveReported(false);
                            }
                        } else {
                            eventPayload.stepId = stepId;
                            eventPayload.stepName = stepName;
                            eventPayload.timestamp = System.currentTimeMillis();
                            // The properties are a copy, so later changes to properties do not alter
                            // the payload.
                            eventPayload.properties = new HashMap<>(properties);
                            // The JSON is built on this thread from the copied map. The queue key
                            // joins owner name, step id and dedupe key, for example
                            // owner1:pet_like followed by the random key.
                            String json = OperationTracker.gson.toJson(eventPayload);
                            String key = eventPayload.ownerName + ":" + stepId + ":" + OperationTracker.getString(properties, "event_dedupe_key");
                            // enqueue runs on OperationTracker's executor, so run() returns before
                            // the event is stored; the reporter is passed along to enqueue.
                            OperationTracker.executor.execute(() -> OperationTracker.enqueue(context, key, eventPayload, json, reporter));
                        }
                    } else if (reporter != null) {
                        reporter.saveReported(false);
                    }
                } else if (reporter != null) {
                    reporter.saveReported(false);
                }
                break;
        }
    }
}
