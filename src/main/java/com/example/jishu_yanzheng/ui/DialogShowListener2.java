/*
 * Runs a setup step for a particular dialog once an AlertDialog is shown, with kind picking the
 * handler. Kinds 0 to 16 go to CustomPetDetailActivity handlers, each named for a different
 * dialog, such as rename, delete, export or confirm. Any other kind goes to FeedbackActivity's
 * success dialog handler. Each handler receives both the AlertDialog captured at construction and
 * the DialogInterface that onShow is given.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final int kind;
    /**
     * Cast to CustomPetDetailActivity for kinds 0 to 16 and to FeedbackActivity otherwise; a
     * mismatch throws ClassCastException when the dialog appears.
     */
    public final host.BaseActivity activity;
    /**
     * Kept with its AlertDialog type, whereas onShow only receives the DialogInterface form.
     */
    public final AlertDialog dialog;

    public DialogShowListener2(host.BaseActivity activity, AlertDialog dialog, int kind) {
        this.kind = kind; this.activity = activity; this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog2) {
        switch (kind) {
            case 0: CustomPetDetailActivity.onRenameDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 1: CustomPetDetailActivity.onDeleteDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 2: CustomPetDetailActivity.onStickerDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 3: CustomPetDetailActivity.onExpressionDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 4: CustomPetDetailActivity.onActionDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 5: CustomPetDetailActivity.onResourceDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 6: CustomPetDetailActivity.onPlaybackDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 7: CustomPetDetailActivity.onPublishDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 8: CustomPetDetailActivity.onCoverDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 9: CustomPetDetailActivity.onDraftDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 10: CustomPetDetailActivity.onImportDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 11: CustomPetDetailActivity.onExportDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 12: CustomPetDetailActivity.onShareDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 13: CustomPetDetailActivity.onIdleDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 14: CustomPetDetailActivity.onSoundDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 15: CustomPetDetailActivity.onOrderDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            case 16: CustomPetDetailActivity.onConfirmDialogShown((CustomPetDetailActivity) activity, dialog, dialog2); break;
            // Catch-all case: any kind above 16 or below 0 reaches FeedbackActivity, so each
            // CustomPetDetailActivity dialog needs an explicit case above this line.
            default: FeedbackActivity.onSuccessDialogShown((FeedbackActivity) activity, dialog, dialog2);
        }
    }
}
