/*
 * A Glide transformation that passes every bitmap through AiBadgeCleaner.clean and ignores the
 * requested size and the pool. The KEY bytes feed the disk cache key. equals and the constant
 * hashCode make all instances interchangeable, so Glide caches and reuses their results as the
 * same transform.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.example.jishu_yanzheng.data.AiBadgeCleaner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class StickerDisplayTransformation extends BitmapTransformation {
    private static final byte[] KEY = "ami.sticker.display-clean.v1".getBytes(StandardCharsets.UTF_8);

    public StickerDisplayTransformation() {}

    @Override public Bitmap transform(BitmapPool pool, Bitmap bitmap, int width, int height) {
        Bitmap cleaned = AiBadgeCleaner.clean(bitmap);
        // A null result from the cleaner returns the input bitmap unchanged.
        return cleaned != null ? cleaned : bitmap;
    }
    /**
     * Changing these bytes makes earlier cached results of this transform stop matching.
     */
    @Override public void updateDiskCacheKey(MessageDigest digest) { digest.update(KEY); }
    @Override public boolean equals(Object other) { return other instanceof StickerDisplayTransformation; }
    /**
     * Constant value, consistent with equals treating every instance as equal.
     */
    @Override public int hashCode() { return 1398031153; }
}
