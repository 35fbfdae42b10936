/*
 * Sends a sticker dialog button click to the redo handler for kind 0 and to the delete handler for
 * any other kind, with the same dialog, callbacks and flags array.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;

public final class StickerDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;
    public final StickerAssetSheet.Callbacks callbacks;
    /**
     * Held by reference, so writes by one handler are seen by any other listener built with the
     * same array.
     */
    public final boolean[] flags;

    public StickerDialogClickListener(AlertDialog dialog, StickerAssetSheet.Callbacks callbacks, boolean[] flags, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.callbacks = callbacks;
        this.flags = flags;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0 -> StickerAssetSheet.onRedoClick(this.dialog, this.callbacks, this.flags, view);
            default -> StickerAssetSheet.onDeleteClick(this.dialog, this.callbacks, this.flags, view);
        }
    }
}
