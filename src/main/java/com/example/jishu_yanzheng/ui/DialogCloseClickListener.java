/*
 * Forwards a click to one of seven static handlers on GalleryPetDetailActivity, so close and
 * action buttons in several dialogs share one listener type. Each handler gets the bound Dialog
 * and the clicked view. Only the dialog is captured, with no activity reference.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;
import android.view.View;

public final class DialogCloseClickListener implements View.OnClickListener {
    // Selects which handler onClick() forwards to.
    public final int variant;
    public final Dialog dialog;

    public DialogCloseClickListener(Dialog dialog, int variant) {
        this.variant = variant;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Values 0 to 5 each pick a handler. Both 6 and any other value reach onReportSheetClick,
        // so an unexpected number sends the click to that handler instead of failing.
        switch (this.variant) {
            case 0:
                GalleryPetDetailActivity.dismissPublicationMediaDialog(this.dialog, view);
                return;
            case 1:
                GalleryPetDetailActivity.onPublicationMediaClose(this.dialog, view);
                return;
            case 2:
                GalleryPetDetailActivity.onImageViewerDialogClick(this.dialog, view);
                return;
            case 3:
                GalleryPetDetailActivity.onImageViewerAction(this.dialog, view);
                return;
            case 4:
                GalleryPetDetailActivity.onLegacyExpressionClose(this.dialog, view);
                return;
            case 5:
                GalleryPetDetailActivity.closeActionPreview(this.dialog, view);
                return;
            default:
                GalleryPetDetailActivity.onReportSheetClick(this.dialog, view);
                return;
        }
    }
}
