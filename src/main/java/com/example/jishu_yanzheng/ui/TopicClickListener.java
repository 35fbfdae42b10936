/*
 * Routes a click in the topic management dialog to rename (kind 0) or delete (any other kind) for
 * the captured managed topic, passing the clicked view along.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

import com.example.jishu_yanzheng.data.GalleryTopic;

public final class TopicClickListener implements View.OnClickListener {
    public final int kind;
    public final TopicManagementDialog dialog;
    /**
     * The same topic is used for either action and is fixed when the listener is created.
     */
    public final GalleryTopic.Managed managed;

    public TopicClickListener(TopicManagementDialog dialog, GalleryTopic.Managed managed, int kind) {
        this.kind = kind; this.dialog = dialog; this.managed = managed;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: TopicManagementDialog.onRenameClick(dialog, managed, view); break;
            default: TopicManagementDialog.onDeleteClick(dialog, managed, view);
        }
    }
}
