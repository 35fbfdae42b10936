/*
 * Glide target that shows one GIF in the Player's image view, tagged with the token it was created
 * with. Each callback first compares that token with player.version, so a request whose token no
 * longer matches shows nothing and runs none of its Runnables. On success it records the drawable
 * as the Player's GIF, runs ready, and starts the animation, looping forever or playing once with
 * an end callback that leads to completed. A failed load is posted to the Player's handler and
 * reaches failure only if the token still matches then.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/** The Player's target for a GIF. */
final class GalleryPublicationPreview$Player$2 extends CustomTarget<GifDrawable> {
    final GalleryPublicationPreview.Player player;
    final boolean loop;
    final long token;
    final Runnable ready;
    final Runnable completed;
    final Runnable failure;

    GalleryPublicationPreview$Player$2(GalleryPublicationPreview.Player player, boolean loop, long token,
            Runnable ready, Runnable completed, Runnable failure) {
        // Glide decodes the GIF for a fixed 768 by 768 target instead of measuring a view.
        super(768, 768);
        this.player = player;
        this.loop = loop;
        this.token = token;
        this.ready = ready;
        this.completed = completed;
        this.failure = failure;
    }

    @Override public void onResourceReady(GifDrawable resource, Transition<? super GifDrawable> transition) {
        if (token != player.version) return;
        // loading is cleared because this request has finished; shown now points at this target.
        player.gif = resource; player.shown = this; player.loading = null;
        player.image.setImageDrawable(resource); ready.run();
        // A loop count of 1 plays the animation once, and then onAnimationEnd fires.
        resource.setLoopCount(loop ? GifDrawable.LOOP_FOREVER
                : 1);
        // A single-frame one-shot GIF reports completion after a short delay.
        if (!loop && resource.getFrameCount() == 1) player.handler.postDelayed(
                new PlayerTaskRunnable(this, token, completed, 0), 500L);
        // Only a one-shot GIF gets the end callback, since a GIF looping forever never ends.
        if (!loop) {
            resource.registerAnimationCallback(new GalleryPublicationPreview$Player$2$1(this));
        }
        resource.start();
    }

    @Override public void onLoadFailed(Drawable error) {
        // Failure runs on the handler's thread rather than Glide's callback thread.
        player.handler.post(new PlayerTaskRunnable(this, token, failure, 1));
    }

    @Override public void onLoadCleared(Drawable placeholder) {}

    static void runIfCurrentOnResourceReady(GalleryPublicationPreview$Player$2 target, long token, Runnable action) {
        if (token == target.player.version) action.run();
    }

    static void runIfCurrentOnLoadFailed(GalleryPublicationPreview$Player$2 target, long token, Runnable action) {
        if (token == target.player.version) action.run();
    }
}
