/*
 * Holds what an edit dialog's confirm button needs and passes all of it, with the clicked view, to
 * CustomPetDetailActivity.onEditDialogConfirmClick. That covers the dialog, its text field, a pet
 * record, two files, a name and a label.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;

public final class CustomPetDetailEditClickListener implements View.OnClickListener {
    public final CustomPetDetailActivity activity;
    public final PetRecord record;
    public final String name;
    public final File sourceFile;
    public final File targetFile;
    public final String label;
    public final EditText input;
    public final AlertDialog dialog;

    /**
     * The argument order here differs from both the field order and the handler's order. Because
     * sourceFile and targetFile share a type, as do name and label, swapping either pair compiles
     * unnoticed.
     */
    public CustomPetDetailEditClickListener(AlertDialog alertDialog, EditText editText, PetRecord petRecord, CustomPetDetailActivity customPetDetailActivity, File sourceFile, File targetFile, String name, String label) {
        this.activity = customPetDetailActivity;
        this.record = petRecord;
        this.name = name;
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.label = label;
        this.input = editText;
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The EditText itself is passed rather than its text, so any typed value is read by the
        // handler at click time.
        CustomPetDetailActivity.onEditDialogConfirmClick(this.activity, this.record, this.name, this.sourceFile, this.targetFile, this.label, this.input, this.dialog, view);
    }
}
