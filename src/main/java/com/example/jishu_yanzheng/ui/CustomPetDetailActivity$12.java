/*
 * Receives the gallery service's reply to a publication request and turns it into prepared
 * publication state on the activity. A success reply is moved to the UI thread, where the
 * activity's current pet data is snapshotted; preparation then runs on the background executor,
 * and its result returns to the UI thread to fill the activity's publication and cover fields.
 * Each private handler first checks that the activity is alive and that the request number and
 * identity captured at construction still equal the activity's current ones. A stale reply only
 * calls finishPreparation on the tracker task, when one was given.
 */
package com.example.jishu_yanzheng.ui;

import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.GalleryRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Holds the request number, identity, tracker task and selected path captured when the request was
 * made, so a late reply can be compared with the activity's current request.
 */
class CustomPetDetailActivity$12 implements GalleryRepository.Callback<JSONObject> {
    final CustomPetDetailActivity owner;
    /**
     * Compared with currentRequest in every handler; once the activity has started a newer
     * request, this reply is treated as stale.
     */
    final int request;
    final String identity;
    /**
     * May be null; every handler checks for null before releasing it on the stale path.
     */
    final PublicationSubmissionTracker.Task preparingTask;
    final String selectedPath;

    public CustomPetDetailActivity$12(
            CustomPetDetailActivity customPetDetailActivity,
            int request,
            String identity,
            PublicationSubmissionTracker.Task task,
            String selectedPath) {
        this.owner = customPetDetailActivity;
        this.request = request;
        this.identity = identity;
        this.preparingTask = task;
        this.selectedPath = selectedPath;
    }

    /**
     * Static entry points pass straight through to the private handlers with unchanged arguments,
     * so other classes can invoke them.
     */
    public static void forwardPreparedSuccess(CustomPetDetailActivity$12 callback, int requestId, String expectedIdentity,
            PetRecord petRecord, PublicationSubmissionTracker.Task task, PublicationManagementPreparation.Result result,
            String chosenPath, String petId) {
        callback.handlePreparedSuccess(requestId, expectedIdentity, petRecord, task, result, chosenPath, petId);
    }

    public static void onSubmissionResponse(CustomPetDetailActivity$12 callback, int requestId, String expectedIdentity,
            PublicationSubmissionTracker.Task task, JSONObject response, String chosenPath) {
        callback.handleSuccess(requestId, expectedIdentity, task, response, chosenPath);
    }

    public static void updateSubmissionForPet(CustomPetDetailActivity$12 callback, int requestId, String expectedIdentity,
            PetRecord petRecord, PublicationSubmissionTracker.Task task) {
        callback.handleSyncIncomplete(requestId, expectedIdentity, petRecord, task);
    }

    public static void updateSubmissionStatus(CustomPetDetailActivity$12 callback, int requestId, String expectedIdentity,
            PublicationSubmissionTracker.Task task, String reason) {
        callback.handleFailure(requestId, expectedIdentity, task, reason);
    }

    /**
     * For a current reply, the reason is mapped through PublicationFailureMessages once for a long
     * toast and once for the activity's publication error display.
     */
    private void handleFailure(
            int requestId, String expectedIdentity, PublicationSubmissionTracker.Task task, String reason) {
        if (!this.owner.isFinishing()
                && !this.owner.isDestroyed()
                && requestId == CustomPetDetailActivity.currentRequest(this.owner)
                && expectedIdentity.equals(CustomPetDetailActivity.currentIdentity(this.owner))) {
            Toast.makeText(
                            this.owner,
                            PublicationFailureMessages.read(reason),
                            Toast.LENGTH_LONG)
                    .show();
            CustomPetDetailActivity.showPublicationError(this.owner, PublicationFailureMessages.read(reason));
        } else if (task != null) {
            task.finishPreparation();
        }
    }

    /**
     * Besides the liveness and request checks, this handler requires UserSessionManager to still
     * match petRecord. If any check fails, the prepared result is dropped and only the task is
     * released.
     */
    private void handlePreparedSuccess(
            int requestId,
            String expectedIdentity,
            PetRecord petRecord,
            PublicationSubmissionTracker.Task task,
            PublicationManagementPreparation.Result result,
            String chosenPath,
            String petId) {
        if (this.owner.isFinishing()
                || this.owner.isDestroyed()
                || requestId != CustomPetDetailActivity.currentRequest(this.owner)
                || !expectedIdentity.equals(CustomPetDetailActivity.currentIdentity(this.owner))
                || !UserSessionManager.getInstance().matchesSession(petRecord)) {
            if (task != null) {
                task.finishPreparation();
            }
        } else {
            // Copies the prepared result into the activity's publication, preview and cover fields
            // one at a time.
            CustomPetDetailActivity.setPreviewState(this.owner, result.state);
            CustomPetDetailActivity.setPublicationRevision(this.owner, result.revision);
            CustomPetDetailActivity.setPublicationTitleKnown(this.owner, result.titleKnown);
            CustomPetDetailActivity.setPublicationTitle(this.owner, result.title);
            CustomPetDetailActivity.setPublicationBaseline(this.owner, result.baseline);
            CustomPetDetailActivity.setPublicationChanges(this.owner, result.changes);
            CustomPetDetailActivity.setCoverId(this.owner, result.coverId);
            CustomPetDetailActivity.setCoverPath(this.owner, result.coverPath);
            CustomPetDetailActivity.setCoverNotice(this.owner, result.coverNotice);
            CustomPetDetailActivity customPetDetailActivity = this.owner;
            // The flag is ORed with its existing value, so it is sticky: true | false stays true,
            // and it ends false only when both values are false.
            CustomPetDetailActivity.setRequiresCoverChoice(
                    customPetDetailActivity,
                    CustomPetDetailActivity.requiresCoverChoice(customPetDetailActivity) | result.requireCoverChoice);
            CustomPetDetailActivity.setPendingRetry(this.owner, result.pendingRetry);
            CustomPetDetailActivity.setPendingCover(this.owner, result.pendingCover);
            // Stores the path captured when the request was made, not whatever the activity has
            // selected now.
            CustomPetDetailActivity.setManagementSelectedPath(this.owner, chosenPath);
            CustomPetDetailActivity.ManagementFetch managementFetch =
                    CustomPetDetailActivity.managementFetch(this.owner);
            // Traces page_ready only when the management fetch in flight belongs to this same
            // request, timing from that fetch's start.
            if (managementFetch != null && managementFetch.request == requestId) {
                CustomPetDetailActivity.traceStage(
                        requestId, petId, "page_ready", managementFetch.started);
            }
        }
    }

    /**
     * Unlike handleFailure, this handler also requires the session to match petRecord before
     * showing the fixed "not fully synchronized, please retry" message.
     */
    private void handleSyncIncomplete(
            int requestId, String expectedIdentity, PetRecord petRecord, PublicationSubmissionTracker.Task task) {
        if (requestId == CustomPetDetailActivity.currentRequest(this.owner)
                && expectedIdentity.equals(CustomPetDetailActivity.currentIdentity(this.owner))
                && UserSessionManager.getInstance().matchesSession(petRecord)
                && !this.owner.isFinishing()
                && !this.owner.isDestroyed()) {
            CustomPetDetailActivity.showPublicationError(this.owner, "公开播放资料尚未同步完整，请重试");
        } else if (task != null) {
            task.finishPreparation();
        }
    }

    /**
     * The activity's state is read here on the UI thread before the hand-off. The selection and
     * covers go into new collections and the preview state is taken through copy(), so the worker
     * does not read the activity's own collections.
     */
    private void handleSuccess(
            int requestId,
            String expectedIdentity,
            PublicationSubmissionTracker.Task task,
            JSONObject response,
            String chosenPath) {
        if (!this.owner.isFinishing()
                && !this.owner.isDestroyed()
                && requestId == CustomPetDetailActivity.currentRequest(this.owner)
                && expectedIdentity.equals(CustomPetDetailActivity.currentIdentity(this.owner))) {
            PetRecord petRecord = CustomPetDetailActivity.currentPetRecord(this.owner);
            File file = CustomPetDetailActivity.petDirectory(this.owner);
            String petId = CustomPetDetailActivity.publicationPetId(this.owner);
            String target = CustomPetDetailActivity.publicationTarget(this.owner);
            InteractionPreviewState interactionPreviewStateCopy =
                    CustomPetDetailActivity.previewState(this.owner).copy();
            boolean listed = CustomPetDetailActivity.publicationListed(this.owner);
            HashSet selection =
                    new HashSet(CustomPetDetailActivity.publicationSelection(this.owner));
            ArrayList covers = new ArrayList();
            // A missing cover catalog gives an empty cover list rather than null.
            if (CustomPetDetailActivity.coverCatalog(this.owner) != null) {
                covers.addAll(CustomPetDetailActivity.coverCatalog(this.owner).covers);
            }
            // Preparation reads files, so it runs off the UI thread and reports back on it.
            CustomPetDetailActivity.backgroundExecutor()
                    .execute(
                            () -> {
                                    try {
                                        // Elapsed-realtime start, used to trace how long
                                        // management_prepare took.
                                        long startedAt = SystemClock.elapsedRealtime();
                                        PublicationManagementPreparation.Result result =
                                                PublicationManagementPreparation.prepare(
                                                        this.owner.getApplicationContext(),
                                                        petRecord,
                                                        file,
                                                        petId,
                                                        interactionPreviewStateCopy,
                                                        selection,
                                                        response,
                                                        target,
                                                        covers,
                                                        listed);
                                        CustomPetDetailActivity.traceStage(
                                                requestId, petId, "management_prepare", startedAt);
                                        // The result goes back to the UI thread with the original
                                        // request number and identity, so staleness can be checked
                                        // again at that later moment.
                                        this.owner.runOnUiThread(new PublicationTaskRunnable(this,
                                                requestId, expectedIdentity, petRecord, task, result, chosenPath, petId));
                                    } catch (Exception exception) {
                                        // Any exception from preparation is logged and reported
                                        // back on the UI thread, so nothing is thrown on the
                                        // executor.
                                        Log.w(
                                                "CustomPetDetailActivity",
                                                "Publication baseline could not be restored",
                                                exception);
                                        this.owner.runOnUiThread(new CustomPetTaskRunnable(this, requestId, expectedIdentity, petRecord, task, 0));
                                    }
                            });
        } else if (task != null) {
            task.finishPreparation();
        }
    }

    @Override // com.example.jishu_yanzheng.data.GalleryRepository.Callback
    public void onSuccess(JSONObject response) {
        // Posts the reply to the UI thread together with the request, identity, task and path
        // captured at construction.
        this.owner.runOnUiThread(new PublishTask(this, this.request, this.identity, this.preparingTask, response, this.selectedPath, 1));
    }

    @Override // com.example.jishu_yanzheng.data.GalleryRepository.Callback
    public void onFailure(String reason) {
        // Posts the failure reason to the UI thread with the same captured values.
        this.owner.runOnUiThread(new CustomPetTaskRunnable(this, this.request, this.identity, this.preparingTask, reason));
    }
}
