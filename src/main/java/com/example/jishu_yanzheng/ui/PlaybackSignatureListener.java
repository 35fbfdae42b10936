package com.example.jishu_yanzheng.ui;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The signature playback of a publication on the detail screen: the signature clip's frames,
 * downloaded to a private folder, shown one by one in the hero. The three tasks are its steps
 * (ready, next frame, accepted after one full pass).
 */
final class PlaybackSignatureListener {
    final AtomicBoolean cancelled;
    final GalleryPublicationPreview.Clip clip;
    final long epoch;
    File directory;
    List<String> frames;
    int index;
    boolean accepted;
    GalleryPetTask ready;
    GalleryPetTask frame;
    GalleryPetTask accept;

    PlaybackSignatureListener(AtomicBoolean cancelled, GalleryPublicationPreview.Clip clip, long epoch) {
        this.cancelled = cancelled;
        this.clip = clip;
        this.epoch = epoch;
    }

    /** Stops the playback and deletes its frames. */
    void close() {
        cancelled.set(true);
        if (directory != null) GalleryLegacyReplay.deleteCache(directory);
        directory = null;
    }
}
