/*
 * Loads and shows one frame of a clip or a still image for the Player, then schedules the frame
 * after it. Every callback first compares its token with player.version, so a target left over
 * from an older playback does nothing. Frames reached by the timer get no-op ready callbacks, so
 * the caller's ready runs only for the frame it asked for.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;

/** The Player's target for one frame of a clip or a still image. */
final class GalleryPublicationPreview$Player$1 extends CustomTarget<Bitmap> {
    final GalleryPublicationPreview.Player player;
    final List<String> frames;
    final int index;
    final int intervalMs;
    final boolean loop;
    final long token;
    final Runnable ready;
    final Runnable completed;
    final Runnable failure;

    GalleryPublicationPreview$Player$1(GalleryPublicationPreview.Player player, List<String> frames, int index,
            int intervalMs, boolean loop, long token, Runnable ready, Runnable completed, Runnable failure) {
        // Asks Glide for each frame at 768 by 768.
        super(768, 768);
        this.player = player;
        this.frames = frames;
        this.index = index;
        this.intervalMs = intervalMs;
        this.loop = loop;
        this.token = token;
        this.ready = ready;
        this.completed = completed;
        this.failure = failure;
    }

    @Override public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        // A token older than player.version means a newer playback has started, so this bitmap is
        // dropped.
        if (token != player.version) return;
        Target<?> previous = player.shown;
        player.image.setImageBitmap(resource);
        player.shown = this; player.loading = null;
        // The previous target is cleared only after the new bitmap is set, so the view never keeps
        // a bitmap that Glide has released.
        if (previous != null && previous != this) player.glide.clear(previous);
        ready.run();
        // An interval of 0 marks a still image, so no next frame is scheduled.
        if (intervalMs == 0) return;
        player.handler.postDelayed(() -> {
            if (token != player.version) return;
            int next = index + 1;
            // Example: with 3 frames and index 2, next is 3, so playback loops back to frame 0 or
            // completes.
            if (next < frames.size()) {
                player.frame(frames, next, intervalMs, loop, token, GalleryPublicationPreview$Player$1::readyNoopA, completed, failure);
                return;
            }
            if (loop) player.frame(frames, 0, intervalMs, true, token, GalleryPublicationPreview$Player$1::readyNoopB, completed, failure);
            else completed.run();
        }, intervalMs);
    }

    @Override public void onLoadFailed(Drawable error) {
        // The failure runs later on the handler, and only if the token is still current then.
        player.handler.post(() -> runDelayed(this, token, failure));
    }

    @Override public void onLoadCleared(Drawable placeholder) {}

    static void runDelayed(GalleryPublicationPreview$Player$1 target, long token, Runnable action) {
        if (token == target.player.version) action.run();
    }

    static void readyNoopA() {}

    static void readyNoopB() {}
}
