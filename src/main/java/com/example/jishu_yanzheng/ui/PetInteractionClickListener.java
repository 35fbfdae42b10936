/*
 * Forwards a click on a playback entry to PetInteractionPreviewSheet. Mode 0 moves the entry up,
 * and every other mode moves it down; both receive the same sheet, playback, text and view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

/** Forwards a click on a playback entry to the preview sheet; the mode picks the direction. */
public final class PetInteractionClickListener implements View.OnClickListener {
    public final int mode;
    public final PetInteractionPreviewSheet sheet;
    public final InteractionPreviewState.Playback playback;
    public final String text;

    /**
     * The mode is not range-checked, so only 0 selects the upward move.
     */
    public PetInteractionClickListener(PetInteractionPreviewSheet sheet, InteractionPreviewState.Playback playback,
            String text, int mode) {
        this.mode = mode;
        this.sheet = sheet;
        this.playback = playback;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                PetInteractionPreviewSheet.moveMediaUp(sheet, playback, text, view);
                break;
            // Any mode other than 0, including negative values, calls the downward move.
            default:
                PetInteractionPreviewSheet.moveMediaDown(sheet, playback, text, view);
                break;
        }
    }
}
