/*
 * Defers a task result to one of six static handlers, each of which receives the captured int
 * code. The constructors store an owner, a label, a payload and a task in Object slots, and run()
 * casts them back according to mode. Mode 2 reuses the label slot for a
 * CoverGenerationClient.Session, so a slot's type depends on the mode. Stored values must match
 * the casts of their mode or run() throws ClassCastException.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.ExpressionRecovery;

import java.io.File;

/** Runs one of several task callbacks; the mode picks the target and the meaning of the stored values. */
public final class CustomPetTaskRunnable implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object label;
    public final Object payload;
    public final Object task;
    /**
     * Passed to every handler unchanged, and is the only slot with a fixed type.
     */
    public final int code;

    /**
     * Fixes mode 1, where payload holds a String; mode 0 uses the same owner type but expects a
     * PetRecord in payload and is reachable only through the general constructor.
     */
    public CustomPetTaskRunnable(CustomPetDetailActivity$12 owner, int code, String label,
            PublicationSubmissionTracker.Task task, String payload) {
        mode = 1;
        this.owner = owner;
        this.code = code;
        this.label = label;
        this.task = task;
        this.payload = payload;
    }

    /**
     * Fixes mode 5, which the default branch handles. Here task holds a String and payload holds
     * the PetRecord.
     */
    public CustomPetTaskRunnable(MainActivity owner, String label, PetRecord payload, String task, int code) {
        mode = 5;
        this.owner = owner;
        this.label = label;
        this.payload = payload;
        this.task = task;
        this.code = code;
    }

    /**
     * Only way to reach modes 0 and 2, because no typed constructor fixes them.
     */
    public CustomPetTaskRunnable(Object owner, int code, Object label, Object payload, Object task, int mode) {
    this.mode = mode;
        this.owner = owner;
        this.code = code;
        this.label = label;
        this.payload = payload;
        this.task = task;
    }

    /**
     * Fixes mode 3, which keeps the Dialog in the task slot.
     */
    public CustomPetTaskRunnable(CustomPetDetailActivity owner, int code, Dialog task, String label, PetRecord payload) {
        mode = 3;
        this.owner = owner;
        this.code = code;
        this.task = task;
        this.label = label;
        this.payload = payload;
    }

    /**
     * Fixes mode 4, where task holds the readiness result.
     */
    public CustomPetTaskRunnable(CustomPetDetailActivity owner, int code, String label, PetRecord payload, PublicationGenerationReadiness.Result task) {
        mode = 4;
        this.owner = owner;
        this.task = task;
        this.payload = payload;
        this.label = label;
        this.code = code;
    }

    @Override
    public final void run() {
    switch (mode) {
        case 0:
            CustomPetDetailActivity$12.updateSubmissionForPet((CustomPetDetailActivity$12) owner, code, (String) label, (PetRecord) payload, (PublicationSubmissionTracker.Task) task);
            break;
        case 1:
            CustomPetDetailActivity$12.updateSubmissionStatus((CustomPetDetailActivity$12) owner, code, (String) label, (PublicationSubmissionTracker.Task) task, (String) payload);
            break;
        case 2:
            CustomPetDetailActivity.onExpressionRecoveryReport((CustomPetDetailActivity) owner, code, (CoverGenerationClient.Session) label, (File) payload, (ExpressionRecovery.Report) task);
            break;
        case 3:
            CustomPetDetailActivity.onDialogTaskResult((CustomPetDetailActivity) owner, code, (Dialog) task, (String) label, (PetRecord) payload);
            break;
        case 4:
            CustomPetDetailActivity.onGenerationReadinessResult((CustomPetDetailActivity) owner, code, (String) label, (PetRecord) payload, (PublicationGenerationReadiness.Result) task);
            break;
        // Runs for mode 5 and for any value outside 0 to 4, so an unexpected mode is cast as
        // MainActivity arguments.
        default:
            MainActivity.onPetTaskResult((MainActivity) owner, (String) label, (PetRecord) payload, (String) task, code);
            break;
    }
    }
}
