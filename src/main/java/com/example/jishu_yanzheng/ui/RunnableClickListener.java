/*
 * Hands the clicked view and a stored Runnable to InlinePlaybackEditor for mode 0, or to
 * PetInteractionPreviewSheet otherwise.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable runnable;

    /**
     * Mode comes first here; whether and when the Runnable runs is left to the callee.
     */
    public RunnableClickListener(int mode, Runnable runnable) {
        this.mode = mode;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                InlinePlaybackEditor.runOnClick(view, runnable);
                return;
            default:
                PetInteractionPreviewSheet.runOnClick(view, runnable);
                return;
        }
    }
}
