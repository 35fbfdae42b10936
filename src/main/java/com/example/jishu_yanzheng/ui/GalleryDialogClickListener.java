/*
 * Forwards the dialog and the int it receives to GalleryPetDetailActivity: action 0 to
 * onConfirmRemove, others to onWithdrawConfirmed.
 */
package com.example.jishu_yanzheng.ui;

import android.content.DialogInterface;

public final class GalleryDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;

    public final GalleryPetDetailActivity activity;

    public GalleryDialogClickListener(GalleryPetDetailActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The which value, a button constant or item position under the Android dialog contract,
        // is passed on untouched.
        switch (this.action) {
            case 0:
                GalleryPetDetailActivity.onConfirmRemove(this.activity, dialogInterface, i);
                return;
            default:
                GalleryPetDetailActivity.onWithdrawConfirmed(this.activity, dialogInterface, i);
                return;
        }
    }
}
