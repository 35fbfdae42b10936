/*
 * Defers either a prepared publication success or the display of extracted frames. index and
 * record are typed fields that both actions use the same way. The other fields are Objects that
 * run casts back according to the action the constructor fixed.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.ImageView;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;
import java.util.List;

/** Runs a publication or frame task; each constructor fixes the task and the values it captures. */
public final class PublicationTaskRunnable implements Runnable {
    public final int action;
    public final Object owner;
    /**
     * A primitive int copied at construction.
     */
    public final int index;
    public final Object subject;
    public final PetRecord record;
    public final Object source;
    public final Object detail;
    public final Object firstTarget;
    public final Object secondTarget;

    /**
     * Action 0 constructor. subject and the two targets carry Strings, and source and detail carry
     * the submission task and the preparation result.
     */
    public PublicationTaskRunnable(CustomPetDetailActivity$12 owner, int index, String subject, PetRecord record,
            PublicationSubmissionTracker.Task source, PublicationManagementPreparation.Result detail,
            String firstTarget, String secondTarget) {
        action = 0;
        this.owner = owner;
        this.index = index;
        this.subject = subject;
        this.record = record;
        this.source = source;
        this.detail = detail;
        this.firstTarget = firstTarget;
        this.secondTarget = secondTarget;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // owner must be the object the action-0 constructor received, because the cast
                // here requires that exact type.
                CustomPetDetailActivity$12.forwardPreparedSuccess((CustomPetDetailActivity$12) owner, index,
                        (String) subject, record, (PublicationSubmissionTracker.Task) source,
                        (PublicationManagementPreparation.Result) detail, (String) firstTarget, (String) secondTarget);
                return;
            default:
                // For action 1, subject is a File, secondTarget a List, source a File and detail a
                // File array.
                CustomPetDetailActivity.showExtractedFrames((CustomPetDetailActivity) owner, index, record,
                        (File) subject, (ImageView) firstTarget, (List) secondTarget, (File) source, (File[]) detail);
                return;
        }
    }

    /**
     * Action 1 constructor. Its parameters come in the handler's order.
     */
    public PublicationTaskRunnable(CustomPetDetailActivity owner, int index, PetRecord record, File subject,
            ImageView firstTarget, List secondTarget, File source, File[] detail) {
        action = 1;
        this.owner = owner;
        this.index = index;
        this.record = record;
        this.subject = subject;
        this.firstTarget = firstTarget;
        this.secondTarget = secondTarget;
        this.source = source;
        this.detail = detail;
    }
}
