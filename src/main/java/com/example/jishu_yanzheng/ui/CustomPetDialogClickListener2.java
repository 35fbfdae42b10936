/*
 * Sends a click in a file dialog to one of two CustomPetDetailActivity handlers. The activity,
 * file, JSON object and dialog captured at construction are passed to that handler together with
 * the clicked view.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;

import org.json.JSONObject;

/**
 * Forwards a click in a file dialog to the activity handler picked by mode.
 */
public final class CustomPetDialogClickListener2 implements View.OnClickListener {
    public final int mode;
    public final CustomPetDetailActivity activity;
    public final File file;
    public final JSONObject json;
    public final AlertDialog dialog;

    /**
     * The mode is not checked here; onClick treats 0 as the primary click and any other value as
     * the secondary click.
     */
    public CustomPetDialogClickListener2(CustomPetDetailActivity activity, File file,
    JSONObject json, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.file = file;
        this.json = json;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                CustomPetDetailActivity.onFileDialogPrimaryClick(activity,
                        file, json, dialog, view);
                break;
            // Covers every mode except 0, so 1, negative values and larger numbers all reach the
            // secondary handler.
            default:
                CustomPetDetailActivity.onFileDialogSecondaryClick(activity,
                        file, json, dialog, view);
        }
    }
}
