/*
 * Runs one of three MainActivity share-card dialog handlers. Each gets the captured dialog and
 * status TextView. Kind 0 is the loading-dialog OK action, 1 the share-card dialog click, and any
 * other value the loading-dialog click.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.widget.TextView;

public final class MainDialogTask implements Runnable {
    public final int kind;

    public final MainActivity activity;
    public final AlertDialog dialog;
    public final TextView statusView;

    /**
     * The view parameter is stored as statusView. Every handler receives it right after the
     * dialog.
     */
    public MainDialogTask(MainActivity activity, AlertDialog dialog, TextView view, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.dialog = dialog;
        this.statusView = view;
    }

    @Override
    public final void run() {

        // The local copies in each case leave the values unchanged.
        switch (kind) {
            case 0: {
                AlertDialog dialog = this.dialog;
                TextView statusView = this.statusView;
                MainActivity.onShareCardLoadingDialogOk(activity, dialog, statusView);
                break;
            }
            case 1: {
                AlertDialog dialog2 = this.dialog;
                TextView statusView2 = this.statusView;
                MainActivity.onShareCardDialogClick(activity, dialog2, statusView2);
                break;
            }
            // Kind 2 and any other value outside 0 and 1 end up here.
            default: {
                AlertDialog dialog3 = this.dialog;
                TextView statusView3 = this.statusView;
                MainActivity.onShareCardLoadingDialogClick(activity, dialog3, statusView3);
                break;
            }
        }
    }
}
