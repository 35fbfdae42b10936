/*
 * Either forwards a bitmap, timestamp and count to one of two CustomPetActivity staged-generation
 * helpers, or logs visible-ready state for a GalleryDisplayPreviewAndroidView. The activity and
 * bitmap fields are Object because the second constructor stores a preview view and a String in
 * them.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;

public final class PreviewTaskRunnable implements Runnable {
    public final int mode;
    public final Object activity;
    public final Object bitmap;
    public final long timestamp;
    public final int count;

    public PreviewTaskRunnable(CustomPetActivity activity, Bitmap bitmap, long timestamp, int count, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.bitmap = bitmap;
        this.timestamp = timestamp;
        this.count = count;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Modes 0 and 1 differ only in the helper called; their arguments are identical.
            case 0:
                CustomPetActivity.forwardRequestStagedGeneration83((CustomPetActivity) this.activity, (Bitmap) this.bitmap, timestamp, this.count);
                return;
            case 1:
                CustomPetActivity.forwardRequestStagedGeneration84((CustomPetActivity) this.activity, (Bitmap) this.bitmap, timestamp, this.count);
                return;
            // Reached through the second constructor, which fixes mode at 2; there the bitmap
            // field holds a String.
            default:
                {
                    GalleryDisplayPreviewAndroidView activity = (GalleryDisplayPreviewAndroidView) this.activity;
                    String bitmap = (String) this.bitmap;
                    int count = this.count;
                    // Arguments follow the second constructor's order, with timestamp before the
                    // string.
                    GalleryDisplayPreviewAndroidView.logVisibleReady(activity, timestamp, bitmap, count);
                    return;
                }
        }
    }

    public PreviewTaskRunnable(GalleryDisplayPreviewAndroidView activity, long timestamp, String bitmap, int count) {
        mode = 2;
        this.activity = activity;
        this.timestamp = timestamp;
        this.bitmap = bitmap;
        this.count = count;
    }
}
