/*
 * Fetches the next sibling pet and opens it at nextIndex when switching from the detail page. The
 * constructor captures the page epoch and the cleaned user id, and both the open path and the
 * failure path compare them with the host before acting, so a reply that arrives after a page
 * change or account switch does nothing. On failure the sibling-switch flag is cleared and a short
 * toast appears.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.Toast;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.GalleryRepository;

class GalleryPetDetailActivity$3 implements GalleryRepository.Callback<GalleryPet> {
    final GalleryPetDetailActivity host;
    final long pageVersion;
    final String account;
    final int nextIndex;

    public GalleryPetDetailActivity$3(GalleryPetDetailActivity activity, long version, String account, int nextIndex) {
        this.host = activity;
        this.pageVersion = version;
        this.account = account;
        this.nextIndex = nextIndex;
    }

    public static void deliverText(GalleryPetDetailActivity$3 callback, long version, String account) {
        callback.applyFailure(version, account);
    }

    @Override
    public void onSuccess(GalleryPet value) {
        // A null pet, or one whose cleaned shareId is empty, is sent down the failure path, so
        // openSiblingPetAt only ever receives a pet that has a share id.
        if (value == null || GalleryPetDetailActivity.cleanText(value.shareId).isEmpty()) {
            onFailure("empty_pet");
            return;
        }
        host.runOnUiThread(() -> {
            // Checked on the UI thread rather than on the calling thread, because page state and
            // the session can change while the post waits.
            if (!GalleryPetDetailActivity.isPageStarted(host)
                    || pageVersion != GalleryPetDetailActivity.getPageEpoch(host)
                    || host.isFinishing()
                    || host.isDestroyed()
                    || !account.equals(GalleryPetDetailActivity.cleanText(UserSessionManager.getInstance().getUserId()))) {
                return;
            }
            GalleryPetDetailActivity.openSiblingPetAt(host, value, nextIndex);
        });
    }

    @Override
    public void onFailure(String error) {
        host.runOnUiThread(new GalleryTaskRunnable(this, pageVersion, account, 0));
    }

    private void applyFailure(long version, String account) {
        if (!GalleryPetDetailActivity.isPageStarted(host)
                || version != GalleryPetDetailActivity.getPageEpoch(host)
                || !account.equals(GalleryPetDetailActivity.cleanText(UserSessionManager.getInstance().getUserId()))) {
            return;
        }
        // The flag is cleared even while the activity is finishing, but the toast needs a live
        // window, so it is shown only when the activity is neither finishing nor destroyed.
        GalleryPetDetailActivity.clearSiblingSwitchInFlight(host);
        if (!host.isFinishing() && !host.isDestroyed()) {
            Toast.makeText(host, "下一只桌宠暂时打不开，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }
}
