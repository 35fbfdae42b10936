/*
 * Bound to one topic row; it opens that row's topic picker when mode is 0 and its remove
 * confirmation for any other mode.
 */
package com.example.jishu_yanzheng.ui;

public final class TopicRowRunnable implements Runnable {
    public final int mode;
    public final PublicationTopicDialog.TopicRow row;

    public TopicRowRunnable(PublicationTopicDialog.TopicRow row, int mode) {
        this.mode = mode;
        this.row = row;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PublicationTopicDialog.TopicRow.showTopicPicker(row);
                return;
            // Any nonzero mode, not only 1, shows the remove confirmation.
            default:
                PublicationTopicDialog.TopicRow.showRemoveConfirm(row);
                return;
        }
    }
}
