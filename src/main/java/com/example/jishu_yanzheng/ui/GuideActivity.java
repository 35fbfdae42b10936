/*
 * First-launch guide: fades in the intro views one after another, then the enter button requires
 * overlay permission before moving on. Entering goes to checkOverlayAndProceed. With permission
 * granted, finishGuideAndProceed marks first launch done, logs the event and opens MainActivity.
 * Without it, a dialog offers cancel or confirm. Confirm opens the system overlay settings, and
 * onActivityResult checks the permission again. Buttons get GuideClickListener instances with
 * indexes 0, 1 and 2, and the static on...Clicked methods take the activity as an argument.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import app.support.PetSummonHelpers;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.utils.PetUsageTracker;
import com.google.android.material.button.MaterialButton;
import com.ywc.AMi.R;
import host.BaseActivity;

/**
 * 引导页：展示介绍并申请悬浮窗权限。
 */
public class GuideActivity extends BaseActivity {

    private static final int REQUEST_CODE_OVERLAY_IN_GUIDE = 2001;
    private Dialog overlayDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 内容延伸到状态栏下方，状态栏透明
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);

        setContentView(R.layout.activity_guide);
        // Runs after setContentView, because the bottom bar can only be found once the layout is
        // inflated.
        WindowInsetUtil.padBottom(findViewById(R.id.guide_bottom_bar));

        TextView tv1 = findViewById(R.id.tv_guide_1);
        TextView tv2 = findViewById(R.id.tv_guide_2);
        View layoutSteps = findViewById(R.id.layout_guide_steps);
        TextView tvNote = findViewById(R.id.tv_guide_note);
        MaterialButton btnEnter = findViewById(R.id.btn_enter_app);

        // 动画延迟设置，从上至下逐条缓慢展示
        long duration = 900;
        
        // The start delays of 250, 650, 1050, 1400 and 1700 ms with 900 ms each stagger the views
        // top to bottom; the button finishes at 2600 ms. Each animation ends at alpha 1 and zero
        // offset, so whatever starting values the layout gives are shown until each delay passes.
        tv1.animate().alpha(1f).translationY(0).setDuration(duration).setStartDelay(250).setInterpolator(new DecelerateInterpolator()).start();
        tv2.animate().alpha(1f).translationY(0).setDuration(duration).setStartDelay(650).setInterpolator(new DecelerateInterpolator()).start();
        layoutSteps.animate().alpha(1f).translationY(0).setDuration(duration).setStartDelay(1050).setInterpolator(new DecelerateInterpolator()).start();
        tvNote.animate().alpha(1f).translationY(0).setDuration(duration).setStartDelay(1400).setInterpolator(new DecelerateInterpolator()).start();
        // The button only fades, with no vertical slide.
        btnEnter.animate().alpha(1f).setDuration(duration).setStartDelay(1700).setInterpolator(new DecelerateInterpolator()).start();

        btnEnter.setOnClickListener(new GuideClickListener(this, 0));
    }

    static void onEnterAppClicked(GuideActivity activity, View v) {
        activity.checkOverlayAndProceed();
    }

    private void checkOverlayAndProceed() {
        // The permission is queried on every tap, so one granted meanwhile in system settings is
        // picked up.
        if (!Settings.canDrawOverlays(this)) {
            showOverlayPermissionDialog();
        } else {
            finishGuideAndProceed();
        }
    }

    private void finishGuideAndProceed() {
        // First launch is marked done only on this path, which is reached only once overlay
        // permission is present.
        PetSettings.getInstance(this).markFirstLaunchDone();
        PetSummonHelpers.logEventLocally(this, "user_permission_status",
                PetUsageTracker.buildBaseParams(this, "guide_finish"));
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the guide, so Back from MainActivity does not return here.
        finish();
    }

    private void showOverlayPermissionDialog() {
        // A new Dialog on each denied tap; the field points at the latest one, which the cancel
        // and confirm handlers dismiss.
        overlayDialog = new Dialog(this);
        overlayDialog.setContentView(R.layout.dialog_permission_overlay);
        if (overlayDialog.getWindow() != null) {
            overlayDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            overlayDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        TextView btnCancel = overlayDialog.findViewById(R.id.btn_dialog_cancel);
        TextView btnConfirm = overlayDialog.findViewById(R.id.btn_dialog_confirm);

        btnCancel.setOnClickListener(new GuideClickListener(this, 1));
        btnConfirm.setOnClickListener(new GuideClickListener(this, 2));

        // Back and outside touches cannot close it, so the only ways out are the two buttons.
        overlayDialog.setCancelable(false);
        overlayDialog.show();
    }

    static void onOverlayCancelClicked(GuideActivity activity, View v) {
        // Cancel only closes the dialog; the user stays on the guide and can tap enter again.
        activity.overlayDialog.dismiss();
    }

    static void onOverlayConfirmClicked(GuideActivity activity, View v) {
        activity.overlayDialog.dismiss();
        activity.requestOverlayPermission();
    }

    private void requestOverlayPermission() {
        PetUsageTracker.reportOverlayPermission(this, "guide_request_before");
        Toast.makeText(this, "👉 请在列表中找到「AMi」并开启", Toast.LENGTH_LONG).show();
        // The "package:" URI opens the overlay setting for this app rather than the full list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_CODE_OVERLAY_IN_GUIDE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OVERLAY_IN_GUIDE) {
            PetUsageTracker.reportOverlayPermission(this, "guide_request_result");
            // resultCode is not used; the permission itself is read again to decide whether to
            // proceed.
            if (Settings.canDrawOverlays(this)) {
                finishGuideAndProceed();
            } else {
                Toast.makeText(this, "宠物需要悬浮窗权限才能来到桌面哦", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
