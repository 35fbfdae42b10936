/*
 * Defers a callback that takes a target and one int, such as a progress value or a scroll
 * position. run() casts target according to mode and passes position unchanged. Modes 0 to 3 are
 * set through the general constructor, mode 4 has its own constructor, and every other value falls
 * to the GalleryPetDetailActivity branch.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.HorizontalScrollView;

/** Runs a callback that takes a target and one int value; the mode picks which. */
public final class ScrollTaskRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int position;

    /**
     * Does not check that target matches the type mode 0 to 3 or the default branch will cast it
     * to; a mismatch throws ClassCastException in run().
     */
    public ScrollTaskRunnable(int position, int mode, Object target) {
    this.mode = mode;
        this.target = target;
        this.position = position;
    }

    /**
     * Fixes mode 4 so the HorizontalScrollView cast in run() always holds.
     */
    public ScrollTaskRunnable(int position, HorizontalScrollView target) {
        mode = 4;
        this.position = position;
        this.target = target;
    }

    @Override
    public final void run() {
    switch (mode) {
        case 0:
            AppUpdateActivity$1.applyProgress((AppUpdateActivity$1) target, position);
            break;
        case 1:
            PetInteractionPreviewSheet.scrollTo((PetInteractionPreviewSheet) target, position);
            break;
        case 2:
            PublicationTopicDialog.TopicRow.applyPosition((PublicationTopicDialog.TopicRow) target, position);
            break;
        case 3:
            CustomPetDetailActivity.selectPosition((CustomPetDetailActivity) target, position);
            break;
        // The only branch that passes the int before the target.
        case 4:
            CustomPetDetailActivity.scrollToPosition(position, (HorizontalScrollView) target);
            break;
        // Mode 5 and any value outside 0 to 4 cast target to GalleryPetDetailActivity.
        default:
            GalleryPetDetailActivity.forwardRenderAssets((GalleryPetDetailActivity) target, position);
            break;
    }
    }
}
