/*
 * Handles the reply to a request that withdraws a pet from public display. Both outcomes are
 * posted to the UI thread and ignored once the activity is finishing. Success clears the
 * withdrawing flag, marks the discover page for refresh, shows a long toast and closes the page.
 * Failure clears the flag, shows the server's error text and recomputes the add button.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.Toast;

import com.example.jishu_yanzheng.data.GalleryRepository;

class GalleryPetDetailActivity$11 implements GalleryRepository.Callback<String> {
    final GalleryPetDetailActivity host;

    public GalleryPetDetailActivity$11(GalleryPetDetailActivity activity) {
        this.host = activity;
    }

    public static void applyText(GalleryPetDetailActivity$11 callback, String error) {
        callback.applyFailure(error);
    }

    public static void finishAfterCheckingState(GalleryPetDetailActivity$11 callback) {
        callback.applyWithdrawn();
    }

    @Override
    public void onSuccess(String response) {
        host.runOnUiThread(new LifecycleRunnable(this, 5));
    }

    @Override
    public void onFailure(String error) {
        host.runOnUiThread(new ActionDispatchRunnable(this, 7, error));
    }

    private void applyWithdrawn() {
        // When the activity is already finishing, the withdrawing flag is left as it is and no
        // toast appears.
        if (host.isFinishing()) return;
        GalleryPetDetailActivity.clearWithdrawingPublic(host);
        // 取消公开不删私有宠物，标记发现页待刷新
        MainActivity.requestDiscoverRefresh();
        Toast.makeText(host, "已取消公开展示，控制台中的宠物已保留", Toast.LENGTH_LONG).show();
        host.finish();
    }

    private void applyFailure(String error) {
        if (host.isFinishing()) return;
        GalleryPetDetailActivity.clearWithdrawingPublic(host);
        Toast.makeText(host, error, Toast.LENGTH_LONG).show();
        GalleryPetDetailActivity.updateAddButtonStep(host);
    }
}
