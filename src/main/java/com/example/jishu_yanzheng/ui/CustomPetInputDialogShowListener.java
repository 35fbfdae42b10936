/*
 * Defers the work of the pet input dialog until the dialog is shown. The listener captures the
 * dialog, its EditText and the pet context when it is built, and onShow passes all of them to
 * CustomPetDetailActivity.onInputDialogShown.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;

public final class CustomPetInputDialogShowListener implements DialogInterface.OnShowListener {
    public final CustomPetDetailActivity host;
    public final AlertDialog dialog;
    public final PetRecord pet;
    public final String name;
    public final File file;
    public final File folder;
    public final String text;
    public final EditText input;

    /**
     * The argument order here differs from the order onInputDialogShown takes, so match arguments
     * by type and name, not by position.
     */
    public CustomPetInputDialogShowListener(AlertDialog dialog, EditText input, PetRecord pet, CustomPetDetailActivity host, File file, File folder, String name, String text) {
        this.host = host;
        this.dialog = dialog;
        this.pet = pet;
        this.name = name;
        this.file = file;
        this.folder = folder;
        this.text = text;
        this.input = input;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        String text = this.text;
        EditText input = this.input;
        // Both the stored dialog and the DialogInterface from the show event are passed on.
        CustomPetDetailActivity.onInputDialogShown(host, dialog, pet, name, file, folder, text, input, dialogInterface);
    }
}
