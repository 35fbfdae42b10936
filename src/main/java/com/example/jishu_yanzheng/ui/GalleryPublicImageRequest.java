/*
 * Supplies the Glide request options used for public gallery images, with a 15 second timeout.
 */
package com.example.jishu_yanzheng.ui;

import com.bumptech.glide.request.RequestOptions;

final class GalleryPublicImageRequest {
    static final int TIMEOUT_MS = 15_000;

    public GalleryPublicImageRequest() {
    }

    public static RequestOptions options() {
        return new RequestOptions().timeout(TIMEOUT_MS);
    }
}
