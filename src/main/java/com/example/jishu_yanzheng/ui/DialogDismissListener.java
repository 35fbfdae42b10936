/*
 * Lets a dialog's dismissal call back into the detail or main activity, forwarding the dialog
 * interface together with one captured object.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import host.BaseActivity;

/** Dismiss listener that forwards to the owning activity's handler. */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final BaseActivity activity;
    public final Object subject;

    public DialogDismissListener(BaseActivity activity, Object subject, int action) {
        this.action = action;
        this.activity = activity;
        this.subject = subject;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // The type of subject depends on the code: an AlertDialog for 0, an ImageView for 1 and a
        // String for any other value. The activity must also be the matching subclass, or the cast
        // throws ClassCastException.
        switch (action) {
            case 0:
                CustomPetDetailActivity.onNestedDialogDismissed((CustomPetDetailActivity) activity,
                        (AlertDialog) subject, dialogInterface);
                return;
            case 1:
                CustomPetDetailActivity.onImageDialogDismissed((CustomPetDetailActivity) activity,
                        (ImageView) subject, dialogInterface);
                return;
            default:
                MainActivity.onPromptDismissed((MainActivity) activity, (String) subject, dialogInterface);
                return;
        }
    }
}
