/*
 * Relays a text field, two buttons and a dialog to one of two CustomPetDetailActivity input-dialog
 * handlers. The constructor used fixes which handler runs; the caller passes no action code.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.button.MaterialButton;

public final class CustomPetInputClickListener implements View.OnClickListener {
    public final int action;

    public final CustomPetDetailActivity activity;

    public final EditText input;

    public final MaterialButton saveButton;

    public final MaterialButton cancelButton;

    public final AlertDialog dialog;

    /**
     * With the EditText second, this overload sets action 0, so clicks go to onInputDialogConfirm.
     */
    public CustomPetInputClickListener(CustomPetDetailActivity activity, EditText input, MaterialButton saveButton, MaterialButton cancelButton, AlertDialog dialog) {
        this.action = 0;
        this.activity = activity;
        this.input = input;
        this.saveButton = saveButton;
        this.cancelButton = cancelButton;
        this.dialog = dialog;
    }

    /**
     * With the EditText fourth, this overload sets action 1, routing clicks to
     * onInputDialogSubmit; the overloads differ only in parameter order, so moving the arguments
     * changes the handler.
     */
    public CustomPetInputClickListener(CustomPetDetailActivity activity, MaterialButton saveButton, MaterialButton cancelButton, EditText input, AlertDialog dialog) {
        this.action = 1;
        this.activity = activity;
        this.saveButton = saveButton;
        this.cancelButton = cancelButton;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                CustomPetDetailActivity.onInputDialogConfirm(this.dialog, view, this.input, this.activity, this.saveButton, this.cancelButton);
                return;
            default:
                CustomPetDetailActivity.onInputDialogSubmit(this.dialog, view, this.input, this.activity, this.saveButton, this.cancelButton);
                return;
        }
    }
}
