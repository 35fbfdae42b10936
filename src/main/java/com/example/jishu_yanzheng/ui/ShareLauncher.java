/*
 * Posts a sticker share step: run passes the stored activity, file and flag to the
 * StickerAssetSheet method chosen by kind.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Activity;

import java.io.File;

// Runs one of the sticker sharing steps, selected by kind.
public final class ShareLauncher implements Runnable {
    public final int kind;
    /**
     * Held strongly until the task is released, unlike the WeakReference that SaveResultNotifier
     * carries.
     */
    public final Activity activity;
    public final File file;
    public final boolean flag;

    public ShareLauncher(Activity activity, File file, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.file = file;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Kind 0 calls shareIfAlive; every other value calls prepareAndShare, with identical
        // arguments.
        switch (kind) {
            case 0 -> { File file = this.file; boolean flag = this.flag; StickerAssetSheet.shareIfAlive(activity, file, flag); }
            default -> { File file = this.file; boolean flag = this.flag; StickerAssetSheet.prepareAndShare(activity, file, flag); }
        }
    }
}
