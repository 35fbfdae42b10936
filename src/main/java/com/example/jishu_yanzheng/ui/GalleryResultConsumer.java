/*
 * Adapts a two-argument result, a value paired with a Throwable, into a GalleryRepository.Callback
 * by routing it through a static helper chosen by kind. Kind 0 expects a Status as the first
 * argument. Every other kind expects a JSONObject there.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.GalleryRepository;

import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * Implements the raw BiConsumer type, so accept receives plain Objects, and the casts in the
 * switch enforce the argument types at runtime.
 */
public final class GalleryResultConsumer implements BiConsumer {
    public final int kind;
    public final GalleryRepository.Callback callback;

    public GalleryResultConsumer(int kind, GalleryRepository.Callback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void accept(Object first, Object second) {
        switch (kind) {
            case 0:
                CustomPetDetailActivity.deliverStatus(callback, (GalleryRepository.Status) first, (Throwable) second);
                break;
            default:
                CustomPetDetailActivity.deliverJson(callback, (JSONObject) first, (Throwable) second);
                break;
        }
    }
}
