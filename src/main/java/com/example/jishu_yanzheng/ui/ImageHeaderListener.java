/*
 * Forwards ImageDecoder's header callback, which arrives before the pixels are decoded, to the
 * activity's size reader together with a captured two-dimensional int array.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.ImageDecoder;

public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {

    public final int[][] sizes;

    public ImageHeaderListener(int[][] sizes) {
        this.sizes = sizes;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        CustomPetActivity.readImageSizeWithDecoder(sizes, imageDecoder, imageInfo, source);
    }
}
