/*
 * Carries the inputs for a cover-generation call and runs it later on whichever thread executes
 * it. Two constructors fix kind at 0 or 1, so the switch only ever sees those values. The two
 * generic Object slots hold different types per kind: a dialog and an edit field for kind 0, two
 * strings for kind 1. Each constructor fills the same fields in its own order, and run reads them
 * back to match.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.widget.EditText;

import com.example.jishu_yanzheng.data.CoverGenerationClient;

import java.io.File;

public final class CoverGenerationRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final CoverGenerationClient.Session session;
    public final boolean flag;
    public final File file;
    public final String text;
    // Holds an AlertDialog for kind 0 and a String for kind 1.
    public final Object dialog;
    // Holds an EditText for kind 0 and a String for kind 1.
    public final Object editText;

    /**
     * Kind-0 form: the uploadSource argument is stored in flag, and note in text.
     */
    public CoverGenerationRunnable(CustomPetDetailActivity$18 target, CoverGenerationClient.Session session, File file, boolean uploadSource, AlertDialog dialog, EditText editText, String note) {
        kind = 0;
        this.target = target;
        this.session = session;
        this.file = file;
        flag = uploadSource;
        this.dialog = dialog;
        this.editText = editText;
        text = note;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The flag is passed after the file here, while the kind-1 branch passes it before
                // the file; the two handlers take their parameters in different orders.
                CustomPetDetailActivity$18.startCoverGeneration((CustomPetDetailActivity$18) target, session, file, flag, (AlertDialog) dialog, (EditText) editText, text);
                break;
            default:
                // Only the kind-1 constructor reaches this branch, so both Object slots hold
                // strings and the casts succeed.
                CustomPetDetailActivity.runCoverGeneration((CustomPetDetailActivity) target, session, flag, file, text, (String) dialog, (String) editText);
                break;
        }
    }

    /**
     * Kind-1 form: key goes to text, moveTarget to the dialog slot and resetTarget to the editText
     * slot, so the reads in run line up with these assignments.
     */
    public CoverGenerationRunnable(CustomPetDetailActivity target, CoverGenerationClient.Session session, boolean enabled, File file, String key, String moveTarget, String resetTarget) {
        kind = 1;
        this.target = target;
        this.session = session;
        flag = enabled;
        this.file = file;
        text = key;
        dialog = moveTarget;
        editText = resetTarget;
    }
}
