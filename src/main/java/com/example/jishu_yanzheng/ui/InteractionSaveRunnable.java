/*
 * Defers delivery of either an inline-playback save result or a share-card upload result until
 * run. Each constructor fixes its action and stores the values in Object-typed fields, keeping a
 * primitive flag by value. run then casts the fields back to the handler's parameter types.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.Serializable;

/** Delivers a save or share-upload result; each constructor fixes the task and the values it captures. */
public final class InteractionSaveRunnable implements Runnable {
    public final int action;
    public final Object owner;
    public final Object subject;
    public final Object source;
    /**
     * Typed Serializable so it can hold the String of action 0 and the ShareUploadResult array of
     * action 1; Java arrays are Serializable.
     */
    public final Serializable payload;
    public final Object detail;
    public final Object firstTarget;
    public final Object secondTarget;
    /**
     * A plain boolean copied at construction, so later changes to the caller's variable are not
     * seen.
     */
    public final boolean flag;
    public final Object finalTarget;

    /**
     * Action 1 constructor. payload holds the whole result array and detail a single result, and
     * both are passed to the upload handler.
     */
    public InteractionSaveRunnable(AlertDialog owner, File[] subject, File source,
            MainActivity.ShareUploadResult[] payload, MainActivity.ShareUploadResult detail, ImageView firstTarget,
            TextView secondTarget, boolean flag, MaterialButton finalTarget) {
        action = 1;
        this.owner = owner;
        this.subject = subject;
        this.source = source;
        this.payload = payload;
        this.detail = detail;
        this.firstTarget = firstTarget;
        this.secondTarget = secondTarget;
        this.flag = flag;
        this.finalTarget = finalTarget;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Action 0 passes the flag second, right after the preview state, and finalTarget
                // as an Exception exactly as the constructor received it.
                InlinePlaybackSaveTask.deliverSaveResult((InteractionPreviewState) owner, flag, (PetRecord) subject,
                        (Context) source, (String) payload, (String) detail, (String) firstTarget,
                        (InlinePlaybackSaveTask.Completion) secondTarget, (Exception) finalTarget);
                return;
            default:
                // Only action 1 reaches the default through a constructor. The File and result
                // arrays are passed by reference, so the handler and the creator share their
                // contents.
                MainActivity.onShareCardUploadDone((AlertDialog) owner, (File[]) subject, (File) source,
                        (MainActivity.ShareUploadResult[]) payload, (MainActivity.ShareUploadResult) detail,
                        (ImageView) firstTarget, (TextView) secondTarget, flag, (MaterialButton) finalTarget);
                return;
        }
    }

    /**
     * Action 0 constructor. Its arguments come in the handler's order.
     */
    public InteractionSaveRunnable(InteractionPreviewState owner, boolean flag, PetRecord subject, Context source,
            String payload, String detail, String firstTarget, InlinePlaybackSaveTask.Completion secondTarget,
            Exception finalTarget) {
        action = 0;
        this.owner = owner;
        this.flag = flag;
        this.subject = subject;
        this.source = source;
        this.payload = payload;
        this.detail = detail;
        this.firstTarget = firstTarget;
        this.secondTarget = secondTarget;
        this.finalTarget = finalTarget;
    }
}
