/*
 * Supplies worker threads for four components through one ThreadFactory class, with kind choosing
 * which component's factory method builds the thread. The runnable is passed through untouched,
 * and the returned thread comes straight from the chosen method.
 */
package com.example.jishu_yanzheng.ui;

import java.util.concurrent.ThreadFactory;

public final class ThreadFactoryDispatcher implements ThreadFactory {
    public final int kind;

    public ThreadFactoryDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable command) {
        // Kinds 0, 1 and 2 select the catalog and two import factories. Kind 3 and any other value
        // use the playback factory.
        switch (kind) {
            case 0:
                return GalleryPublicCatalogClient.newCatalogThread(command);
            case 1:
                return GalleryImportHelper.newImportThread(command);
            case 2:
                return GalleryImportHelper.newSecondaryImportThread(command);
            default:
                return LocalInteractionPlayback.newPlaybackThread(command);
        }
    }
}
