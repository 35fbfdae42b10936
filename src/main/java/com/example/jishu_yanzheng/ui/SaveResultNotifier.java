/*
 * Posts save feedback for StickerAssetSheet: both kinds pass the same activity, text, two flags
 * and WeakReference, and differ only in the method they call.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Activity;

import java.lang.ref.WeakReference;

// Reports a save result; kind selects which feedback path runs.
public final class SaveResultNotifier implements Runnable {
    public final int kind;
    public final Activity activity;
    public final String text;
    public final boolean flag;
    public final boolean secondFlag;
    /**
     * Handed over as the reference itself, so the handler resolves it when the task runs and may
     * find it already cleared.
     */
    public final WeakReference ref;

    public SaveResultNotifier(Activity activity, String text, boolean flag, boolean secondFlag, WeakReference ref, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.flag = flag;
        this.secondFlag = secondFlag;
        this.ref = ref;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 calls notifySaveFeedback; every other value calls showSaveResultFeedback.
            case 0 -> { boolean secondFlag = this.secondFlag; WeakReference ref = this.ref; StickerAssetSheet.notifySaveFeedback(activity, text, flag, secondFlag, ref); }
            default -> { boolean secondFlag = this.secondFlag; WeakReference ref = this.ref; StickerAssetSheet.showSaveResultFeedback(activity, text, flag, secondFlag, ref); }
        }
    }
}
