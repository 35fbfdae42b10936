/*
 * Defers a yes/no decision to GalleryPetDetailActivity.shouldApplyImageViewer. It is evaluated
 * afresh on each getAsBoolean call, always with the same captured arguments.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;

import com.example.jishu_yanzheng.config.PetRecord;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class DialogCheckSupplier implements BooleanSupplier {
    public final GalleryPetDetailActivity activity;
    /**
     * Shared with other code, so a change made elsewhere after construction is visible to later
     * getAsBoolean calls.
     */
    public final AtomicBoolean cancelFlag;
    /**
     * Fixed at construction and passed unchanged on every call.
     */
    public final long time;
    public final String text;
    public final Dialog dialog;
    public final PetRecord config;
    public final String name;
    public DialogCheckSupplier(GalleryPetDetailActivity activity, AtomicBoolean cancelFlag, long time, String text, Dialog dialog, PetRecord config, String name) {
        this.activity = activity; this.cancelFlag = cancelFlag; this.time = time; this.text = text;
        this.dialog = dialog; this.config = config; this.name = name;
    }

    @Override
    public boolean getAsBoolean() { return GalleryPetDetailActivity.shouldApplyImageViewer(activity, cancelFlag, time, text, dialog, config, name); }
}
