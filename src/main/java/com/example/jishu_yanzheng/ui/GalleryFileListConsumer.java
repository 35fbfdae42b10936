/*
 * Adapts a two-argument callback that delivers a file and a list into the gallery activity's
 * publication signature step. It adds seven values that were captured when the consumer was built.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/** Passes a file and its list, together with the captured state, to the publication signature step. */
public final class GalleryFileListConsumer implements BiConsumer {
    public final GalleryPetDetailActivity activity;
    /**
     * Shared by reference, so the handler and any other holder of the same AtomicBoolean see each
     * other's updates.
     */
    public final AtomicBoolean flag;
    public final PlaybackSignatureListener listener;
    public final GalleryPublicationPreview.Clip clip;
    public final GalleryPetTask firstTask;
    public final GalleryPetTask secondTask;
    public final GalleryPetTask thirdTask;
    /**
     * Captured once at construction and passed unchanged on every accept call.
     */
    public final long timestamp;

    public GalleryFileListConsumer(GalleryPetDetailActivity activity, AtomicBoolean flag,
            PlaybackSignatureListener listener, GalleryPublicationPreview.Clip clip, GalleryPetTask firstTask,
            GalleryPetTask secondTask, GalleryPetTask thirdTask, long timestamp) {
        this.activity = activity;
        this.flag = flag;
        this.listener = listener;
        this.clip = clip;
        this.firstTask = firstTask;
        this.secondTask = secondTask;
        this.thirdTask = thirdTask;
        this.timestamp = timestamp;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // The raw BiConsumer delivers the arguments as Object. A first argument that is not a
        // File, or a second that is not a List, throws ClassCastException here before the handler
        // runs.
        File file = (File) obj;
        List list = (List) obj2;
        // The captured values go first, in constructor order, followed by the file and list from
        // this call.
        GalleryPetDetailActivity.startPublicationSignature(activity, flag, listener, clip, firstTask, secondTask,
                thirdTask, timestamp, file, list);
    }
}
