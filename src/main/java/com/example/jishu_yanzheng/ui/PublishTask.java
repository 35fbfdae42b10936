/*
 * Defers delivery of a publish or submission outcome. The single constructor takes Objects and a
 * kind. run casts owner, extra, error and result to the types its chosen target needs, and passes
 * index and text unchanged.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

import org.json.JSONObject;

// Delivers a publish outcome; the field types depend on kind.
public final class PublishTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int index;
    public final String text;
    public final Object extra;
    public final Object error;
    public final Object result;

    public PublishTask(Object owner, int index, String text, Object extra, Object error, Object result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
        this.text = text;
        this.extra = extra;
        this.error = error;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 expects CustomPetDetailActivity, PetRecord, Exception and
            // PetInteractionPreviewSheet.PublishResult, in that field order.
            case 0 -> { CustomPetDetailActivity owner = (CustomPetDetailActivity) this.owner; PetRecord extra = (PetRecord) this.extra; Exception error = (Exception) this.error; PetInteractionPreviewSheet.PublishResult result = (PetInteractionPreviewSheet.PublishResult) this.result; CustomPetDetailActivity.onPublishFinished(owner, index, text, extra, error, result); }
            // Every other kind expects CustomPetDetailActivity$12,
            // PublicationSubmissionTracker.Task, JSONObject and String; here error holds a
            // JSONObject, not an exception.
            default -> { CustomPetDetailActivity$12 owner = (CustomPetDetailActivity$12) this.owner; PublicationSubmissionTracker.Task extra = (PublicationSubmissionTracker.Task) this.extra; JSONObject error = (JSONObject) this.error; String result = (String) this.result; CustomPetDetailActivity$12.onSubmissionResponse(owner, index, text, extra, error, result); }
        }
    }
}
