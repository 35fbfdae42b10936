/*
 * Relays a string, a boolean and a position to GalleryPetDetailActivity, calling relayLikeState
 * for action 0 and applyLikeToggleFirst for any other action.
 */
package com.example.jishu_yanzheng.ui;

public final class GalleryTextRunnable implements Runnable {
    public final int action;

    public final GalleryPetDetailActivity activity;

    public final String text;

    public final boolean enabled;

    public final int position;

    public GalleryTextRunnable(GalleryPetDetailActivity activity, String text, boolean enabled, int position, int i) {
        this.action = i;
        this.activity = activity;
        this.text = text;
        this.enabled = enabled;
        this.position = position;
    }

    @Override
    public final void run() {
        // Both handlers take position first and the activity second, an order different from the
        // constructor's.
        switch (this.action) {
            case 0:
                GalleryPetDetailActivity.relayLikeState(this.position, this.activity, this.text, this.enabled);
                return;
            default:
                GalleryPetDetailActivity.applyLikeToggleFirst(this.position, this.activity, this.text, this.enabled);
                return;
        }
    }
}
