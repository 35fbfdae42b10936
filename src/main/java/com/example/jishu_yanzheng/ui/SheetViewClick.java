/*
 * Forwards a click, with the bound PetInteractionPreviewSheet, to one of two static handlers on
 * that sheet.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class SheetViewClick implements View.OnClickListener {
    // Selects which handler onClick() forwards to.
    public final int variant;
    /**
     * Final, so the listener stays tied to the sheet it was built with.
     */
    public final PetInteractionPreviewSheet sheet;

    public SheetViewClick(PetInteractionPreviewSheet petInteractionPreviewSheet, int variant) {
        this.variant = variant;
        this.sheet = petInteractionPreviewSheet;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only 0 reaches onBackClicked, and any other value reaches openSignaturePickerFromView.
        switch (this.variant) {
            case 0:
                PetInteractionPreviewSheet.onBackClicked(this.sheet, view);
                return;
            default:
                PetInteractionPreviewSheet.openSignaturePickerFromView(this.sheet, view);
                return;
        }
    }
}
