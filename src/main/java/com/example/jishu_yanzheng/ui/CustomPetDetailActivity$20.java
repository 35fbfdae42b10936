/*
 * Handles the status returned after a package is submitted for display and shows it on the UI
 * thread, returning early once isUiActive is false. Success clears the publishing flag, stores the
 * status and then branches: "public" refreshes discover, "publishing" schedules another status
 * check, and any other value, null included, shows the submitted message. A failure whose message
 * mentions shared_package_missing shares the package again with the same id and title, and any
 * other failure is passed to showPublishFailure.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.Toast;

import com.example.jishu_yanzheng.data.GalleryRepository;

class CustomPetDetailActivity$20
implements GalleryRepository.Callback<String> {
    final CustomPetDetailActivity host;
    final String displayTitle;
    final String packageId;
    private void successOnUi(String status) {
        if (!CustomPetDetailActivity.isUiActive(this.host)) {
            return;
        }
        CustomPetDetailActivity.setPublishing(this.host, false);
        CustomPetDetailActivity.updatePublicationStatus(this.host, status, false);
        if ("public".equals(status)) {
            Toast.makeText(this.host, "\u5df2\u53d1\u5e03\u5230\u201c\u53d1\u73b0\u201d", Toast.LENGTH_SHORT).show();
            MainActivity.requestDiscoverRefresh();
        } else if ("publishing".equals(status)) {
            Toast.makeText(this.host, "\u6b63\u5728\u53d1\u5e03\uff0c\u53ef\u9000\u51fa\u540e\u7a0d\u540e\u67e5\u770b", Toast.LENGTH_SHORT).show();
            // The status is checked again 2000 ms later, because publishing is still in progress.
            CustomPetDetailActivity.schedulePublicationRefresh(this.host, 2000L);
        } else {
            Toast.makeText(this.host, "\u5df2\u63d0\u4ea4\u5c55\u793a\u7533\u8bf7", Toast.LENGTH_SHORT).show();
        }
    }

    public static void invokeSuccessOnUi(CustomPetDetailActivity$20 callback, String status) {
        callback.successOnUi(status);
    }

    /**
     * The first string is the package id and the second is the display title. Both are kept only
     * for a possible reshare.
     */
    public CustomPetDetailActivity$20(CustomPetDetailActivity customPetDetailActivity, String string, String string2) {
        this.host = customPetDetailActivity;
        this.packageId = string;
        this.displayTitle = string2;
    }

    @Override
    public void onSuccess(String status) {
        this.host.runOnUiThread(new ActionDispatchRunnable(this, 4, status));
    }

    /**
     * Like onSuccess, this posts to the UI thread: the repository calls back on its worker.
     */
    @Override
    public void onFailure(String message) {
        this.host.runOnUiThread(() -> {
            if (!CustomPetDetailActivity.isUiActive(this.host)) {
                return;
            }
            // The shared package is gone on the server, so it is shared again
            if (message != null && message.contains("shared_package_missing")) {
                CustomPetDetailActivity.resharePackage(this.host, this.packageId, this.displayTitle);
                return;
            }
            CustomPetDetailActivity.showPublishFailure(this.host, new IllegalStateException(message));
        });
    }
}
