/*
 * Handles the outcome of re-submitting a shared package after the server reported it missing. Each
 * result is posted to the UI thread as a CustomPetDetailTaskRunnable. On success the new status is
 * shown, and a status of "public" also requests a discover refresh. On failure the error is only
 * logged, and the screen goes back to the previousStatus held by the enclosing callback. Both
 * UI-thread ends clear the busy state only while the screen is still active.
 */
package com.example.jishu_yanzheng.ui;

import android.util.Log;

import com.example.jishu_yanzheng.data.GalleryRepository;

class CustomPetDetailActivity$37$1$1 implements GalleryRepository.Callback<String> {
    final CustomPetDetailActivity$37$1 outer$37$1;

    public CustomPetDetailActivity$37$1$1(CustomPetDetailActivity$37$1 outer$37$1) {
        this.outer$37$1 = outer$37$1;
    }

    @Override
    public void onSuccess(String status) { this.outer$37$1.outer.activity.runOnUiThread(new CustomPetDetailTaskRunnable(this, status, 0)); }

    @Override
    public void onFailure(String error) {
        // Checked before posting and again inside applyFailure, since the screen can
        // close in between.
        if (!CustomPetDetailActivity.isScreenActive(this.outer$37$1.outer.activity)) {
            return;
        }
        // The UI reverts to the status from before the refresh, not to the error text.
        this.outer$37$1.outer.activity.runOnUiThread(new CustomPetDetailTaskRunnable(this, this.outer$37$1.previousStatus, 1));
        Log.w("CustomPetDetailActivity", "gallery silent refresh upload fallback failed: " + error);
    }

    public static void applyFailure(CustomPetDetailActivity$37$1$1 callback, String status) {
        if (!CustomPetDetailActivity.isScreenActive(callback.outer$37$1.outer.activity)) {
            return;
        }
        CustomPetDetailActivity.setBusy(callback.outer$37$1.outer.activity, false);
        CustomPetDetailActivity.updateStatusDisplay(callback.outer$37$1.outer.activity, status, false);
    }

    public static void applySuccess(CustomPetDetailActivity$37$1$1 callback, String status) {
        if (CustomPetDetailActivity.isScreenActive(callback.outer$37$1.outer.activity)) {
            CustomPetDetailActivity.setBusy(callback.outer$37$1.outer.activity, false);
            CustomPetDetailActivity.updateStatusDisplay(callback.outer$37$1.outer.activity, status, false);
            // Only the exact string "public" triggers the discover refresh; other statuses only
            // update the display.
            if ("public".equals(status)) {
                MainActivity.requestDiscoverRefresh();
            }
        }
    }
}
