/*
 * Captures thirteen values when a publication dialog is built. Once the dialog is shown, it passes
 * them, together with the DialogInterface the framework supplies, to
 * CustomPetDetailActivity.onPublicationDialogShown.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.example.jishu_yanzheng.data.CoverGenerationClient;

import java.io.File;

public final class CustomPetDialogShowListener implements DialogInterface.OnShowListener {
    public final CustomPetDetailActivity activity;
    public final AlertDialog dialog;
    public final EditText editText;
    public final boolean flag;
    public final String text;
    public final InteractionPublicationPackage.Pending pending;
    /**
     * Stored by reference, as is labels, so any later writes the caller makes to either array are
     * seen when the handler runs.
     */
    public final String[] values;
    public final String[] labels;
    public final String label;
    public final CoverGenerationClient.Session session;
    public final File file;
    public final long id;
    public final String extra;

    /**
     * Parameters arrive in an order unrelated to the field order. Because text, label and extra
     * are all Strings, and values and labels are both String arrays, a swapped argument compiles
     * without warning.
     */
    public CustomPetDialogShowListener(long id, AlertDialog dialog, EditText editText, CoverGenerationClient.Session session, CustomPetDetailActivity activity, InteractionPublicationPackage.Pending pending, File file, String text, String label, String extra, boolean flag, String[] values, String[] labels) {
        this.activity = activity;
        this.dialog = dialog;
        this.editText = editText;
        this.flag = flag;
        this.text = text;
        this.pending = pending;
        this.values = values;
        this.labels = labels;
        this.label = label;
        this.session = session;
        this.file = file;
        this.id = id;
        this.extra = extra;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // Both the captured dialog and the supplied DialogInterface are passed. When this listener
        // is set on that same dialog, the two refer to one object.
        CustomPetDetailActivity.onPublicationDialogShown(this.activity, this.dialog, this.editText, this.flag, this.text, this.pending, this.values, this.labels, this.label, this.session, this.file, this.id, this.extra, dialogInterface);
    }
}
