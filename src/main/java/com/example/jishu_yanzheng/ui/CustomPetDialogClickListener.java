/*
 * Routes a click to one of two static CustomPetDetailActivity handlers, passing on the activity,
 * file, text field and dialog captured at construction. The action code picks which handler runs.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.io.File;

public final class CustomPetDialogClickListener implements View.OnClickListener {
    public final int action;

    public final CustomPetDetailActivity activity;

    public final File file;

    public final EditText input;

    public final AlertDialog dialog;

    public CustomPetDialogClickListener(CustomPetDetailActivity activity, File file, EditText input, AlertDialog dialog, int i) {
        this.action = i;
        this.activity = activity;
        this.file = file;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Action 0 goes to confirmFileInput. Any other value, not only 1, falls through to
        // submitFileInput.
        switch (this.action) {
            case 0:
                CustomPetDetailActivity.confirmFileInput(this.activity, this.file, this.input, this.dialog, view);
                return;
            default:
                CustomPetDetailActivity.submitFileInput(this.activity, this.file, this.input, this.dialog, view);
                return;
        }
    }
}
