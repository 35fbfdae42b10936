/*
 * Shows and edits the pet's settings, writing each change as soon as it is made. onCreate fills
 * the switches and radio group from PetSettings, onResume reloads the last backup result from
 * BackupStatusStore into tvBackupStatus, and the static handlers, which receive the activity as a
 * parameter, do the writing. Boolean switches go through saveFlag and the resume mode through
 * setIntPref; both paths then call PrivacyPermissionsActivity.sendHotUpdate with
 * pet_settings_hot_update. onBackupStatusClick reads tvBackupStatus again, so its dialog repeats
 * whatever onResume last set.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.example.jishu_yanzheng.config.BackupStatusStore;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.ywc.AMi.R;

import host.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 宠物设置：朝向、自动贴边、重新出现时的位置、云端备份状态和同步码。
 * Each change is saved under the signed-in account's keys (PetSettings.resolveKey; nothing is
 * saved while signed out) and pushed to FloatingWindowService when it is running.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Holds the one-line backup summary; onResume rewrites it on every return to the screen, and
     * the backup dialog uses its current text as its first line.
     */
    private TextView tvBackupStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_settings);
        PetSettings settings = PetSettings.getInstance(this);

        findViewById(R.id.iv_back).setOnClickListener(new SettingsClickListener(this, 0));
        findViewById(R.id.ll_backup_status).setOnClickListener(new SettingsClickListener(this, 1));
        findViewById(R.id.ll_sync_code).setOnClickListener(new SettingsClickListener(this, 2));
        tvBackupStatus = findViewById(R.id.tv_backup_status);
        // A null or empty id means signed out, so a hint is shown in place of the code, matching
        // onCopySyncCodeClick's refusal.
        String userId = UserSessionManager.getInstance().getUserId();
        ((TextView) findViewById(R.id.tv_sync_code)).setText(TextUtils.isEmpty(userId) ? "登录后可用" : userId);

        // Checked states are set before the listeners, so showing the saved values writes nothing.
        SwitchCompat swFaceRight = findViewById(R.id.sw_face_right);
        swFaceRight.setChecked(settings.isFaceRight());
        swFaceRight.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));

        SwitchCompat swAutoEdge = findViewById(R.id.sw_auto_edge);
        LinearLayout autoEdgeOptions = findViewById(R.id.ll_auto_edge_options);
        ((TextView) findViewById(R.id.tv_auto_edge_hint)).setText(
                "空闲 " + settings.getIdleTimeout() + " 秒后靠到屏幕边缘");
        swAutoEdge.setChecked(settings.isAutoEdgeEnabled());
        // Shown or hidden to match the saved flag; onAutoEdgeToggled gets this same view and keeps
        // it in step after each toggle.
        autoEdgeOptions.setVisibility(settings.isAutoEdgeEnabled() ? View.VISIBLE : View.GONE);
        swAutoEdge.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 3, autoEdgeOptions));

        // Any stored resume_mode other than 1, including the default 0, checks the stay button.
        RadioGroup resumeMode = findViewById(R.id.rg_resume_mode);
        // resume_mode is read by FloatingWindowService when the pet shows again: 1 docks it.
        resumeMode.check(settings.getIntPref(0, "resume_mode") == 1
                ? R.id.rb_resume_edge : R.id.rb_resume_stay);
        resumeMode.setOnCheckedChangeListener(new RadioCheckListener(this, 1));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A backup may have finished while this screen was in the background.
        SharedPreferences backup = BackupStatusStore.preferences(this);
        String status = backup.getString("last_backup_status", "");
        long time = backup.getLong("last_backup_time", 0L);
        // A stored time of 0 or less, which is also the default, omits the time suffix, so the
        // summary reads only the status text.
        String when = time <= 0 ? "" : " · " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time));
        // Any status besides success or failed, the empty default included, shows the no-record
        // text.
        tvBackupStatus.setText("success".equals(status) ? "上次备份成功" + when
                : "failed".equals(status) ? "上次备份失败" + when : "还没有备份记录");
    }

    static void onBackButtonClick(SettingsActivity activity, View view) {
        activity.finish();
    }

    static void onBackupStatusClick(SettingsActivity activity, View view) {
        SharedPreferences backup = BackupStatusStore.preferences(activity);
        // An empty package id drops the package line; a missing stored message falls back to the
        // sign-in hint.
        String packageId = backup.getString("last_backup_package_id", "");
        new AlertDialog.Builder(activity)
                .setTitle("云端备份")
                .setMessage(activity.tvBackupStatus.getText()
                        + "\n" + backup.getString("last_backup_message", "登录后，你的宠物会自动备份到账号")
                        + (packageId.isEmpty() ? "" : "\n宠物包：" + packageId))
                .setPositiveButton("知道了", null)
                .show();
    }

    /** The sync code is the account id, which the backups and synced pets are filed under. */
    static void onCopySyncCodeClick(SettingsActivity activity, View view) {
        String userId = UserSessionManager.getInstance().getUserId();
        // TextUtils.isEmpty covers both a null and an empty id.
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
        // A null clipboard service skips the copy.
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("AMi 同步码", userId));
        Toast.makeText(activity, "同步码已复制", Toast.LENGTH_SHORT).show();
    }

    static void onFaceRightToggled(SettingsActivity activity, CompoundButton button, boolean checked) {
        activity.saveFlag("key_face_right", checked);
    }

    static void onAutoEdgeToggled(SettingsActivity activity, LinearLayout options, CompoundButton button, boolean checked) {
        // Visibility changes before the save so the options follow the switch even when saveFlag
        // writes nothing.
        options.setVisibility(checked ? View.VISIBLE : View.GONE);
        activity.saveFlag("auto_edge_enable", checked);
    }

    static void onResumeModeChanged(SettingsActivity activity, RadioGroup group, int checkedId) {
        // Only rb_resume_edge stores 1; any other checked id stores 0, the same mapping onCreate
        // reads back.
        PetSettings.getInstance(activity).setIntPref(checkedId == R.id.rb_resume_edge ? 1 : 0, "resume_mode");
        PrivacyPermissionsActivity.sendHotUpdate(activity, "pet_settings_hot_update");
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private void saveFlag(String baseKey, boolean value) {
        PetSettings settings = PetSettings.getInstance(this);
        String key = settings.resolveKey(baseKey);
        // With a null key the write is skipped, yet the hot update below is still sent.
        if (key != null) settings.prefs.edit().putBoolean(key, value).apply();
        PrivacyPermissionsActivity.sendHotUpdate(this, "pet_settings_hot_update");
    }
}
