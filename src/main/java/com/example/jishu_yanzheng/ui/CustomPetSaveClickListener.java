/*
 * Holds everything a save confirmation needs, from the dialog and its text field to the cover
 * file, session and pending publication. On click it hands all of it to
 * CustomPetDetailActivity.onSaveConfirmClick, with the clicked view last.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.example.jishu_yanzheng.data.CoverGenerationClient;

import java.io.File;

public final class CustomPetSaveClickListener
implements View.OnClickListener {
    public final String name;
    public final CustomPetDetailActivity activity;
    public final CoverGenerationClient.Session session;
    public final boolean enabled;
    public final String[] tags;
    public final String description;
    public final EditText editText;
    public final File coverFile;
    public final long timestamp;
    public final InteractionPublicationPackage.Pending pending;
    public final String[] categories;
    public final String petId;
    public final AlertDialog dialog;

    /**
     * Parameter order differs from both the field list and the handler's order. The three Strings
     * are name, description and petId, and the two String arrays are tags then categories.
     * Swapping same-typed arguments compiles but passes the wrong values.
     */
    public CustomPetSaveClickListener(long l, AlertDialog alertDialog, EditText editText, CoverGenerationClient.Session session, CustomPetDetailActivity customPetDetailActivity, InteractionPublicationPackage.Pending pending, File file, String string, String string2, String string3, boolean bl, String[] stringArray, String[] stringArray2) {
        this.activity = customPetDetailActivity;
        this.editText = editText;
        this.enabled = bl;
        this.name = string;
        this.pending = pending;
        this.tags = stringArray;
        this.categories = stringArray2;
        this.description = string2;
        this.session = session;
        this.coverFile = file;
        this.timestamp = l;
        this.petId = string3;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        CustomPetDetailActivity.onSaveConfirmClick(this.activity, this.editText, this.enabled, this.name, this.pending, this.tags, this.categories, this.description, this.session, this.coverFile, this.timestamp, this.petId, this.dialog, view);
    }
}
