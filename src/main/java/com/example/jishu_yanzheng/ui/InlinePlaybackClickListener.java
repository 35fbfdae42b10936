/*
 * Click listener for an InlinePlaybackEditor: kind 0 calls showOrderDialog and every other kind
 * calls showModeMenu, each with the editor and the clicked view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class InlinePlaybackClickListener implements View.OnClickListener {
    public final int kind;
    public final InlinePlaybackEditor editor;

    public InlinePlaybackClickListener(InlinePlaybackEditor inlinePlaybackEditor, int n) {
        this.kind = n;
        this.editor = inlinePlaybackEditor;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default: {
                InlinePlaybackEditor.showModeMenu(this.editor, view);
                break;
            }
            case 0: {
                InlinePlaybackEditor.showOrderDialog(this.editor, view);
            }
        }
    }
}
