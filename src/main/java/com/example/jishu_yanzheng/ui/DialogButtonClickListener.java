/*
 * Routes a click inside an AlertDialog to one of thirty static handlers, each of which receives
 * the captured dialog and the clicked view. The first two modes target StickerAssetSheet, and
 * modes 2 to 28 target CustomPetDetailActivity. Every other value targets
 * GalleryPetDetailActivity. No other state is kept, so one instance per dialog button is enough.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;

/** Forwards a click inside a dialog to the handler picked by mode. */
public final class DialogButtonClickListener implements View.OnClickListener {
    /**
     * Picks the handler; the caller chooses it, and no range check is made.
     */
    public final int mode;
    /**
     * The same dialog is handed to every handler unchanged, so each handler can act on the dialog
     * the button belongs to.
     */
    public final AlertDialog dialog;

    public DialogButtonClickListener(AlertDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Each case forwards the same two arguments with no casting, so a wrong mode calls a
        // different handler rather than throwing.
        switch (mode) {
            // Modes 0 and 1 are the only ones that go to StickerAssetSheet.
            case 0:
                StickerAssetSheet.onInputDialogButtonClick(dialog, view);
                break;
            case 1:
                StickerAssetSheet.onSheetDialogClick(dialog, view);
                break;
            // Modes 2 to 28 all call CustomPetDetailActivity, one distinct handler per mode.
            case 2:
                CustomPetDetailActivity.onCancelClick(dialog, view);
                break;
            case 3:
                CustomPetDetailActivity.onCloseClick(dialog, view);
                break;
            case 4:
                CustomPetDetailActivity.onDismissClick(dialog, view);
                break;
            case 5:
                CustomPetDetailActivity.onConfirmClick(dialog, view);
                break;
            case 6:
                CustomPetDetailActivity.onBackClick(dialog, view);
                break;
            case 7:
                CustomPetDetailActivity.onDoneClick(dialog, view);
                break;
            case 8:
                CustomPetDetailActivity.onNegativeClick(dialog, view);
                break;
            case 9:
                CustomPetDetailActivity.onPositiveClick(dialog, view);
                break;
            case 10:
                CustomPetDetailActivity.onNeutralClick(dialog, view);
                break;
            case 11:
                CustomPetDetailActivity.onSkipClick(dialog, view);
                break;
            case 12:
                CustomPetDetailActivity.onLaterClick(dialog, view);
                break;
            case 13:
                CustomPetDetailActivity.onOkClick(dialog, view);
                break;
            case 14:
                CustomPetDetailActivity.onCloseButtonClick(dialog, view);
                break;
            case 15:
                CustomPetDetailActivity.onCancelButtonClick(dialog, view);
                break;
            case 16:
                CustomPetDetailActivity.onDismissButtonClick(dialog, view);
                break;
            case 17:
                CustomPetDetailActivity.onGotItClick(dialog, view);
                break;
            case 18:
                CustomPetDetailActivity.onNotNowClick(dialog, view);
                break;
            case 19:
                CustomPetDetailActivity.onDoneButtonClick(dialog, view);
                break;
            case 20:
                CustomPetDetailActivity.onOkButtonClick(dialog, view);
                break;
            case 21:
                CustomPetDetailActivity.onBackButtonClick(dialog, view);
                break;
            case 22:
                CustomPetDetailActivity.onCloseIconClick(dialog, view);
                break;
            case 23:
                CustomPetDetailActivity.onCancelIconClick(dialog, view);
                break;
            case 24:
                CustomPetDetailActivity.onHideClick(dialog, view);
                break;
            case 25:
                CustomPetDetailActivity.onExitClick(dialog, view);
                break;
            case 26:
                CustomPetDetailActivity.onAcknowledgeClick(dialog, view);
                break;
            case 27:
                CustomPetDetailActivity.onFinishClick(dialog, view);
                break;
            case 28:
                CustomPetDetailActivity.onOutsideClick(dialog, view);
                break;
            // Catches 29, negative values and anything above, all of which reach
            // GalleryPetDetailActivity.
            default:
                GalleryPetDetailActivity.onDialogCloseClick(dialog, view);
                break;
        }
    }
}
