/*
 * Settings screen for immersive mode (which needs usage access), low-battery sleep with a
 * threshold slider, an anti-cleanup guide dialog and a privacy policy link. Each user change is
 * written to PetSettings.prefs at once and then announced through sendHotUpdate. sendHotUpdate
 * sends UPDATE_SETTINGS to FloatingWindowService only when overlay permission is granted and that
 * service is running. Click and checked listeners are dispatcher objects built with this activity
 * and a number. onResume re-reads the real usage permission so the switch reflects it.
 */
package com.example.jishu_yanzheng.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.support.PetSummonHelpers;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.utils.PetUsageTracker;
import com.ywc.AMi.R;
import host.BaseActivity;

public class PrivacyPermissionsActivity extends BaseActivity {



    // UI 引用
    private LinearLayout llImmersiveAppsEntry;
    /**
     * These mirror the stored low-battery values. The switch handler and the slider listener keep
     * them current.
     */
    private boolean tempLowBatterySleep;
    private int tempLowBatteryThreshold;
    private View privacyPolicyEntry;
    private TextView btnFeatureBattery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1. 沉浸式状态栏适配
        getWindow().setStatusBarColor(Color.WHITE);
        // The light-status-bar flag gives dark icons that stay readable on the white bar.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );

        setContentView(R.layout.activity_privacy_permissions);

        // 2. 返回按钮
        View ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new ClickDispatcher(this, 3));

        // 初始化：隐私政策入口
        privacyPolicyEntry = findViewById(R.id.card_privacy_policy);
        if (privacyPolicyEntry != null) {
            privacyPolicyEntry.setOnClickListener(new ClickDispatcher(this, 4));
        }

        // 初始化功能开关
        initFeatureSettingsUI();

    }

    static void onBackClicked(PrivacyPermissionsActivity activity, View v) {
        activity.finish();
        // Passing 0, 0 right after finish suppresses the exit animation.
        activity.overridePendingTransition(0, 0);
    }

    static void openPrivacyPolicy(PrivacyPermissionsActivity activity, View v) {
        activity.startActivity(new Intent(activity, PrivacyPolicyActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A permission-status event is logged on every resume, including the first one after
        // onCreate.
        PetSummonHelpers.logEventLocally(this, "user_permission_status",
                PetUsageTracker.buildBaseParams(this, "settings_resume"));
        // The user may come back from the usage access settings with the permission changed, so
        // the switch is recomputed here.
        refreshFeatureButtons(); // 页面回来后刷新UI状态
    }

    // ================== 功能设置 UI 逻辑 ==================

    private void initFeatureSettingsUI() {
        PetSettings settings = PetSettings.getInstance(this);

        // --- 1. 沉浸式模式 Switch ---
        SwitchCompat swUsage = findViewById(R.id.sw_feature_usage);

        // 1.1 绑定进入应用管理按钮
        llImmersiveAppsEntry = findViewById(R.id.ll_immersive_apps_entry);
        // The field is assigned here because both the switch handler and refreshFeatureButtons
        // change its visibility.
        llImmersiveAppsEntry.setOnClickListener(new ClickDispatcher(this, 0));

        swUsage.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 1, swUsage));

        // --- 按钮：防清理教程 ---
        btnFeatureBattery = findViewById(R.id.btn_feature_battery);

        findViewById(R.id.ll_guide_lock).setOnClickListener(new ClickDispatcher(this, 2));

        btnFeatureBattery.setOnClickListener(new ClickDispatcher(this, 1));

        // --- 3. 低电量休眠 Switch ---
        tempLowBatterySleep = settings.prefs.getBoolean("key_low_battery_sleep", false);
        // Defaults to 20 when no value has ever been stored.
        tempLowBatteryThreshold = settings.prefs.getInt("key_low_battery_threshold", 20); // 默认为 20%

        SwitchCompat swBattery = findViewById(R.id.sw_low_battery);
        LinearLayout llThreshold = findViewById(R.id.ll_battery_threshold);
        SeekBar sbThreshold = findViewById(R.id.sb_battery_threshold);
        TextView tvThresholdVal = findViewById(R.id.tv_battery_threshold_val);

        // Called only on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SystemApiHelper.setMinimumProgress(sbThreshold);
        }

        // The switch and slider are set before their listeners are attached, so these initial
        // values write nothing.
        swBattery.setChecked(tempLowBatterySleep);
        llThreshold.setVisibility(tempLowBatterySleep ? View.VISIBLE : View.GONE);

        sbThreshold.setProgress(tempLowBatteryThreshold);
        tvThresholdVal.setText("低于 " + tempLowBatteryThreshold + "%");

        swBattery.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 2, llThreshold));

        sbThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values under 5 are raised to 5 before being shown or stored, so dragging to 2
                // saves 5.
                if (progress < 5) progress = 5;
                tempLowBatteryThreshold = progress;
                tvThresholdVal.setText("低于 " + progress + "%");

                // Only user drags persist the value and notify the service. Programmatic changes
                // update just the label and the field.
                if (fromUser) {
                    PetSettings.getInstance(PrivacyPermissionsActivity.this).prefs.edit().putInt("key_low_battery_threshold", progress).apply();
                    sendHotUpdate();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    static void onImmersiveAppsEntryClicked(PrivacyPermissionsActivity activity, View v) {
        activity.startActivity(new Intent(activity, AppSelectActivity.class));
    }

    static void onImmersiveModeChanged(PrivacyPermissionsActivity activity, SwitchCompat swUsage,
                                       CompoundButton buttonView, boolean isChecked) {
        // The isPressed check ignores programmatic setChecked calls, such as the revert below and
        // the one in refreshFeatureButtons.
        if (!buttonView.isPressed()) return;

        if (isChecked) {
            // Without usage access the switch is reverted and nothing is saved, so after returning
            // from settings the user must turn it on again.
            if (!activity.hasUsagePermission()) {
                swUsage.setChecked(false);
                Toast.makeText(activity, "请允许获取使用情况", Toast.LENGTH_SHORT).show();
                activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                return;
            }

            // The preference is written before sendHotUpdate, so the update goes out after the new
            // value is stored.
            PetSettings.getInstance(activity).prefs.edit().putBoolean("key_immersive_mode", true).apply();
            activity.llImmersiveAppsEntry.setVisibility(View.VISIBLE);

            activity.sendHotUpdate();
        } else {
            PetSettings.getInstance(activity).prefs.edit().putBoolean("key_immersive_mode", false).apply();
            activity.llImmersiveAppsEntry.setVisibility(View.GONE);
            activity.sendHotUpdate();
        }
    }

    /**
     * Both guide entry points log the same event name and source.
     */
    static void onAntiCleanupGuideClicked(PrivacyPermissionsActivity activity, View v) {
        // [埋点] 防清理教程 (按钮)
        PetSummonHelpers.logEventLocally(activity, "anti_cleanup_guide_open", PetUsageTracker.buildBaseParams(activity, "settings_anti_cleanup_guide"));
        activity.showAntiCleanupGuideDialog();
    }

    static void onAntiCleanupLockGuideClicked(PrivacyPermissionsActivity activity, View v) {
        // [埋点] 防清理教程 (顶部入口)
        PetSummonHelpers.logEventLocally(activity, "anti_cleanup_guide_open", PetUsageTracker.buildBaseParams(activity, "settings_anti_cleanup_guide"));
        activity.showAntiCleanupGuideDialog();
    }

    static void onLowBatterySleepChanged(PrivacyPermissionsActivity activity, LinearLayout llThreshold,
                                         CompoundButton buttonView, boolean isChecked) {
        if (!buttonView.isPressed()) return;
        activity.tempLowBatterySleep = isChecked;
        PetSettings.getInstance(activity).prefs.edit().putBoolean("key_low_battery_sleep", isChecked).apply();
        llThreshold.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        // [埋点] 低电量待机开关
        PetSummonHelpers.trackLocalizedEvent(
                activity,
                isChecked ? "low_battery_sleep_on" : "low_battery_sleep_off",
                "low_battery_sleep_setting",
                "{\"source\":\"settings\"}");
        // The preference is saved and the threshold row shown or hidden before the service is told
        // to update.
        activity.sendHotUpdate();
    }

    private void refreshFeatureButtons() {
        SwitchCompat swUsage = findViewById(R.id.sw_feature_usage);
        if (swUsage != null) {
            // 沉浸式开关：双重校验（系统权限 + 软件开关）
            boolean hasSystemPerm = hasUsagePermission();
            boolean isSoftSaved = PetSettings.getInstance(this).prefs.getBoolean("key_immersive_mode", false);
            // The switch shows on only when both the permission and the saved flag are true. A
            // permission revoked in system settings turns the switch off but leaves the saved flag
            // unchanged.
            boolean isActive = hasSystemPerm && isSoftSaved;

            swUsage.setChecked(isActive);
            if (llImmersiveAppsEntry != null) {
                llImmersiveAppsEntry.setVisibility(isActive ? View.VISIBLE : View.GONE);
            }
        }

        // 静态提示：查看教程
        if (btnFeatureBattery != null) {
            // The label is fixed and does not depend on any setting.
            btnFeatureBattery.setText("查看教程");
            btnFeatureBattery.setTextColor(Color.parseColor("#202020"));
        }
    }

    private boolean hasUsagePermission() {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        if (usm == null) return false;
        long time = System.currentTimeMillis();
        // Usage access is judged by a non-empty daily query over the last minute. An empty result
        // is read as no permission, whatever its cause.
        return !usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60, time).isEmpty();
    }

    private void showAntiCleanupGuideDialog() {
        new android.app.AlertDialog.Builder(this)
                .setTitle("防清理教程")
                .setMessage("防止宠物被一键清理关闭：\n\n1. 进入系统最近任务\n2. 找到 AMi 卡片\n3. 下拉或长按锁定")
                .setPositiveButton("我知道了", null)
                .show();
    }

    // ==========================================
    // 辅助方法：发送热更信号给 Service
    // ==========================================
    private void sendHotUpdate() {
        // The reason passed here tells the service that the update came from this screen.
        sendHotUpdate(this, "settings_hot_update");
    }

    /** Also used by the app picker and the pet settings screen, each with its own start reason. */
    static void sendHotUpdate(Context context, String reason) {
        // 1. 先检查是否有悬浮窗权限（没有就不发）
        if (!android.provider.Settings.canDrawOverlays(context)) return;

        // 2. 检查 Service 是否真的在运行
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // Without an ActivityManager the update is dropped silently.
        if (manager == null) return;
        boolean isRunning = false;
        // Running services are matched by FloatingWindowService's full class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FloatingWindowService.class.getName().equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }

        // 3. 只有当 Service 正在运行时，才发信号
        if (isRunning) {
            // This runs only for a service that is already running, so it never starts a stopped
            // one. The reason travels as the ami_start_reason extra.
            Intent updateIntent = new Intent(context, FloatingWindowService.class);
            updateIntent.setAction("UPDATE_SETTINGS");
            updateIntent.putExtra("ami_start_reason", reason);
            context.startService(updateIntent);
        }
    }

}
