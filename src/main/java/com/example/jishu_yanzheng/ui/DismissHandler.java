/*
 * Dismiss listener for two dialogs. Kind 0 notifies a TopicManagementDialog owner and any other
 * kind notifies a LoginActivity owner, each with the dismissed dialog.
 */
package com.example.jishu_yanzheng.ui;

import android.content.DialogInterface;

@SuppressWarnings("ALL")
public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int kind;
    /**
     * Untyped, so the cast in onDismiss fails if this object's class does not match kind.
     */
    public final Object owner;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                TopicManagementDialog.onDismissed((TopicManagementDialog) owner, dialog);
                break;
            default:
                LoginActivity.onForgotDialogDismiss((LoginActivity) owner, dialog);
                break;
        }
    }

    public DismissHandler(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
