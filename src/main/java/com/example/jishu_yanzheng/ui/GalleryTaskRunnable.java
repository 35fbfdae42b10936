/*
 * Defers one of five callbacks that each take an owner, a value and a long. The captured fields
 * are cast back according to mode, and delayMillis is passed unchanged as the long argument. Modes
 * 1 and 2 hand over a Runnable as the value, mode 3 a Uri and mode 4 a Dialog.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;
import android.net.Uri;

/** Runs one of several callbacks that take an owner, a value and a long; the mode picks which. */
public final class GalleryTaskRunnable implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object value;
    public final long delayMillis;

    /**
     * Takes an untyped owner; the casts in run() decide what it must be for the chosen mode.
     */
    public GalleryTaskRunnable(Object owner, long delayMillis, Object value, int mode) {
    this.mode = mode;
        this.owner = owner;
        this.delayMillis = delayMillis;
        this.value = value;
    }

    /**
     * Same fields in a different parameter order, with the owner typed as host.BaseActivity.
     */
    public GalleryTaskRunnable(host.BaseActivity owner, Object value, long delayMillis, int mode) {
    this.mode = mode;
        this.owner = owner;
        this.value = value;
        this.delayMillis = delayMillis;
    }

    @Override
    public final void run() {
    // A mismatch between the stored owner or value and the casts of its mode throws
    // ClassCastException when the task runs.
    switch (mode) {
        case 0:
            GalleryPetDetailActivity$3.deliverText((GalleryPetDetailActivity$3) owner, delayMillis, (String) value);
            break;
        case 1:
            GalleryPublicationPreview$Player$1.runDelayed((GalleryPublicationPreview$Player$1) owner, delayMillis, (Runnable) value);
            break;
        case 2:
            GalleryPublicationPreview$Player$2$1.scheduleRun((GalleryPublicationPreview$Player$2$1) owner, delayMillis, (Runnable) value);
            break;
        case 3:
            CustomPetActivity.handleUri((CustomPetActivity) owner, (Uri) value, delayMillis);
            break;
        // Mode 4 and any value outside 0 to 3 end up here.
        default:
            GalleryPetDetailActivity.handleDialogDelay((GalleryPetDetailActivity) owner, (Dialog) value, delayMillis);
            break;
    }
    }
}
