/*
 * A click listener that carries four untyped values and a kind. The onClick method casts the
 * values to the parameter types of one of six handlers in MainActivity,
 * PetInteractionPreviewSheet, CustomPetDetailActivity or GalleryPetDetailActivity, then passes the
 * clicked view last. Whoever creates it must supply values that match the kind, because a mismatch
 * shows up only as a ClassCastException when the view is clicked.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.StickerDraftStore;

import java.io.File;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int kind;

    /**
     * The role of each field depends on kind. Target is always the object whose handler runs,
     * while payload, label and extra change type from case to case.
     */
    public final Object target;
    public final Object payload;
    public final Object label;
    public final Object extra;

    public MultiActionClickListener(Object target, Object payload, Object label, Object extra, int kind) {
        this.kind = kind;

        this.target = target;
        this.payload = payload;
        this.label = label;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {

        // 0 is a discovery card, 1 a signature choice in the preview sheet, 2 a sticker draft, 3 a
        // text-input confirm and 4 a cover-session action. Every other value is a report submit.
        switch (kind) {
            case 0: {
                MainActivity.onDiscoveryCardClick((MainActivity) target, (GalleryPet) payload, (TextView) label, (MainActivity.DiscoveryHolder) extra, view);
                break;
            }
            case 1: {
                PetInteractionPreviewSheet.selectSignature((PetInteractionPreviewSheet) target, (InteractionPreviewState.Appearance) payload, (InteractionPreviewState.Media) label, (com.google.android.material.radiobutton.MaterialRadioButton) extra, view);
                break;
            }
            case 2: {
                // Here label holds a File and extra the StickerDraftStore.
                CustomPetDetailActivity.onStickerDraftClick((CustomPetDetailActivity) target, (PetRecord) payload, (File) label, (StickerDraftStore) extra, view);
                break;
            }
            case 3: {
                // Here label is a String, while the dialog to act on comes in extra.
                CustomPetDetailActivity.onTextInputConfirmClick((CustomPetDetailActivity) target, (EditText) payload, (String) label, (AlertDialog) extra, view);
                break;
            }
            case 4: {
                // Here label holds the File and extra a Runnable for the handler to use.
                CustomPetDetailActivity.onCoverSessionActionClick((CustomPetDetailActivity) target, (CoverGenerationClient.Session) payload, (File) label, (Runnable) extra, view);
                break;
            }
            default: {
                // Kind 5 and any other unlisted value reach this case, where payload must be an
                // int[].
                GalleryPetDetailActivity.onReportSubmit((GalleryPetDetailActivity) target, (int[]) payload, (EditText) label, (Dialog) extra, view);
                break;
            }
        }
    }
}
