/*
 * Calls a PublicationTopicDialog's save handler for mode 0, reload for mode 1, or manage for any
 * other mode, always passing the clicked view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class PublicationTopicClickListener implements View.OnClickListener {
    public final int mode;
    public final PublicationTopicDialog dialog;

    public PublicationTopicClickListener(PublicationTopicDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                PublicationTopicDialog.onSaveClicked(dialog, view);
                return;
            case 1:
                PublicationTopicDialog.onReloadClicked(dialog, view);
                return;
            // Covers every mode except 0 and 1, so manage is the fallback for unexpected values.
            default:
                PublicationTopicDialog.onManageClicked(dialog, view);
                return;
        }
    }
}
