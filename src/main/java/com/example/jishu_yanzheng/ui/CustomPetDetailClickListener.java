/*
 * Adapts a dialog button click to a static CustomPetDetailActivity handler. Kind 0 goes to
 * onConfirmClick and every other kind to onCancelClick. Both receive the activity, the stored
 * Runnable, the dialog and the clicked button index.
 */
package com.example.jishu_yanzheng.ui;

import android.content.DialogInterface;

public final class CustomPetDetailClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final CustomPetDetailActivity activity;
    public final Runnable callback;

    public CustomPetDetailClickListener(CustomPetDetailActivity activity, Runnable runnable, int n) {
        this.kind = n;
        this.activity = activity;
        this.callback = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        switch (this.kind) {
            default: {
                CustomPetDetailActivity.onCancelClick(this.activity, this.callback, dialogInterface, n);
                break;
            }
            case 0: {
                CustomPetDetailActivity.onConfirmClick(this.activity, this.callback, dialogInterface, n);
            }
        }
    }
}
