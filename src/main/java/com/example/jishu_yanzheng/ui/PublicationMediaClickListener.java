/*
 * Holds the state of a publication media dialog: its id, two strings, a flag, two AtomicBoolean
 * values and two MaterialButtons. On click it hands all of it, with the clicked view, to one of
 * two GalleryPetDetailActivity handlers. Both variants receive identical arguments, so the variant
 * alone decides which action runs.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;
import android.view.View;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PublicationMediaClickListener implements View.OnClickListener {
    // Selects which handler onClick() forwards to.
    public final int variant;
    public final GalleryPetDetailActivity activity;
    public final Dialog dialog;
    public final long id;
    public final String text;
    public final String extraText;
    public final boolean flag;
    /**
     * Mutable holders are used rather than plain booleans. When a variant-0 and a variant-1
     * listener are built with the same instances, a value set by one handler is seen by the other,
     * even though every field here is final.
     */
    public final AtomicBoolean firstState;
    public final AtomicBoolean secondState;
    public final MaterialButton firstButton;
    public final MaterialButton secondButton;

    /**
     * The two MaterialButtons share a type, as do the two AtomicBooleans and the two strings, so
     * swapped arguments compile unnoticed.
     */
    public PublicationMediaClickListener(GalleryPetDetailActivity galleryPetDetailActivity, Dialog dialog, long id, String text, String extraText, boolean flag, AtomicBoolean firstState, AtomicBoolean secondState, MaterialButton firstButton, MaterialButton secondButton, int variant) {
        this.variant = variant;
        this.activity = galleryPetDetailActivity;
        this.dialog = dialog;
        this.id = id;
        this.text = text;
        this.extraText = extraText;
        this.flag = flag;
        this.firstState = firstState;
        this.secondState = secondState;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // 0 selects onPublicationMediaAction, and any other value selects
        // onPublicationMediaSecondaryAction.
        switch (this.variant) {
            case 0:
                MaterialButton materialButton = this.firstButton;
                MaterialButton materialButton2 = this.secondButton;
                GalleryPetDetailActivity.onPublicationMediaAction(this.activity, this.dialog, this.id, this.text, this.extraText, this.flag, this.firstState, this.secondState, materialButton, materialButton2, view);
                return;
            default:
                MaterialButton materialButton3 = this.firstButton;
                MaterialButton materialButton4 = this.secondButton;
                GalleryPetDetailActivity.onPublicationMediaSecondaryAction(this.activity, this.dialog, this.id, this.text, this.extraText, this.flag, this.firstState, this.secondState, materialButton3, materialButton4, view);
                return;
        }
    }
}
