/*
 * Waits for a saved cover to become public. Success requests a discover refresh on the calling
 * thread and posts PreviewRunnable with 0. Failure posts it with 1. onPreviewReady shows a short
 * confirmation and onPreviewReleased a long notice that the cover is not synced yet. Both return
 * early once the activity is finishing or destroyed.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.Toast;

import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.GalleryRepository;

class CustomPetDetailActivity$19$1
implements GalleryRepository.Callback<GalleryPet> {
    final CustomPetDetailActivity$19 owner;

    public CustomPetDetailActivity$19$1(CustomPetDetailActivity$19 outer) {
        this.owner = outer;
    }

    @Override
    public void onSuccess(GalleryPet entry) {
        MainActivity.requestDiscoverRefresh();
        this.owner.host.runOnUiThread(new PreviewRunnable(this, 0));
    }

    public static void onPreviewReady(CustomPetDetailActivity$19$1 callback) {
            if (callback.owner.host.isFinishing() || callback.owner.host.isDestroyed()) {
                return;
            }
            Toast.makeText(callback.owner.host, "\u53d1\u73b0\u9875\u5c01\u9762\u5df2\u66f4\u65b0", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(String message) {
        this.owner.host.runOnUiThread(new PreviewRunnable(this, 1));
    }

    public static void onPreviewReleased(CustomPetDetailActivity$19$1 callback) {
            if (callback.owner.host.isFinishing() || callback.owner.host.isDestroyed()) {
                return;
            }
            Toast.makeText(callback.owner.host, "\u5c01\u9762\u5c1a\u672a\u540c\u6b65\u5b8c\u6210\uff0c\u7a0d\u540e\u53ef\u5728\u7ba1\u7406\u5c55\u793a\u4e2d\u91cd\u65b0\u4fdd\u5b58", Toast.LENGTH_LONG).show();
    }
}
