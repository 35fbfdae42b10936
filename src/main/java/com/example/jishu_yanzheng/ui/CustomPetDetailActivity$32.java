package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Bitmap preview listener. Both outcomes are posted to the view and checked against current when
 * they run.
 */
class CustomPetDetailActivity$32 implements RequestListener<Bitmap> {
    final CustomPetDetailActivity this$0;
    final BooleanSupplier val$current;
    final File val$file;
    final String val$entity;
    final ImageView val$image;

    public CustomPetDetailActivity$32(CustomPetDetailActivity customPetDetailActivity, ImageView image, BooleanSupplier current, File file, String entity) {
        this.this$0 = customPetDetailActivity;
        this.val$image = image;
        this.val$current = current;
        this.val$file = file;
        this.val$entity = entity;
    }

    @Override
    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        this.val$image.post(new DeferredActionTask2(this, this.val$current, bitmap, this.val$image, this.val$file, this.val$entity));
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        this.val$image.post(new MultiTaskRunnable(this, this.val$current, this.val$file, this.val$entity, this.val$image, 3));
        return false;
    }

    public static void applyBitmapReady(CustomPetDetailActivity$32 listener, BooleanSupplier current, Bitmap bitmap, ImageView image, File file, String entity) {
        // A null or recycled bitmap is dropped. Otherwise the preview is applied only at the next
        // appearance draw, which is also given current.
        if (current.getAsBoolean() && bitmap != null && !bitmap.isRecycled()) {
            CustomPetDetailActivity.awaitAppearanceDraw(image, current, new DeferredActionRunnable(listener, file, entity, image, 4));
        }
    }

    /**
     * No current check here. Scope is left to awaitAppearanceDraw, which receives current together
     * with this step.
     */
    public static void applyResourceFile(CustomPetDetailActivity$32 listener, File file, String entity, ImageView image) {
        CustomPetDetailActivity.applyPreviewImage(listener.this$0, file, entity, image, true);
    }

    public static void applyLoadFailed(CustomPetDetailActivity$32 listener, BooleanSupplier current, File file, String entity, ImageView image) {
        if (current.getAsBoolean()) {
            // The false flag marks the failed path, as opposed to the true flag passed by
            // applyResourceFile.
            CustomPetDetailActivity.applyPreviewImage(listener.this$0, file, entity, image, false);
        }
    }
}
