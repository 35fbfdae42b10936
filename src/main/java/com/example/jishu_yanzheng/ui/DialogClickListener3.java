/*
 * Dialog button listener that routes a click to a static handler, passing the owner, the dialog
 * and the pressed button. The owner is stored untyped, so its runtime class must match kind: 0
 * ProfileActivity$6, 1 PublicationTopicDialog.TopicRow, 2 AccountSecurityActivity, 3
 * CustomPetActivity, 4 MultiTaskRunnable, and any other value FeedbackActivity.
 */
package com.example.jishu_yanzheng.ui;

import android.content.DialogInterface;

@SuppressWarnings("ALL")
public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // An owner that does not match kind fails with ClassCastException only when the button is
        // clicked, not when the listener is built.
        switch (kind) {
            case 0:
                ProfileActivity$6.onDialogChoice((ProfileActivity$6) owner, dialog, which);
                return;
            case 1:
                PublicationTopicDialog.TopicRow.onRemoveConfirmed((PublicationTopicDialog.TopicRow) owner, dialog, which);
                return;
            case 2:
                AccountSecurityActivity.confirmDeleteAccount((AccountSecurityActivity) owner, dialog, which);
                return;
            case 3:
                CustomPetActivity.dispatchDeliveryFailureRetain((CustomPetActivity) owner, dialog, which);
                return;
            case 4:
                CustomPetDetailActivity.onTaskDialogClick((MultiTaskRunnable) owner, dialog, which);
                return;
            default:
                FeedbackActivity.onSuccessDialogDismissed((FeedbackActivity) owner, dialog, which);
                return;
        }
    }

    public DialogClickListener3(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
