/*
 * Finishes a preview load as a posted Runnable: both branches call completeLoad with the view,
 * text, timestamp and bitmap, and differ only in the last argument.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;

// Completes a preview load; kind 0 succeeds, any other kind reports an error text.
public final class GalleryPreviewTask implements Runnable {
    public final int kind;
    public final GalleryDisplayPreviewAndroidView view;
    public final String text;
    public final long timestamp;
    public final Bitmap bitmap;

    public GalleryPreviewTask(GalleryDisplayPreviewAndroidView view, String text, long timestamp, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.view = view;
        this.text = text;
        this.timestamp = timestamp;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 passes null as the message; every other kind passes the same fixed message
            // string, together with whatever bitmap was stored.
            case 0 -> { Bitmap bitmap = this.bitmap; GalleryDisplayPreviewAndroidView.completeLoad(view, text, timestamp, bitmap, null); }
            default -> { Bitmap bitmap = this.bitmap; GalleryDisplayPreviewAndroidView.completeLoad(view, text, timestamp, bitmap, "公开预览暂不可用，点击重试"); }
        }
    }
}
