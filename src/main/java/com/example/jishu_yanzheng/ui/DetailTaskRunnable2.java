/*
 * Runnable that packs the arguments of one of four detail-screen outcomes and, when run, hands
 * them to a static handler after casting each back to its type: a publish failure, a retained
 * failure forwarded through CustomPetDetailActivity$13, a generated file to apply, or a finished
 * cover session. Each constructor fixes kind. The untyped fields owner, data, target and detail
 * hold different types per kind, so run must cast them exactly as the matching constructor stored
 * them.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.ExpressionRecovery;

import java.io.File;

@SuppressWarnings("ALL")
public final class DetailTaskRunnable2 implements Runnable {
    public final int kind;
    /**
     * Holds a CustomPetDetailActivity for kinds 0, 2 and 3, and a CustomPetDetailActivity$13 for
     * kind 1.
     */
    public final Object owner;
    public final int code;
    public final Object data;
    public final Object target;
    /**
     * For kind 3 this holds the autoTriggered flag rather than a retry flag.
     */
    public final boolean retry;
    public final Object detail;

    /**
     * Kind 1: data and detail are both Strings. data is forwarded as the fourth argument and
     * detail as the last.
     */
    public DetailTaskRunnable2(CustomPetDetailActivity$13 owner, PetRecord target, int code, String data, boolean retry, String detail) {
        this.kind = 1;
        this.owner = owner;
        this.target = target;
        this.code = code;
        this.data = data;
        this.retry = retry;
        this.detail = detail;
    }

    /**
     * Kind 0: target holds the publication task and detail holds the exception.
     */
    public DetailTaskRunnable2(CustomPetDetailActivity owner, int code, String data, PublicationSubmissionTracker.Task task, boolean retry, Exception exception) {
        this.kind = 0;
        this.owner = owner;
        this.code = code;
        this.data = data;
        this.target = task;
        this.retry = retry;
        this.detail = exception;
    }

    /**
     * Kind 2: detail holds the file and data holds the trailing String, which run passes last.
     */
    public DetailTaskRunnable2(CustomPetDetailActivity owner, int code, PetRecord petRecord, File file, boolean retry, String data) {
        this.kind = 2;
        this.owner = owner;
        this.code = code;
        this.target = petRecord;
        this.detail = file;
        this.retry = retry;
        this.data = data;
    }

    /**
     * Kind 3: the session goes in data, the file in target and the report in detail.
     */
    public DetailTaskRunnable2(CustomPetDetailActivity owner, CoverGenerationClient.Session session, File file, int code, ExpressionRecovery.Report report, boolean autoTriggered) {
        this.kind = 3;
        this.owner = owner;
        this.data = session;
        this.target = file;
        this.code = code;
        this.detail = report;
        this.retry = autoTriggered;
    }

    @Override
    public final void run() {
        // The casts succeed only because each constructor sets kind together with matching field
        // types. Kind 3 is handled by the default branch.
        switch (kind) {
            case 0:
                CustomPetDetailActivity.handlePublishFailure(
                        (CustomPetDetailActivity) owner,
                        code,
                        (String) data,
                        (PublicationSubmissionTracker.Task) target,
                        retry,
                        (Exception) detail
                );
                break;
            case 1:
                CustomPetDetailActivity$13.forwardRetainedFailure(
                        (CustomPetDetailActivity$13) owner,
                        (PetRecord) target,
                        code,
                        (String) data,
                        retry,
                        (String) detail
                );
                break;
            case 2:
                CustomPetDetailActivity.applyGeneratedFile(
                        (CustomPetDetailActivity) owner,
                        code,
                        (PetRecord) target,
                        (File) detail,
                        retry,
                        (String) data
                );
                break;
            default:
                CustomPetDetailActivity.onCoverSessionFinished(
                        (CustomPetDetailActivity) owner,
                        (CoverGenerationClient.Session) data,
                        (File) target,
                        code,
                        (ExpressionRecovery.Report) detail,
                        retry
                );
                break;
        }
    }
}
