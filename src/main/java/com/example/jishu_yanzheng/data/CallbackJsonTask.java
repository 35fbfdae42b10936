/*
 * Wraps one of three GalleryRepository success callbacks and its JSON payload in a Runnable, so
 * the delivery can be queued and run later on whatever thread executes it.
 */
package com.example.jishu_yanzheng.data;

import org.json.JSONObject;

public final class CallbackJsonTask implements Runnable {
    public final int selector;
    public final GalleryRepository.Callback callback;
    public final JSONObject json;

    public CallbackJsonTask(GalleryRepository.Callback callback, JSONObject json, int selector) {
        this.selector = selector;
        this.callback = callback;
        this.json = json;
    }

    @Override
    public final void run() {
        // Only 0 and 1 are matched explicitly; every other selector, negatives included, delivers
        // the publish-snapshot success.
        switch (selector) {
            case 0: GalleryRepository.succeedPublication(this.callback, this.json); break;
            case 1: GalleryRepository.succeedSnapshotCover(this.callback, this.json); break;
            default: GalleryRepository.succeedPublishSnapshot(this.callback, this.json); break;
        }
    }
}
