/*
 * Sends a sticker click to saveCurrentToGallery for kind 0 or to shareCurrent for any other kind,
 * passing the activity, a shared flags array and two files.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Activity;
import android.view.View;

import java.io.File;

public final class StickerFileClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final boolean[] flags;
    public final File source;
    public final File target;

    /**
     * The first File becomes source and the second becomes target; swapping them gives the
     * handlers the files the other way round.
     */
    public StickerFileClickListener(Activity activity, boolean[] flags, File file, File file2, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flags = flags;
        this.source = file;
        this.target = file2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0 -> StickerAssetSheet.saveCurrentToGallery(this.activity, this.flags, this.source, this.target, view);
            default -> StickerAssetSheet.shareCurrent(this.activity, this.flags, this.source, this.target, view);
        }
    }
}
