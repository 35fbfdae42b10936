/*
 * Binds buttons in a MainActivity custom-pet dialog to one of three static handlers, with the
 * dialog and the file captured at construction. On a click the activity, dialog, file and clicked
 * view are passed in that order.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;

public final class MainFileClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final File file;

    public MainFileClickListener(MainActivity activity, AlertDialog dialog, File file, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.file = file;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 confirms and kind 1 uses the dispatching manage handler. Kind 2 and any other
        // value call onCustomPetManageClick directly.
        switch (kind) {
            case 0:
                MainActivity.onCustomPetConfirmClick(activity, dialog, file, view);
                break;
            case 1:
                MainActivity.dispatchCustomPetManageClick(activity, dialog, file, view);
                break;
            default:
                MainActivity.onCustomPetManageClick(activity, dialog, file, view);
                break;
        }
    }
}
