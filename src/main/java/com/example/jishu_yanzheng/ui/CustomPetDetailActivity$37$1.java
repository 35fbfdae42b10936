/*
 * Handles a silent gallery status refresh for one package and keeps the status that was shown
 * before it started. On success the returned status is shown through applySuccess, and a status of
 * "public" also refreshes the discover feed. An error containing "shared_package_missing" starts a
 * re-submit of the local package file, with its own callback, and this callback does nothing more.
 * Any other error is logged and the UI goes back to previousStatus. If preparing the re-submit
 * throws, the exception is logged and the UI goes back to previousStatus as well. Every UI change
 * runs on the UI thread behind an isScreenActive check.
 */
package com.example.jishu_yanzheng.ui;

import android.util.Log;

import com.example.jishu_yanzheng.data.GalleryRepository;

import java.io.File;

class CustomPetDetailActivity$37$1 implements GalleryRepository.Callback<String> {
    final CustomPetDetailActivity$37 outer;
    final String packageId;
    /**
     * This is what the screen shows again when the refresh cannot complete.
     */
    final String previousStatus;

    public CustomPetDetailActivity$37$1(CustomPetDetailActivity$37 outer, String packageId, String previousStatus) {
        this.outer = outer;
        this.packageId = packageId;
        this.previousStatus = previousStatus;
    }

    @Override
    public void onSuccess(String status) { this.outer.activity.runOnUiThread(new NamedActionRunnable(this, status, 2)); }

    @Override
    public void onFailure(String error) {
        // Once the screen is gone, a failure is neither logged nor shown, and no re-submit starts.
        if (!CustomPetDetailActivity.isScreenActive(this.outer.activity)) {
            return;
        }
        // The shared package is gone on the server: upload it again instead of only refreshing.
        if (error != null && error.contains("shared_package_missing")) {
            try {
                // Exceptions from building the file, name or meta below are caught, so a failed
                // re-submit setup still restores the UI.
                File packageFile = CustomPetDetailActivity.getPackageFile(this.outer.activity, this.packageId);
                CustomPetDetailActivity activity = this.outer.activity;
                String packageId = this.packageId;
                String petName = CustomPetDetailActivity.getPetName(activity);
                CustomPetDetailActivity metaSource = this.outer.activity;
                // The re-submit's outcome is handled by the nested callback, so returning here
                // avoids restoring the old status too early.
                GalleryRepository.submit(activity, packageFile, packageId, petName, CustomPetDetailActivity.resolveSubmitMeta(metaSource, CustomPetDetailActivity.getPetId(metaSource)), new CustomPetDetailActivity$37$1$1(this));
                return;
            } catch (Exception e) {
                Log.w("CustomPetDetailActivity", "gallery silent refresh prepare failed", e);
                CustomPetDetailActivity activity = this.outer.activity;
                String previousStatus = this.previousStatus;
                // Code 0 restores previousStatus after a setup exception; code 1 below does the
                // same after any other error.
                activity.runOnUiThread(new NamedActionRunnable(this, previousStatus, 0));
                return;
            }
        }
        Log.w("CustomPetDetailActivity", "gallery silent refresh failed: " + error);
        CustomPetDetailActivity activity = this.outer.activity;
        String previousStatus = this.previousStatus;
        activity.runOnUiThread(new NamedActionRunnable(this, previousStatus, 1));
    }

    /**
     * Same body as applyFailureFallback, reached from the prepare-exception path instead.
     */
    public static void applyFailure(CustomPetDetailActivity$37$1 callback, String status) {
        if (!CustomPetDetailActivity.isScreenActive(callback.outer.activity)) {
            return;
        }
        // Clearing busy before updating the display makes the screen usable again even though the
        // status is unchanged.
        CustomPetDetailActivity.setBusy(callback.outer.activity, false);
        CustomPetDetailActivity.updateStatusDisplay(callback.outer.activity, status, false);
    }

    public static void applySuccess(CustomPetDetailActivity$37$1 callback, String status) {
        if (CustomPetDetailActivity.isScreenActive(callback.outer.activity)) {
            CustomPetDetailActivity.setBusy(callback.outer.activity, false);
            CustomPetDetailActivity.updateStatusDisplay(callback.outer.activity, status, false);
            // Only a "public" result refreshes the discover feed; other statuses only update the
            // display.
            if ("public".equals(status)) {
                MainActivity.requestDiscoverRefresh();
            }
        }
    }

    /**
     * Behaves like applyFailure: the busy state is cleared and the given status shown only while
     * the screen is active.
     */
    public static void applyFailureFallback(CustomPetDetailActivity$37$1 callback, String status) {
        if (CustomPetDetailActivity.isScreenActive(callback.outer.activity)) {
            CustomPetDetailActivity.setBusy(callback.outer.activity, false);
            CustomPetDetailActivity.updateStatusDisplay(callback.outer.activity, status, false);
        }
    }
}
