/*
 * Lets a PetInteractionPreviewSheet receive back events through OnBackInvokedCallback, an Android
 * 13 API, by calling the sheet's static goBack handler with the stored sheet.
 */
package com.example.jishu_yanzheng.ui;

public final class PetSheetBackCallback implements android.window.OnBackInvokedCallback {
    public final PetInteractionPreviewSheet host;

    public PetSheetBackCallback(PetInteractionPreviewSheet host) {
        this.host = host;
    }

    @Override
    public final void onBackInvoked() {
        PetInteractionPreviewSheet.goBack(this.host);
    }
}
