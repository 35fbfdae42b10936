/*
 * Routes a click in an androidx dialog to one of five static CustomPetActivity handlers, chosen by
 * the kind fixed at construction. Each handler gets the stored dialog and the clicked view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

/**
 * owner is passed to every handler without a cast. Kinds 0 to 3 are explicit, and 4 and any other
 * value run onDialogCloseClick.
 */
public final class CustomPetDialogButtonListener implements View.OnClickListener {
    public final int kind;
    public final androidx.appcompat.app.AlertDialog owner;

    public CustomPetDialogButtonListener(androidx.appcompat.app.AlertDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Both fields are final, so a given listener always routes to the same handler, however
        // often it is clicked.
        switch (kind) {
            case 0:
                CustomPetActivity.handleRedeemCodeClick(owner, view);
                break;
            case 1:
                CustomPetActivity.onDialogNeutralClick(owner, view);
                break;
            case 2:
                CustomPetActivity.forwardConfirmAbandonPhotoThenLeave(owner, view);
                break;
            case 3:
                CustomPetActivity.dispatchSupportDialogClick(owner, view);
                break;
            default:
                CustomPetActivity.onDialogCloseClick(owner, view);
                break;
        }
    }
}
