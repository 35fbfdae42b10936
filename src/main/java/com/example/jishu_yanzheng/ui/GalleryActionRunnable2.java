/*
 * Bound to a GalleryPetDetailActivity; when run, it invokes one of five static activity methods
 * chosen by the action code and holds no other state.
 */
package com.example.jishu_yanzheng.ui;

public final class GalleryActionRunnable2 implements Runnable {
    public final int action;

    public final GalleryPetDetailActivity activity;

    public GalleryActionRunnable2(GalleryPetDetailActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Codes 0 to 3 select summonBuiltinStep, consumeDisplayedStartStep, updateSummonButtonStep
        // and onSiblingPull; any other code runs submitReportNow.
        switch (this.action) {
            case 0:
                GalleryPetDetailActivity.summonBuiltinStep(this.activity);
                return;
            case 1:
                GalleryPetDetailActivity.consumeDisplayedStartStep(this.activity);
                return;
            case 2:
                GalleryPetDetailActivity.updateSummonButtonStep(this.activity);
                return;
            case 3:
                GalleryPetDetailActivity.onSiblingPull(this.activity);
                return;
            default:
                GalleryPetDetailActivity.submitReportNow(this.activity);
                return;
        }
    }
}
