/*
 * Forwards a dialog button press to one of two static handlers, passing the dialog and the which
 * index through unchanged. Kind 0 confirms a custom pet reorder in MainActivity. Any other kind
 * handles a sticker draft choice in CustomPetDetailActivity.
 */
package com.example.jishu_yanzheng.ui;

import android.content.DialogInterface;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.data.StickerDraft;
import com.example.jishu_yanzheng.data.StickerDraftStore;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Must be a MainActivity for kind 0 and a CustomPetDetailActivity otherwise, or the cast in
     * onClick throws.
     */
    public final host.BaseActivity activity;
    /**
     * Untyped so both kinds fit: kind 0 holds an order adapter and PetSettings, and other kinds
     * hold a StickerDraft and a StickerDraftStore.
     */
    public final Object item, store;

    public DialogClickListener2(host.BaseActivity activity, Object item, Object store, int kind) {
        this.kind = kind; this.activity = activity; this.item = item; this.store = store;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: MainActivity.onReorderCustomPetsConfirm((MainActivity) activity, (MainActivity.CustomPetOrderAdapter) item, (PetSettings) store, dialog, which); break;
            default: CustomPetDetailActivity.onStickerDraftDialogClick((CustomPetDetailActivity) activity, (StickerDraft) item, (StickerDraftStore) store, dialog, which);
        }
    }
}
