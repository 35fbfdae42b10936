/*
 * Runs a per-dialog adjustment when a dialog is shown, picking one of four static handlers by
 * kind. For kinds 0, 1 and 2 the stored target is an AlertDialog. For any other kind it must be a
 * CustomPetDetailActivity.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final Object target;

    public DialogShowListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The cast applied to target depends on kind, so building a listener with a mismatched
        // target and kind fails when the dialog appears, not when the listener is created.
        switch (kind) {
            case 0:
                CustomPetDetailActivity.styleDialogOnShow((AlertDialog) target, dialogInterface);
                break;
            case 1:
                CustomPetDetailActivity.adjustDialogOnShow((AlertDialog) target, dialogInterface);
                break;
            case 2:
                MainActivity.forwardRenameCustomPetDismiss((AlertDialog) target, dialogInterface);
                break;
            default:
                CustomPetDetailActivity.onDialogShown((CustomPetDetailActivity) target, dialogInterface);
                break;
        }
    }
}
