/*
 * Turns the end of a one-shot GIF into the Player's completed callback, which is posted to the
 * Player's handler.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

/** Reports the end of a one-shot GIF of the Player. */
final class GalleryPublicationPreview$Player$2$1 extends Animatable2Compat.AnimationCallback {
    final GalleryPublicationPreview$Player$2 target;

    GalleryPublicationPreview$Player$2$1(GalleryPublicationPreview$Player$2 target) {
        this.target = target;
    }

    @Override public void onAnimationEnd(Drawable drawable) {
        // The token is checked when the GIF ends and again when the post runs, since a new
        // playback may start in between.
        if (target.token == target.player.version) target.player.handler.post(
                () -> scheduleRun(this, target.token, target.completed));
    }

    static void scheduleRun(GalleryPublicationPreview$Player$2$1 callback, long token, Runnable action) {
        if (token == callback.target.player.version) action.run();
    }
}
