/*
 * Dialog button listener that forwards a file and the dialog's click arguments to a detail-screen
 * or a main-screen handler, chosen by mode. The host is stored as BaseActivity and cast on click,
 * so mode 0 needs a CustomPetDetailActivity and any other mode needs a MainActivity.
 */
package com.example.jishu_yanzheng.ui;

import android.content.DialogInterface;

import host.BaseActivity;

import java.io.File;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BaseActivity host;
    public final File file;

    public DialogClickListener(BaseActivity host, File file, int mode) {
        this.mode = mode;
        this.host = host;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        switch (mode) {
            case 0:
                CustomPetDetailActivity.onFileDialogClick((CustomPetDetailActivity) host, file, di, i);
                return;
            // The which-button value i is passed on unchanged, so the handler decides which button
            // was pressed.
            default:
                MainActivity.onConfirmRemoveCustomPet((MainActivity) host, file, di, i);
                return;
        }
    }
}
