/*
 * Defers a call that passes a single boolean to one of two activity handlers, chosen by variant.
 */
package com.example.jishu_yanzheng.ui;

import host.BaseActivity;

public final class GenerationTask implements Runnable {
    // Selects which handler run() forwards to.
    public final int variant;
    public final BaseActivity activity;
    public final boolean flag;

    public GenerationTask(BaseActivity activity, boolean flag, int variant) {
        this.variant = variant;
        this.activity = activity;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The BaseActivity field is cast per variant, to CustomPetActivity for 0 and to
        // GalleryPetDetailActivity otherwise. A mismatch fails only when run() executes.
        switch (this.variant) {
            case 0:
                CustomPetActivity.dispatchFullGenerationFlag((CustomPetActivity) this.activity, this.flag);
                return;
            default:
                GalleryPetDetailActivity.onReportSubmitted((GalleryPetDetailActivity) this.activity, this.flag);
                return;
        }
    }
}
