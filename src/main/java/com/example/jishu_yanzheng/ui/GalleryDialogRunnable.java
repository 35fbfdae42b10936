/*
 * Hands a Dialog and a shared AtomicBoolean to one of two GalleryPetDetailActivity methods:
 * onLegacyExpressionAction for action 0, forwardActionPreviewDismiss otherwise.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;

import java.util.concurrent.atomic.AtomicBoolean;

public final class GalleryDialogRunnable implements Runnable {
    public final int action;

    public final GalleryPetDetailActivity activity;

    public final Dialog dialog;

    /**
     * The same AtomicBoolean instance is passed on, so a flag set through it is seen by any other
     * code holding that reference.
     */
    public final AtomicBoolean cancelled;

    public GalleryDialogRunnable(GalleryPetDetailActivity activity, Dialog dialog, AtomicBoolean cancelled, int i) {
        this.action = i;
        this.activity = activity;
        this.dialog = dialog;
        this.cancelled = cancelled;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                GalleryPetDetailActivity.onLegacyExpressionAction(this.activity, this.dialog, this.cancelled);
                return;
            default:
                GalleryPetDetailActivity.forwardActionPreviewDismiss(this.activity, this.dialog, this.cancelled);
                return;
        }
    }
}
