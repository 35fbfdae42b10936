/*
 * ImageDecoder calls onHeaderDecoded after reading the image header and before decoding pixels;
 * this listener passes that call, prefixed with its stored int, to a static decode helper.
 */
package com.example.jishu_yanzheng.ui;

public final class HeaderDecodedListener implements android.graphics.ImageDecoder.OnHeaderDecodedListener {
    public final int requestId;

    public HeaderDecodedListener(int requestId) {
        this.requestId = requestId;
    }

    public final void onHeaderDecoded(android.graphics.ImageDecoder decoder, android.graphics.ImageDecoder.ImageInfo info, android.graphics.ImageDecoder.Source source) {
        CustomPetActivity.forwardDecodeBitmapWithImageDecoder(this.requestId, decoder, info, source);
    }
}
