/*
 * Packs the arguments of one of four deferred callbacks into a Runnable so they can be run later.
 * Each constructor sets a fixed action code and stores its arguments in Object-typed fields, and
 * run casts them back to the parameter types of the matching handler. A field name does not hold
 * the same kind of value across actions: detail holds a resource reference in action 0, a String
 * in 1, a dialog in 2 and a JSON object in 3.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.AccountReadyResources;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

/** Runs one of several detail actions; each constructor fixes the action and the values it captures. */
public final class DetailActionRunnable implements Runnable {
    /**
     * Set by the constructor that was used, never by callers, so each case in run sees exactly the
     * types its constructor stored. Adding a constructor means choosing an unused code and writing
     * a matching case.
     */
    public final int action;
    public final Object owner;
    public final Object subject;
    public final File file;
    public final String text;
    /**
     * Typed Serializable so it can hold the String of actions 0, 1 and 3 and the Exception of
     * action 2.
     */
    public final Serializable payload;
    public final Object source;
    public final Object detail;
    public final Object firstTarget;
    public final Object secondTarget;
    public final Object finalTarget;

    /**
     * Action 0 constructor. Its parameters come in the same order the saved-resource handler takes
     * them, starting with the dialog.
     */
    public DetailActionRunnable(AlertDialog firstTarget, PetRecord subject, CustomPetDetailActivity owner,
            InlinePlaybackEditor.ResourceRef detail, MaterialButton secondTarget, MaterialButton finalTarget,
            File file, File source, String text, String payload) {
        action = 0;
        this.owner = owner;
        this.subject = subject;
        this.file = file;
        this.text = text;
        this.payload = payload;
        this.source = source;
        this.detail = detail;
        this.firstTarget = firstTarget;
        this.secondTarget = secondTarget;
        this.finalTarget = finalTarget;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Each cast matches the type the action-0 constructor stored; here source is a
                // second File and payload a String.
                CustomPetDetailActivity.onInteractionResourceSaved((AlertDialog) firstTarget, (PetRecord) subject,
                        (CustomPetDetailActivity) owner, (InlinePlaybackEditor.ResourceRef) detail,
                        (MaterialButton) secondTarget, (MaterialButton) finalTarget, file, (File) source, text,
                        (String) payload);
                return;
            case 1:
                // For action 1, text, payload, detail and the three targets all carry Strings, and
                // they are passed on in that order.
                LocalInteractionPlayback.startPreparedPlayback((LocalInteractionPlayback) owner,
                        (PreparedIdleSlot.Ticket) source, (PetRecord) subject, file, text, (String) payload,
                        (String) detail, (String) firstTarget, (String) secondTarget, (String) finalTarget);
                return;
            case 2:
                // Action 2 reuses payload for the Exception and detail for a second AlertDialog,
                // alongside the first one in firstTarget.
                CustomPetDetailActivity.onInteractionSaveFailed((CustomPetDetailActivity) owner, (PetRecord) subject,
                        file, text, (Exception) payload, (AlertDialog) firstTarget, (AlertDialog) detail,
                        (File) source, (MaterialButton) secondTarget, (MaterialButton) finalTarget);
                return;
            // Only action 3 reaches here through a constructor. finalTarget is an Exception array
            // passed by reference, so anything the handler stores in it is visible to whoever
            // built this runnable.
            default:
                CustomPetDetailActivity.writeAccountResources((CustomPetDetailActivity) owner, text, file,
                        (AccountReadyResources.Scope) subject, (File) source, (JSONObject) detail,
                        (File) firstTarget, (JSONObject) secondTarget, (String) payload, (Exception[]) finalTarget);
                return;
        }
    }

    /**
     * Action 2 constructor. payload receives the Exception.
     */
    public DetailActionRunnable(CustomPetDetailActivity owner, PetRecord subject, File file, String text,
            Exception payload, AlertDialog firstTarget, AlertDialog detail, File source, MaterialButton secondTarget,
            MaterialButton finalTarget) {
        action = 2;
        this.owner = owner;
        this.subject = subject;
        this.file = file;
        this.text = text;
        this.payload = payload;
        this.firstTarget = firstTarget;
        this.detail = detail;
        this.source = source;
        this.secondTarget = secondTarget;
        this.finalTarget = finalTarget;
    }

    /**
     * Action 3 constructor. The two JSON objects go into detail and secondTarget, and the two
     * extra files into source and firstTarget.
     */
    public DetailActionRunnable(CustomPetDetailActivity owner, String text, File file,
            AccountReadyResources.Scope subject, File source, JSONObject detail, File firstTarget,
            JSONObject secondTarget, String payload, Exception[] finalTarget) {
        action = 3;
        this.owner = owner;
        this.text = text;
        this.file = file;
        this.subject = subject;
        this.source = source;
        this.detail = detail;
        this.firstTarget = firstTarget;
        this.secondTarget = secondTarget;
        this.payload = payload;
        this.finalTarget = finalTarget;
    }

    /**
     * Action 1 constructor, which takes the playback object as owner instead of an activity;
     * source holds its idle-slot ticket.
     */
    public DetailActionRunnable(LocalInteractionPlayback owner, PreparedIdleSlot.Ticket source, PetRecord subject,
            File file, String text, String payload, String detail, String firstTarget, String secondTarget,
            String finalTarget) {
        action = 1;
        this.owner = owner;
        this.source = source;
        this.subject = subject;
        this.file = file;
        this.text = text;
        this.payload = payload;
        this.detail = detail;
        this.firstTarget = firstTarget;
        this.secondTarget = secondTarget;
        this.finalTarget = finalTarget;
    }
}
