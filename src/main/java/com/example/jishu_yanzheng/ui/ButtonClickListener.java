/*
 * Routes a button click to one of two static handlers on CustomPetDetailActivity, carrying the
 * editor state captured when the listener was built. The constructor used fixes kind. The one
 * taking two MaterialButtons sets kind 0 and leads to onEditorButtonClick. The one taking a String
 * and an InlinePlaybackEditor sets kind 1 and leads to onEditorSaveClick. The shared fields first
 * and second hold different types for each kind, so onClick casts them back to match.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;

import com.example.jishu_yanzheng.config.PetRecord;
import com.google.android.material.button.MaterialButton;

import java.io.File;

public final class ButtonClickListener implements View.OnClickListener {
    /**
     * Set to 0 or 1 by the constructor; onClick treats any value other than 0 as the save path.
     */
    public final int kind;
    public final CustomPetDetailActivity activity;
    public final InlinePlaybackEditor.ResourceRef ref;
    public final PetRecord config;
    /**
     * Typed as Object because kind 0 stores two MaterialButtons here and kind 1 stores a String
     * and an InlinePlaybackEditor. A mismatch between kind and contents fails with
     * ClassCastException only when onClick runs.
     */
    public final Object first, second;
    public final String name, label;
    public final File file, outFile;
    public final AlertDialog dialog;
    public ButtonClickListener(AlertDialog dialog, PetRecord config, CustomPetDetailActivity activity, InlinePlaybackEditor.ResourceRef ref, MaterialButton first, MaterialButton second, File file, File outFile, String name, String label) {
        kind = 0; this.activity = activity; this.ref = ref; this.config = config; this.file = file; this.name = name;
        this.label = label; this.first = first; this.second = second; this.outFile = outFile; this.dialog = dialog;
    }
    public ButtonClickListener(CustomPetDetailActivity activity, InlinePlaybackEditor.ResourceRef ref, PetRecord config, File file, String name, String label, String first, InlinePlaybackEditor second, AlertDialog dialog, File outFile) {
        kind = 1; this.activity = activity; this.ref = ref; this.config = config; this.file = file; this.name = name;
        this.label = label; this.first = first; this.second = second; this.dialog = dialog; this.outFile = outFile;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            // Arguments are reordered to fit the handler's parameter list, and the clicked view
            // goes last.
            case 0: CustomPetDetailActivity.onEditorButtonClick(activity, (MaterialButton) first, (MaterialButton) second, config, file, name, label, outFile, ref, dialog, view); break;
            default: CustomPetDetailActivity.onEditorSaveClick(activity, ref, config, file, name, label, (String) first, (InlinePlaybackEditor) second, dialog, outFile, view);
        }
    }
}
