/*
 * A Runnable that holds deferred work for one of two screens. Kind 0 loads a budgeted image for
 * GalleryPetDetailActivity. Kind 1 runs a deferred preview for CustomPetDetailActivity. The typed
 * fields tag and delay have the same meaning for both kinds, while primary, extra, secondary,
 * state and label are reused with different types per kind and cast back in run.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;

import com.bumptech.glide.request.target.CustomTarget;
import com.example.jishu_yanzheng.config.PetRecord;

import host.BaseActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PetDetailDeferredTask implements Runnable {
    public final int kind;
    /**
     * Both activities are stored in this field, so both must extend BaseActivity for this class to
     * compile.
     */
    public final BaseActivity host;
    public final String tag;
    public final Object primary;
    public final Object extra;
    /**
     * Passed to either handler exactly as given. This task never waits on the delay itself.
     */
    public final long delay;
    public final Object secondary;
    public final Object state;
    public final Object label;

    /**
     * Kind 1. Primary is the File, extra the PetRecord, secondary the text, state the
     * InteractionPreviewState and label a String.
     */
    public PetDetailDeferredTask(CustomPetDetailActivity activity, File file, String tag, PetRecord record, long delay,
            String text, InteractionPreviewState state, String label) {
        kind = 1;
        host = activity;
        primary = file;
        this.tag = tag;
        extra = record;
        this.delay = delay;
        secondary = text;
        this.state = state;
        this.label = label;
    }

    /**
     * Sets kind 0. Here primary holds the image byte budget, extra the cancel flag, secondary the check,
     * state the Glide target and label the Dialog.
     */
    public PetDetailDeferredTask(GalleryPetDetailActivity activity, GalleryPreviewWork.Budget budget, String tag,
            AtomicBoolean cancelFlag, DialogCheckSupplier check, long delay, CustomTarget target, Dialog dialog) {
        kind = 0;
        host = activity;
        primary = budget;
        this.tag = tag;
        extra = cancelFlag;
        secondary = check;
        this.delay = delay;
        state = target;
        label = dialog;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Case 0 has no braces, so its locals share the switch scope. That is why the default
            // branch names its activity activity2.
            case 0:
                GalleryPetDetailActivity activity = (GalleryPetDetailActivity) host;
                GalleryPreviewWork.Budget budget = (GalleryPreviewWork.Budget) primary;
                AtomicBoolean cancelFlag = (AtomicBoolean) extra;
                DialogCheckSupplier check = (DialogCheckSupplier) secondary;
                CustomTarget target = (CustomTarget) state;
                Dialog dialog = (Dialog) label;
                GalleryPetDetailActivity.loadBudgetedImage(activity, budget, tag, cancelFlag, check, delay, target, dialog);
                break;
            // Kind 1 and any other non-zero kind end up here. The local state shadows the field,
            // which is why the field is read as this.state.
            default:
                CustomPetDetailActivity activity2 = (CustomPetDetailActivity) host;
                File file = (File) primary;
                PetRecord record = (PetRecord) extra;
                String text = (String) secondary;
                InteractionPreviewState state = (InteractionPreviewState) this.state;
                String label = (String) this.label;
                CustomPetDetailActivity.runDeferredPreview(activity2, file, tag, record, delay, text, state, label);
                break;
        }
    }
}
