/*
 * Listens to a Glide bitmap load of a preview file for an entity and defers each outcome to the
 * ImageView with a post. On success, applyBitmapReady acts only while current is true and the
 * bitmap is usable. It then hands a DeferredActionRunnable to awaitAppearanceDraw together with
 * the same supplier. On failure, applyLoadFailed calls applyPreviewImage with false, again only
 * while current holds. applyResourceFile calls applyPreviewImage with true.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.function.BooleanSupplier;

class CustomPetDetailActivity$32 implements RequestListener<Bitmap> {
    final CustomPetDetailActivity host;
    final BooleanSupplier current;
    final File file;
    final String entity;
    final ImageView image;

    public CustomPetDetailActivity$32(CustomPetDetailActivity customPetDetailActivity, ImageView image, BooleanSupplier current, File file, String entity) {
        this.host = customPetDetailActivity;
        this.image = image;
        this.current = current;
        this.file = file;
        this.entity = entity;
    }

    @Override
    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        // The bitmap is passed on to the posted task, which checks it again before use.
        this.image.post(new DeferredActionTask2(this, this.current, bitmap, this.image, this.file, this.entity));
        // Returning false lets Glide still deliver the bitmap to its target.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        this.image.post(new MultiTaskRunnable(this, this.current, this.file, this.entity, this.image, 3));
        return false;
    }

    public static void applyBitmapReady(CustomPetDetailActivity$32 listener, BooleanSupplier current, Bitmap bitmap, ImageView image, File file, String entity) {
        // A null or recycled bitmap drops the result, since it cannot be drawn.
        if (current.getAsBoolean() && bitmap != null && !bitmap.isRecycled()) {
            CustomPetDetailActivity.awaitAppearanceDraw(image, current, new DeferredActionRunnable(listener, file, entity, image, 4));
        }
    }

    /**
     * Unlike the other two apply methods, this one does not check current itself.
     */
    public static void applyResourceFile(CustomPetDetailActivity$32 listener, File file, String entity, ImageView image) {
        CustomPetDetailActivity.applyPreviewImage(listener.host, file, entity, image, true);
    }

    public static void applyLoadFailed(CustomPetDetailActivity$32 listener, BooleanSupplier current, File file, String entity, ImageView image) {
        if (current.getAsBoolean()) {
            // The false flag marks the failed path, as opposed to the true flag passed by
            // applyResourceFile.
            CustomPetDetailActivity.applyPreviewImage(listener.host, file, entity, image, false);
        }
    }
}
