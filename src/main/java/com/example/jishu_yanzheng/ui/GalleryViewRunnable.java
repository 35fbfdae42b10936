/*
 * Runs one of four static tasks on the same GalleryDisplayPreviewAndroidView, picked by kind: 0
 * calls postTick, 1 runTick, 2 refreshVisible and any other value runPump.
 */
package com.example.jishu_yanzheng.ui;

public final class GalleryViewRunnable implements Runnable {
    public final int kind;
    public final GalleryDisplayPreviewAndroidView view;

    public GalleryViewRunnable(GalleryDisplayPreviewAndroidView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> GalleryDisplayPreviewAndroidView.postTick(this.view);
            case 1 -> GalleryDisplayPreviewAndroidView.runTick(this.view);
            case 2 -> GalleryDisplayPreviewAndroidView.refreshVisible(this.view);
            default -> GalleryDisplayPreviewAndroidView.runPump(this.view);
        }
    }
}
