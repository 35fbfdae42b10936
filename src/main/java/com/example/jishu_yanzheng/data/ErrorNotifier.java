/*
 * Delivers a failure to a gallery callback by calling one of five repository failure handlers,
 * chosen by kind, when run.
 */
package com.example.jishu_yanzheng.data;

public final class ErrorNotifier implements Runnable {
    // Selects which failure handler run() dispatches to.
    public final int kind;
    public final GalleryRepository.Callback callback;
    public final Exception error;

    public ErrorNotifier(GalleryRepository.Callback callback,
                 Exception error,
                 int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = error;
    }

    /**
     * Takes the same values as the other constructor in swapped order and leaves identical state,
     * so argument order has no effect on which handler runs.
     */
    public ErrorNotifier(Exception error,
                 GalleryRepository.Callback callback,
                 int kind) {
        this.kind = kind;
        this.error = error;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                GalleryRepository.failSnapshotCover(callback, error);
                break;
            case 1:
                GalleryRepository.failPublishSnapshot(callback, error);
                break;
            case 2:
                GalleryRepository.failPublication(callback, error);
                break;
            case 3:
                GalleryRepository.failStatus(callback, error);
                break;
            // Any kind outside 0 to 3, including negative values, is routed to the display-update
            // failure handler.
            default:
                GalleryRepository.failDisplayUpdate(callback, error);
                break;
        }
    }
}
