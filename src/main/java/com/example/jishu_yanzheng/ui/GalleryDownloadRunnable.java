/*
 * Carries the full state of a publication export for GalleryPetDetailActivity: the dialog and its
 * two buttons, two shared AtomicBoolean flags, a path, a target file and options. Mode is set by
 * which constructor is used, not passed in. The constructor taking a File extra gives 0, which
 * starts runPublicationExport. The one taking a String extra gives 1, which runs
 * onPublicationExportDone. The cancelled and finished flags are the caller's own objects, so
 * changes made through them are seen by both the task and its creator.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GalleryDownloadRunnable implements Runnable {
    public final int mode;
    public final GalleryPetDetailActivity activity;
    public final long duration;
    public final String path;
    public final boolean overwrite;
    public final File target;
    public final AtomicBoolean cancelled;
    public final String label;
    public final AtomicBoolean finished;
    public final Dialog dialog;
    public final MaterialButton positiveButton;
    /**
     * Typed as Object because it holds a File in mode 0 and a String in mode 1; run() casts it
     * back according to mode.
     */
    public final Object extra;
    public final MaterialButton negativeButton;
    public final boolean flag;

    public GalleryDownloadRunnable(GalleryPetDetailActivity activity, long duration, String path, boolean overwrite, File target,
            AtomicBoolean cancelled, String label, AtomicBoolean finished, Dialog dialog, MaterialButton positiveButton,
            String extra, MaterialButton negativeButton, boolean flag) {
        // Fixing mode 1 here matches run()'s String cast to the String extra this constructor
        // accepts.
        mode = 1;
        this.activity = activity;
        this.duration = duration;
        this.path = path;
        this.overwrite = overwrite;
        this.target = target;
        this.cancelled = cancelled;
        this.label = label;
        this.finished = finished;
        this.dialog = dialog;
        this.positiveButton = positiveButton;
        this.extra = extra;
        this.negativeButton = negativeButton;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    File extra = (File) this.extra;
                    boolean overwrite = this.overwrite;
                    boolean flag = this.flag;
                    // Arguments follow runPublicationExport's parameter list, flags and dialog
                    // first, which is also the order of the mode 0 constructor.
                    GalleryPetDetailActivity.runPublicationExport(activity, cancelled, finished, dialog, duration, path, target, extra, positiveButton, label, this.negativeButton, overwrite, flag);
                    return;
                }
            default:
                {
                    String extra = (String) this.extra;
                    MaterialButton negativeButton = this.negativeButton;
                    boolean flag = this.flag;
                    // Here the arguments follow this class's first constructor order, with
                    // duration right after the activity.
                    GalleryPetDetailActivity.onPublicationExportDone(activity, duration, path, this.overwrite, target, cancelled, label, finished, dialog, positiveButton, extra, negativeButton, flag);
                    return;
                }
        }
    }

    /**
     * Parameters are ordered as runPublicationExport takes them, so mode 0 is a straight
     * pass-through.
     */
    public GalleryDownloadRunnable(GalleryPetDetailActivity activity, AtomicBoolean cancelled, AtomicBoolean finished, Dialog dialog,
            long duration, String path, File target, File extra, MaterialButton positiveButton, String label,
            MaterialButton negativeButton, boolean overwrite, boolean flag) {
        mode = 0;
        this.activity = activity;
        this.cancelled = cancelled;
        this.finished = finished;
        this.dialog = dialog;
        this.duration = duration;
        this.path = path;
        this.target = target;
        this.extra = extra;
        this.positiveButton = positiveButton;
        this.label = label;
        this.negativeButton = negativeButton;
        this.overwrite = overwrite;
        this.flag = flag;
    }
}
