/*
 * Forwards a click to one of two CustomPetDetailActivity handlers with the captured activity, flag
 * and file. The action code decides both the handler and how the untyped extra is read.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;

public final class CustomPetFileClickListener implements View.OnClickListener {
    public final int action;

    public final CustomPetDetailActivity activity;

    public final boolean flag;

    public final File file;

    /**
     * Holds a File for action 0 and an AlertDialog for any other action; a mismatched type fails
     * with ClassCastException when the click arrives.
     */
    public final Object extra;

    public CustomPetFileClickListener(CustomPetDetailActivity activity, boolean flag, File file, Object extra, int i) {
        this.action = i;
        this.activity = activity;
        this.flag = flag;
        this.file = file;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                File extraFile = (File) this.extra;
                CustomPetDetailActivity.onFileChoiceClick(this.activity, this.flag, this.file, extraFile, view);
                return;
            default:
                AlertDialog alertDialog = (AlertDialog) this.extra;
                CustomPetDetailActivity.onFileDialogClick(this.activity, this.flag, this.file, alertDialog, view);
                return;
        }
    }
}
