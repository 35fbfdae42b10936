/*
 * Listens to a Glide drawable load for a playback resource. When the load finishes it posts the
 * follow-up to the ImageView, and each follow-up reaches the host only while displayScope still
 * returns true. A GIF with more than one frame goes to applyGifReady, which applies it as an
 * animated resource. Any other drawable goes to deliverResourceRef, which reports the resource id
 * as displayed. A failed load reports the id the same way, without a post. Every callback returns
 * false, so Glide's target still receives the result itself.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.function.BooleanSupplier;

class CustomPetDetailActivity$29 implements RequestListener<Drawable> {
    final CustomPetDetailActivity host;
    final InlinePlaybackEditor.ResourceRef reference;
    final BooleanSupplier displayScope;
    final ImageView img;

    public CustomPetDetailActivity$29(CustomPetDetailActivity customPetDetailActivity, BooleanSupplier displayScope, InlinePlaybackEditor.ResourceRef reference, ImageView img) {
        this.host = customPetDetailActivity;
        this.displayScope = displayScope;
        this.reference = reference;
        this.img = img;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Multi-frame GIFs get the animated handling; everything else is treated as a still image.
        if (resource instanceof GifDrawable && ((GifDrawable) resource).getFrameCount() > 1) {
            // The frame-count test means a GIF with getFrameCount() == 1 takes the still-image
            // branch.
            this.img.post(new DeferredActionRunnable(this, this.displayScope, this.img, this.reference, 3));
        } else {
            this.img.post(new ActionDispatchRunnable2(this, this.displayScope, this.reference, 1));
        }
        // Returning false lets Glide go on to deliver the drawable to the target as usual.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // A failure is reported through the same onResourceDisplayed call as a still image.
        // Returning false still lets the target run its own onLoadFailed.
        if (this.displayScope.getAsBoolean()) {
            CustomPetDetailActivity.onResourceDisplayed(this.host, this.reference.id);
            return false;
        }
        return false;
    }

    /**
     * The scope is rechecked on the UI thread because it can change between the load and the post.
     */
    public static void applyGifReady(CustomPetDetailActivity$29 listener, BooleanSupplier displayScope, ImageView img, InlinePlaybackEditor.ResourceRef reference) {
        if (displayScope.getAsBoolean()) {
            CustomPetDetailActivity.applyGifResource(listener.host, img, reference.id);
        }
    }

    public static void deliverResourceRef(CustomPetDetailActivity$29 listener, BooleanSupplier displayScope, InlinePlaybackEditor.ResourceRef reference) {
        if (displayScope.getAsBoolean()) {
            CustomPetDetailActivity.onResourceDisplayed(listener.host, reference.id);
        }
    }
}
