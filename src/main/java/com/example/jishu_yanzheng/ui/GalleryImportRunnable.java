/*
 * Runnable that delivers a gallery import outcome, made up of a flag, a file and a name, to a
 * GalleryImportHelper.Listener through one of two static helper methods that kind chooses.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;

@SuppressWarnings("ALL")
public final class GalleryImportRunnable implements Runnable {
    public final int kind;
    public final boolean flag;
    public final GalleryImportHelper.Listener listener;
    public final File file;
    public final String name;

    public GalleryImportRunnable(boolean flag, GalleryImportHelper.Listener listener, File file, String str, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.listener = listener;
        this.file = file;
        this.name = str;
    }

    @Override
    public final void run() {
        // kind 0 uses dispatchListenerResult and every other value uses notifyListener. Both
        // receive the same four values in the same order.
        switch (kind) {
            case 0:
                GalleryImportHelper.dispatchListenerResult(
                        flag,
                        listener,
                        file,
                        name
                );
                break;
            default:
                GalleryImportHelper.notifyListener(
                        flag,
                        listener,
                        file,
                        name
                );
                break;
        }
    }
}
