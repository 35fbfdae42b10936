/*
 * Handles the server reply to a pet publication request, with a tracker task, an event recorder
 * and a pending package that must all be settled whatever the outcome. On success it acknowledges
 * the receipt in the pending package, clears the saved topic draft, finishes the task and records
 * a success event on the calling thread. It then switches to the UI thread, where it changes
 * activity state only if the request number, identity and account still match the current
 * publication. Every failure path goes through finishFailure, which settles the task and event
 * first and then posts the result to the UI thread. Revision, request and topic conflicts are
 * first stored with pending.reject.
 */
package com.example.jishu_yanzheng.ui;

import android.util.Log;
import android.widget.Toast;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryRepository;

import java.util.function.BiConsumer;

import org.json.JSONObject;

class CustomPetDetailActivity$15
implements GalleryRepository.Callback<JSONObject> {
    /**
     * request, identity and account are captured when the request starts and are compared with the
     * activity's current values before any result reaches the UI.
     */
    final CustomPetDetailActivity host;
    final PetInteractionPreviewSheet.PublishResult result;
    final CoverGenerationClient.Session session;
    final String identity;
    final InteractionPreviewState value;
    final String petId;
    /**
     * Base revision: when the response has no publication_revision, revision + 1 is stored
     * instead.
     */
    final long revision;
    /**
     * When true, value is not applied on success and a different toast is shown.
     */
    final boolean retry;
    final PublicationSubmissionTracker.Task task;
    final BiConsumer recordPublication;
    final InteractionPublicationPackage.Pending pending;
    final PetRecord account;
    final int request;
    /**
     * Finishes the task and records the failure event before posting to the UI thread, so both
     * happen even if the activity is gone by then. The arguments passed to FinishFailureRunnable
     * match the parameters of deliverPublishResult.
     */
    private void finishFailure(String message, boolean revisionConflict) {
        this.task.finish();
        this.recordPublication.accept("public_publish_failed", this.pending.requestId);
        this.host.runOnUiThread(new FinishFailureRunnable(this, this.request, this.identity, this.account, revisionConflict, this.result, message));
    }

    /**
     * Runs on the UI thread. A stale or foreign result is dropped silently, so result.finished is
     * never called for it.
     */
    public static void deliverPublishResult(CustomPetDetailActivity$15 callback, int request, String identity, PetRecord account, boolean revisionConflict, PetInteractionPreviewSheet.PublishResult result, String message) {
            // Only report to the request, identity and account that started this publication
            if (callback.host.isFinishing() || callback.host.isDestroyed() || request != CustomPetDetailActivity.currentPublishRequest(callback.host) || !identity.equals(CustomPetDetailActivity.currentPublishIdentity(callback.host)) || !UserSessionManager.getInstance().matchesSession(account)) {
                return;
            }
            if (revisionConflict) {
                // Clears the stored publication revision to -1L so the old revision is not reused
                // after a conflict.
                CustomPetDetailActivity.setPublicationRevision(callback.host, -1L);
            }
            result.finished(message);
    }

    public CustomPetDetailActivity$15(CustomPetDetailActivity customPetDetailActivity, InteractionPublicationPackage.Pending pending, CoverGenerationClient.Session session, String petId, PublicationSubmissionTracker.Task task, BiConsumer biConsumer, PetRecord petRecord, int request, String identity, long revision, PetInteractionPreviewSheet.PublishResult publishResult, boolean retry, InteractionPreviewState state) {
        this.host = customPetDetailActivity;
        this.pending = pending;
        this.session = session;
        this.petId = petId;
        this.task = task;
        this.recordPublication = biConsumer;
        this.account = petRecord;
        this.request = request;
        this.identity = identity;
        this.revision = revision;
        this.result = publishResult;
        this.retry = retry;
        this.value = state;
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // If the receipt cannot be stored, the success path is not taken: the user gets a
            // failure message, and revisionConflict false keeps the stored revision.
            this.pending.acknowledge(this.session, response);
        }
        catch (Exception exception) {
            Log.w("CustomPetDetailActivity", "publication receipt not confirmed", exception);
            this.finishFailure("\u53d1\u5e03\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u539f\u8bf7\u6c42\u5df2\u4fdd\u7559\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u786e\u8ba4\u7ed3\u679c", false);
            return;
        }
        try {
            // Draft cleanup is best effort. A failure here is only logged and does not stop the
            // success path.
            new PublicationTopicDraftStore(this.host).acknowledge(this.session, this.petId, this.pending.expectedRevision, this.pending.topicIntent);
        }
        catch (Exception exception) {
            Log.w("CustomPetDetailActivity", "Confirmed topic selection cleanup deferred", exception);
        }
        // The task and event are settled before the UI post, as in finishFailure.
        this.task.finish();
        this.recordPublication.accept("public_publish_succeeded", this.pending.requestId);
        this.host.runOnUiThread(() -> {
            // The discover refresh depends only on the session, so it still runs when the activity
            // is finishing or the request is stale.
            if (UserSessionManager.getInstance().matchesSession(this.account)) {
                MainActivity.requestDiscoverRefresh();
            }
            if (this.host.isFinishing() || this.host.isDestroyed() || this.request != CustomPetDetailActivity.currentPublishRequest(this.host) || !this.identity.equals(CustomPetDetailActivity.currentPublishIdentity(this.host)) || !UserSessionManager.getInstance().matchesSession(this.account)) {
                return;
            }
            // Example: revision 4 and a response without publication_revision stores 5.
            CustomPetDetailActivity.setPublicationRevision(this.host, response.optLong("publication_revision", this.revision + 1L));
            // The server committed a different revision than this request expected
            if (response.optLong("committed_revision", CustomPetDetailActivity.currentRevision(this.host)) != CustomPetDetailActivity.currentRevision(this.host)) {
                // In this branch the preview is not applied and the pending publication is not
                // cleared.
                this.result.finished("\u6b64\u524d\u8bf7\u6c42\u5df2\u5904\u7406\uff0c\u4f46\u53d1\u5e03\u5185\u5bb9\u5df2\u6709\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u7ba1\u7406\u53d1\u5e03");
                MainActivity.requestDiscoverRefresh();
                return;
            }
            // On a retry, this.value is not applied. Only the earlier submission's outcome is
            // reflected.
            if (!this.retry) {
                CustomPetDetailActivity.applyPublishedPreview(this.host, this.value);
            }
            // The pending publication is cleared only after the staleness and revision checks
            // pass.
            CustomPetDetailActivity.setPendingPublication(this.host, null);
            CustomPetDetailActivity.updatePublicationStatus(this.host, response.optString("status", "unknown"), false);
            CustomPetDetailActivity.refreshPublicationUi(this.host);
            MainActivity.requestDiscoverRefresh();
            // A null message marks success. Every failure path passes text.
            this.result.finished(null);
            // retry picks one message. Otherwise the message depends on whether status is
            // "public", and a missing status reads as "unknown".
            Toast.makeText(this.host, this.retry ? "\u5df2\u6062\u590d\u4e0a\u6b21\u53d1\u5e03\uff1b\u672c\u6b21\u6807\u9898\u3001\u5c01\u9762\u548c\u62db\u724c\u4fee\u6539\u672a\u63d0\u4ea4\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u7f16\u8f91" : ("public".equals(response.optString("status", "unknown")) ? "\u5df2\u53d1\u5e03\u5168\u90e8\u5f62\u8c61" : "\u5df2\u63d0\u4ea4\u5168\u90e8\u5f62\u8c61\uff0c\u7b49\u5f85\u5ba1\u6838"), Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onFailure(String message) {
        // Plain transport failures never reset the stored revision.
        this.finishFailure(PublicationFailureMessages.submission(message), false);
    }

    @Override
    public void onFailure(GalleryRepository.ApiFailure failure) {
        Log.w("CustomPetDetailActivity", "Publication rejected: HTTP " + failure.httpStatus + " " + failure.code);
        // Only revision, request and topic conflicts are stored with pending.reject. Every other
        // API failure takes the plain string path.
        if (!failure.revisionConflict() && !failure.requestConflict() && !failure.topicSelectionRejected()) {
            this.onFailure(failure.getMessage());
            return;
        }
        try {
            this.pending.reject(this.session, failure);
        }
        catch (Exception exception) {
            // Even when the rejection cannot be stored, revisionConflict is true, so the stored
            // revision is still reset.
            this.finishFailure("\u62d2\u7edd\u7ed3\u679c\u4fdd\u5b58\u5931\u8d25\uff0c\u539f\u8bf7\u6c42\u4fdd\u7559\uff0c\u8bf7\u52ff\u53e6\u53d1", true);
            return;
        }
        // The message is chosen in this order: topic rejection first, then request conflict,
        // otherwise revision conflict.
        this.finishFailure(failure.topicSelectionRejected() ? "\u4e3b\u9898\u5df2\u53d8\u5316\u6216\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u540e\u53d1\u5e03" : (failure.requestConflict() ? "\u8bf7\u6c42\u8eab\u4efd\u51b2\u7a81\uff0c\u5df2\u4fdd\u7559\u8bc1\u636e\uff0c\u8bf7\u505c\u5f85\u6392\u67e5" : "\u53d1\u5e03\u7248\u672c\u5df2\u53d8\u5316\uff0c\u65e7\u8bf7\u6c42\u5df2\u62d2\u7edd\uff0c\u8bf7\u8fd4\u56de\u540e\u91cd\u65b0\u6253\u5f00\u786e\u8ba4"), true);
    }
}
