/*
 * Defers one of two GalleryRepository failure notifications to whichever thread runs the task,
 * carrying only the selector and the callback.
 */
package com.example.jishu_yanzheng.data;

public final class CallbackTask implements Runnable {
    public final int selector;
    public final GalleryRepository.Callback callback;

    public CallbackTask(int selector, GalleryRepository.Callback callback) {
        this.selector = selector;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Every selector other than 0, negatives included, reports the pending cover sync.
        switch (selector) {
            case 0: GalleryRepository.failWithdrawalUnconfirmed(this.callback); break;
            default: GalleryRepository.failCoverSyncPending(this.callback); break;
        }
    }
}
