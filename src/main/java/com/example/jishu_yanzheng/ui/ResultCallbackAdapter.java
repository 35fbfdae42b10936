/*
 * Turns a PetFeedbackClient result into a GalleryPetDetailActivity update. Kind 0 applies the
 * outcome of a like toggle, and any other kind applies the loaded like state. Both handlers take
 * count first and ok last, so the arguments are reordered.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.PetFeedbackClient;

public final class ResultCallbackAdapter implements PetFeedbackClient.Callback {
    public final int kind;
    public final GalleryPetDetailActivity activity;

    public ResultCallbackAdapter(GalleryPetDetailActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public void onResult(boolean ok, int count, String status) {
        switch (kind) {
            case 0: GalleryPetDetailActivity.applyLikeToggleSecond(count, activity, status, ok); break;
            default: GalleryPetDetailActivity.applyLoadedLikeState(count, activity, status, ok);
        }
    }
}
