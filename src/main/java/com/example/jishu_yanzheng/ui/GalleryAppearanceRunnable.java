/*
 * Carries two long ids, a publication appearance and an interaction sequence for
 * GalleryPetDetailActivity. Action 0 sends them to runPublicationInteraction, any other action to
 * onPublicationInteraction.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.pet.InteractionSequence;

public final class GalleryAppearanceRunnable implements Runnable {
    public final int action;

    public final GalleryPetDetailActivity activity;

    /**
     * startId and endId reach both handlers as a pair in this order, so swapping them at
     * construction swaps them in the call too.
     */
    public final long startId;

    public final long endId;

    public final GalleryPublicationPreview.Appearance appearance;

    public final InteractionSequence sequence;

    public GalleryAppearanceRunnable(GalleryPetDetailActivity activity, long startId, long endId, GalleryPublicationPreview.Appearance appearance, InteractionSequence sequence, int i) {
        this.action = i;
        this.activity = activity;
        this.startId = startId;
        this.endId = endId;
        this.appearance = appearance;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                GalleryPetDetailActivity.runPublicationInteraction(this.activity, this.startId, this.endId, this.appearance, this.sequence);
                return;
            default:
                GalleryPetDetailActivity.onPublicationInteraction(this.activity, this.startId, this.endId, this.appearance, this.sequence);
                return;
        }
    }
}
