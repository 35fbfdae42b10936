/*
 * Routes a click in TopicManagementDialog to one of two static handlers. Kind 0 creates a topic
 * and any other value reloads.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class TopicDialogClickListener implements View.OnClickListener {
    public final int kind;

    public final TopicManagementDialog dialog;

    public TopicDialogClickListener(TopicManagementDialog dialog, int kind) {
        this.kind = kind;

        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {

        // Any kind other than 0, such as 1 or -1, triggers a reload.
        switch (kind) {
            case 0: {
                TopicManagementDialog.onCreateClick(dialog, view);
                break;
            }
            default: {
                TopicManagementDialog.onReloadClick(dialog, view);
                break;
            }
        }
    }
}
