/*
 * Routes a click in a MainActivity dialog to one of four static handlers, chosen by kind. 0 and 1
 * are the two privacy-dialog handlers, 2 is the receive-shared-pet dialog and any other value is
 * the overlay-permission dialog.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;

public final class MainClickListener implements View.OnClickListener {
    public final int kind;

    public final MainActivity activity;
    /**
     * The dialog whose buttons this listener serves. It is passed to every handler, so each one
     * can act on that dialog.
     */
    public final AlertDialog dialog;

    public MainClickListener(MainActivity activity, AlertDialog dialog, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {

        // Exactly one handler runs per click, and no case falls through.
        switch (kind) {
            case 0: {
                MainActivity.invokePrivacyDialogLambda(activity, dialog, view);
                break;
            }
            case 1: {
                MainActivity.handlePrivacyDialogClick(activity, dialog, view);
                break;
            }
            case 2: {
                MainActivity.invokeReceiveSharedPetDialogClick(activity, dialog, view);
                break;
            }
            default: {
                MainActivity.onOverlayPermissionDialogClick(activity, dialog, view);
                break;
            }
        }
    }
}
