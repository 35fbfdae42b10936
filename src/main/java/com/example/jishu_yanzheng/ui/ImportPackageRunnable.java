/*
 * Carries a job and its start time to one of three static handlers. The four-argument constructor
 * always sets kind 0, a preview load whose flag is an AtomicBoolean. The five-argument constructor
 * takes kind from the caller: 1 applies a sticker draft store, and any other value imports a
 * package from a Uri.
 */
package com.example.jishu_yanzheng.ui;

import android.net.Uri;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.StickerDraftStore;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ImportPackageRunnable implements Runnable {
    public final int kind; // selects which call run() forwards to
    /**
     * Despite its name, flag holds an AtomicBoolean for kind 0 but a PetRecord for the other
     * kinds.
     */
    public final Object target, payload, flag;
    /**
     * Passed unchanged to every handler.
     */
    public final long startTime;

    public ImportPackageRunnable(GalleryDisplayPreviewAndroidView view, String path, long startTime, AtomicBoolean cancelled) {
        this.kind = 0; this.target = view; this.payload = path; this.startTime = startTime; this.flag = cancelled;
    }
    /**
     * Passing kind 0 here would send an activity into the preview-load cast and throw
     * ClassCastException, so callers pass 1 or another nonzero value.
     */
    public ImportPackageRunnable(host.BaseActivity activity, Object payload, PetRecord record, long startTime, int kind) {
        this.kind = kind; this.target = activity; this.payload = payload; this.flag = record; this.startTime = startTime;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: GalleryDisplayPreviewAndroidView.loadAsync((GalleryDisplayPreviewAndroidView) target, (String) payload, startTime, (AtomicBoolean) flag); break;
            case 1: CustomPetDetailActivity.applyStickerDraftStore((CustomPetDetailActivity) target, (StickerDraftStore) payload, (PetRecord) flag, startTime); break;
            default: MainActivity.importAmiPackageFromUriTask((MainActivity) target, (Uri) payload, (PetRecord) flag, startTime);
        }
    }
}
