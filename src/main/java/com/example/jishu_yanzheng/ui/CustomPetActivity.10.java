package com.example.jishu_yanzheng.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AiCoverStore;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.utils.OperationTracker;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import java.io.File;
import java.io.IOException;
import java.util.List;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

public class CustomPetActivity extends e.k_2 {

    /**
     * These statics are shared by all instances and outlive a single activity. volatile lets
     * worker threads see writes made on the main thread.
     */
    private static volatile boolean sharedGenerationFailed;
    private static volatile boolean sharedGenerationRunning;
    private static volatile String sharedQuickActionSubStage;
    private static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");
    /**
     * An empty string means no job. onPendingCancelResult resets it to "" after a cancel is
     * acknowledged.
     */
    private static volatile String sharedGenerationJobId = "";
    private static final OkHttpClient HTTP_CLIENT;
    private MaterialButton btnAddToConsole;
    private MaterialButton btnShareGeneratedPet;
    private boolean isGenerating = false;
    /**
     * Written by the main-thread callback after a cancel request answers, whatever the outcome.
     */
    private volatile boolean pendingCancelInFlight;
    private ProgressBar progressActionGenerateStep;
    private ProgressBar progressImageProcessStep;
    private ProgressBar progressUploadStep;
    private String quickActionSubStage;
    private TextView tvActionGenerateStep;
    private TextView tvImageProcessStep;
    private TextView tvStageDetail2;
    private TextView tvUploadStep;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int offlineReaskCount = 0;
    private volatile boolean generationOffline = false;
    /**
     * Null or empty both mean there is no job to resume or retry.
     */
    private volatile String currentGenerationJobId;
    private volatile String currentGenerationAttemptId;
    private String generationPhase;

    /**
     * A null styleId or previewId is stored as "", so readers never need to null-check them.
     * bitmap is not final so it can be recycled or replaced.
     */
    public static final class ShapeCandidate {
        final int index;
        final String styleId;
        final String previewId;
        Bitmap bitmap;

        public ShapeCandidate(int index, String styleId, String previewId, Bitmap bitmap) {
            this.index = index;
            this.styleId = styleId == null ? "" : styleId;
            this.previewId = previewId == null ? "" : previewId;
            this.bitmap = bitmap;
        }

        /**
         * Null lists, null entries and null or already recycled bitmaps are skipped, so calling
         * this twice is harmless. The bitmaps must not be drawn afterwards.
         */
        public static void recycleAll(List<ShapeCandidate> list) {
            if (list != null) {
                for (ShapeCandidate candidate : list) {
                    if (candidate != null) {
                        Bitmap bitmap = candidate.bitmap;
                        if (bitmap != null && !bitmap.isRecycled()) {
                            candidate.bitmap.recycle();
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocks on the network, and each path posts a main-thread callback. A 2xx reply only counts
     * when the body's code is 200. A missing code reads as -1, which is a failure.
     */
    private void redeemCodeInBackground(String code) {
        String userId = UserSessionManager.getInstance().getUserId(this);
        try {
            JSONObject payload = new JSONObject();
            payload.put("user_id", userId);
            payload.put("code", code);
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, payload.toString());
            Request request = new Request.Builder().url("https://api.companion.example/v1/redeem")
                    .addHeader("X-AMI-USER-ID", userId).post(body).build();
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                String responseText = response.body() == null ? "" : response.body().string();
                if (response.isSuccessful() && !responseText.isEmpty()) {
                    JSONObject result = new JSONObject(responseText);
                    if (result.optInt("code", -1) != 200) {
                        String message = redeemFailureMessage(result.optString("message", ""));
                        mainHandler.post(new CustomPetMessageRunnable(this, message, 0));
                    } else {
                        JSONObject data = result.optJSONObject("data");
                        // A missing data object yields 0 credits and limited generation.
                        int credits = data == null ? 0 : data.optInt("creative_credits", 0);
                        boolean unlimited = data != null && data.optBoolean("unlimited_generation", false);
                        mainHandler.post(() -> onRedeemSucceeded(unlimited, credits));
                    }
                } else {
                    mainHandler.post(new CustomPetRunnable(this, 0));
                }
            }
        } catch (Exception e) {
            Log.w("CustomPetActivity", "redeem code failed", e);
            mainHandler.post(new CustomPetRunnable(this, 2));
        }
    }

    /**
     * Runs on the main thread. onConfirmed runs only when confirmed. Otherwise both buttons are
     * re-enabled so the user can try again, and nothing generated is discarded here.
     */
    private void onGenerationConfirmationResult(boolean confirmed, Runnable onConfirmed, String message) {
        if (confirmed) {
            onConfirmed.run();
            return;
        }
        if (btnAddToConsole != null) {
            btnAddToConsole.setEnabled(true);
        }
        if (btnShareGeneratedPet != null) {
            btnShareGeneratedPet.setEnabled(true);
        }
        Toast.makeText(this,
                "network_error".equals(message)
                ? "\u7f51\u7edc\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u7ed3\u679c\u5df2\u4fdd\u7559\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                : "\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u7ed3\u679c\u5df2\u4fdd\u7559\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Blocks on the network, and the main-thread callback is posted on every path. It is confirmed
     * only when the body's code is 200. The message is "confirm_failed" if the body has none,
     * "http_<status>" (e.g. http_503) for a non-2xx or empty reply, "network_error" for an
     * IOException, and "confirm_exception" for anything else, such as unparsable JSON.
     */
    private void sendGenerationConfirmation(String jobId, String decision, Runnable onConfirmed) {
        boolean confirmed = false;
        String message;
        try {
            String userId = UserSessionManager.getInstance().getUserId(this);
            JSONObject payload = new JSONObject();
            payload.put("job_id", jobId);
            payload.put("decision", decision);
            payload.put("user_id", userId);
            Request request = new Request.Builder().url("https://api.companion.example/v1/pet/generate/confirm")
                    .addHeader("X-AMI-USER-ID", userId)
                    .post(RequestBody.create(JSON_MEDIA_TYPE, payload.toString())).build();
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                String responseText = response.body() == null ? "" : response.body().string();
                if (response.isSuccessful() && !responseText.isEmpty()) {
                    JSONObject result = new JSONObject(responseText);
                    if (result.optInt("code", -1) == 200) {
                        confirmed = true;
                    }
                    message = result.optString("message", "confirm_failed");
                } else {
                    message = "http_" + response.code();
                }
            }
        } catch (Exception e) {
            // "network_error" is the exact value onGenerationConfirmationResult checks to pick its
            // first toast text.
            message = e instanceof IOException ? "network_error" : "confirm_exception";
            Log.w("CustomPetActivity", "generation confirmation failed. decision=" + decision, e);
        }
        final boolean confirmedResult = confirmed;
        final String resultMessage = message;
        mainHandler.post(() -> onGenerationConfirmationResult(confirmedResult, onConfirmed, resultMessage));
    }

    private void showUploadRetryProgress() {
        setProgress(25, "\u7f51\u7edc\u6ce2\u52a8\uff0c\u6b63\u5728\u81ea\u52a8\u91cd\u8bd5\u4e0a\u4f20");
    }

    private void clearGenerationOffline() {
        generationOffline = false;
    }

    private void onFrontImageGenerated(Bitmap bitmap, long startTimeMillis, int progress) {
        // The stage floor keeps the bar from moving backwards. A reported 20 shows as 35, while 50
        // stays 50.
        onStageImageGenerated(bitmap, "front_done", startTimeMillis, Math.max(progress, 35));
    }

    private void onTopdownImageGenerated(Bitmap bitmap, long startTimeMillis, int progress) {
        onStageImageGenerated(bitmap, "topdown_done", startTimeMillis, Math.max(progress, 55));
    }

    /**
     * Skipped after a cancel. The sub-stage is stored both per instance and in the static copy, so
     * a later instance can show the same label.
     */
    private void onShapeGeneratedStartAction(String quickActionSubStage) {
        if (isGenerationCancelled()) {
            return;
        }
        if (tvStageDetail2 != null) {
            tvStageDetail2.setText("\u5f62\u8c61\u5df2\u751f\u6210\uff0c\u6b63\u5728\u7ee7\u7eed\u751f\u6210\u52a8\u4f5c");
        }
        enterQuickStep(6);
        this.quickActionSubStage = quickActionSubStage;
        sharedQuickActionSubStage = quickActionSubStage;
        refreshQuickActiveLabel();
    }

    private void onIdleActionGenerated(int progress) {
        // Ignored once generation has stopped or been cancelled, so late worker events cannot
        // repaint a finished screen.
        if (!isGenerationCancelled() && isGenerating) {
            // Floor of 76. A late event reporting 70 still shows 76.
            setProgress(Math.max(progress, 76),
                    "\u5f85\u673a\u52a8\u4f5c\u5df2\u751f\u6210\uff0c\u6b63\u5728\u751f\u6210\u4e92\u52a8\u52a8\u4f5c");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "\u5f85\u673a\u52a8\u4f5c\u5df2\u751f\u6210",
                    "loading");
        }
    }

    private void onGreenScreenGenerating(int progress) {
        if (!isGenerationCancelled() && isGenerating) {
            setProgress(Math.max(progress, 30), "\u6b63\u5728\u4e3a\u5f62\u8c61\u751f\u6210\u7eff\u5e55\u7248\u672c");
            setStepState(tvImageProcessStep, progressImageProcessStep,
                    "\u6b63\u5728\u751f\u6210\u62a0\u56fe\u7248\u672c", "loading");
        }
    }

    private void onBackgroundRemoving(int progress) {
        if (!isGenerationCancelled() && isGenerating) {
            setProgress(Math.max(progress, 62), "\u6b63\u5728\u53bb\u9664\u80cc\u666f");
            setStepState(tvImageProcessStep, progressImageProcessStep, "\u6b63\u5728\u53bb\u9664\u80cc\u666f",
                    "loading");
        }
    }

    /**
     * Progress is pinned at 35 whatever the flag, and the status text comes from the caller.
     */
    private void onStagedGenerationOfflineChanged(boolean generationOffline, String statusText) {
        this.generationOffline = generationOffline;
        setProgress(35, statusText);
        keepGenerationUiAlive();
    }

    private void showActionRetryProgress() {
        setProgress(55, "\u7f51\u7edc\u6ce2\u52a8\uff0c\u6b63\u5728\u91cd\u8bd5\u5236\u4f5c\u52a8\u4f5c");
    }

    private void resumeQuickOneTapActionGeneration() {
        if (!isFinishing() && !isDestroyed()) {
            Log.i("AMiStage", "restore quick one-tap: resume action generation");
            startFullGenerationFromConfirmedPreview();
        }
    }

    private void resumeEmotionUpgradePolling(File packageDir, String jobId, String userId) {
        // jobId is trimmed before polling, so a null jobId throws NullPointerException here.
        pollEmotionBackgroundUpgrade(packageDir, jobId.trim(), userId);
    }

    private void onResumedJobImageProcessFailed(CutoutResult result) {
        onImageProcessFailed(result);
    }

    private void onResumedJobPetGenerated(File packageDir, File previewFile, CutoutResult result) {
        onPetGenerated(packageDir, previewFile, result);
    }

    private void onResumedJobFailed(CutoutResult result, Exception e) {
        onGenerationFailed(result, e);
    }

    /**
     * Runs on a worker thread. The result is filled in before polling so the failure callback
     * still carries the job ID and attempt ID if polling throws.
     */
    private void resumeFullGenerationJobInBackground(String jobId) {
        CutoutResult result = new CutoutResult(0);
        result.requested = true;
        result.provider = "server_from_preview_job_resume";
        result.jobId = jobId;
        result.generationAttemptId = currentGenerationAttemptId;
        try {
            String userId = UserSessionManager.getInstance().getUserId(this);
            Gson gson = OperationTracker.GSON;
            long startTimeMillis = System.currentTimeMillis();
            CutoutResult polled = pollFromPreviewGenerationJob(jobId, userId, startTimeMillis, result);
            if (!isGenerationCancelled() && !polled.cancelled) {
                if (!polled.success) {
                    mainHandler.post(() -> onResumedJobImageProcessFailed(polled));
                    return;
                }
                // Checked before createFullPetPackage, so a repeated delivery never writes a
                // second package.
                if (isDuplicateDelivery(polled)) {
                    mainHandler.post(new CustomPetRunnable(this, 9));
                    return;
                }
                File packageDir = createFullPetPackage(null, polled);
                File previewFile = new File(packageDir, "preview.webp");
                mainHandler.post(() -> onResumedJobPetGenerated(packageDir, previewFile, polled));
                if (polled.partialDelivered) {
                    // Only the first bundle was delivered; keep upgrading emotions in the background.
                    startEmotionBackgroundUpgrade(packageDir, polled.jobId,
                            UserSessionManager.getInstance().getUserId(this));
                }
            }
        } catch (Exception e) {
            // Once generation is cancelled, errors are dropped without any callback.
            if (!isGenerationCancelled()) {
                mainHandler.post(() -> onResumedJobFailed(result, e));
            }
        }
    }

    private void onResumedCandidateProgress(List<ShapeCandidate> list) {
        onCandidateProgress(list);
    }

    private void postResumedCandidateProgress(List<ShapeCandidate> list) {
        mainHandler.post(() -> onResumedCandidateProgress(list));
    }

    private void onResumedCandidatesComplete(List<ShapeCandidate> list) {
        onCandidatesComplete(list);
    }

    private void resumeShapePreviewIfGenerating() {
        if (!isGenerationCancelled() && isGenerating) {
            resumeShapePreviewSubmission();
        }
    }

    /**
     * Runs on a worker thread. A failed status query leaves status null and falls through to the
     * reset at the end.
     */
    private void resumeShapePreviewJobInBackground(String jobId) {
        String userId = UserSessionManager.getInstance().getUserId(this);
        JSONObject status = null;
        try {
            status = postCustomCandidateStatus(userId,
                    new JSONObject().put("job_id", jobId).put("user_id", userId).toString());
        } catch (Exception e) {}
        if (status != null) {
            Gson gson = OperationTracker.GSON;
            List<ShapeCandidate> list = pollCustomCandidates(jobId, userId, System.currentTimeMillis(),
                    this::postResumedCandidateProgress);
            // Nothing will show these candidates after a cancel, so their bitmaps are recycled
            // here.
            if (isGenerationCancelled()) {
                ShapeCandidate.recycleAll(list);
                return;
            }
            if (list != null && !list.isEmpty()) {
                mainHandler.post(() -> onResumedCandidatesComplete(list));
                return;
            }
        }
        // The job could not be resumed: forget it and submit the preview again.
        currentGenerationJobId = "";
        // The cleared ID is persisted right away, so a later restore cannot pick up the abandoned
        // job.
        persistTwoStageGenerationState();
        mainHandler.post(new CustomPetRunnable(this, 13));
    }

    /**
     * Does nothing without a stored job ID. Running, failed and offline-reask state are reset
     * before the run starts, so the UI and the shared flags agree that work is in progress.
     */
    private void onRetryGenerationDeliveryClicked(DialogInterface dialog, int which) {
        if (currentGenerationJobId != null && !currentGenerationJobId.isEmpty()) {
            isGenerating = true;
            sharedGenerationRunning = true;
            sharedGenerationFailed = false;
            generationPhase = "full_running";
            offlineReaskCount = 0;
            publishCreatePetRunning();
            startGenerationStatusTicker("\u6b63\u5728\u6062\u590d\u751f\u6210\u7ed3\u679c");
            setButtonsForGenerating(true);
            runSingleStageGeneration(null);
        }
    }

    /**
     * Runs on the main thread. pendingCancelInFlight is cleared whether or not the server
     * acknowledged, so another cancel can be sent. Without acknowledgement, pending_cancel_job_id
     * stays stored.
     */
    private void onPendingCancelResult(boolean acknowledged, String jobId) {
        pendingCancelInFlight = false;
        if (acknowledged) {
            getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit().remove("pending_cancel_job_id").apply();
            // Only fields still holding the cancelled ID are cleared, so a newer job started in
            // the meantime is kept. A null field just compares unequal. jobId itself must be
            // non-null.
            if (jobId.equals(currentGenerationJobId)) {
                currentGenerationJobId = "";
            }
            if (jobId.equals(sharedGenerationJobId)) {
                sharedGenerationJobId = "";
            }
            persistTwoStageGenerationState();
        }
    }

    /**
     * Blocks on the network. Unlike redeem and confirm, this sends a multipart form, not JSON. Any
     * exception, non-2xx status or empty body leaves acknowledged false, and the result is always
     * posted back.
     */
    private void sendPendingGenerationCancel(String jobId) {
        boolean acknowledged = false;
        try {
            String userId = UserSessionManager.getInstance().getUserId(this);
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("job_id", jobId).addFormDataPart("user_id", userId).build();
            Request request = new Request.Builder().url("https://api.companion.example/v1/pet/generate/cancel")
                    .addHeader("X-AMI-USER-ID", userId).post(body).build();
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                String responseText = response.body() == null ? "" : response.body().string();
                if (response.isSuccessful() && !responseText.isEmpty()) {
                    JSONObject result = new JSONObject(responseText);
                    String message = result.optString("message", "");
                    // A job the server no longer knows counts as cancelled.
                    if (result.optInt("code", -1) == 200 || "job_not_found".equals(message)) {
                        acknowledged = true;
                    }
                }
                Log.i("CustomPetActivity",
                        "server generation cancel requested. jobId=" + jobId + ", code=" + response.code()
                        + ", acknowledged=" + acknowledged);
            }
        } catch (Exception e) {
            Log.w("CustomPetActivity", "server generation cancel failed. jobId=" + jobId, e);
        }
        final boolean acknowledgedResult = acknowledged;
        mainHandler.post(() -> onPendingCancelResult(acknowledgedResult, jobId));
    }

    private void onSingleStageImageProcessFailed(CutoutResult result) {
        onImageProcessFailed(result);
    }

    private void onSingleStageImageProcessed() {
        if (isGenerationCancelled()) {
            return;
        }
        // Upload and image processing are both marked done at once, since this single-stage path
        // reports them together.
        setProgress(60, "\u56fe\u7247\u5904\u7406\u5b8c\u6210\uff0c\u6b63\u5728\u751f\u6210\u52a8\u4f5c");
        setStepState(tvUploadStep, progressUploadStep, "\u4e0a\u4f20\u6210\u529f", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "\u56fe\u7247\u5904\u7406\u5b8c\u6210", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "\u6b63\u5728\u751f\u6210\u52a8\u4f5c",
                "loading");
    }

    private void onSingleStagePetGenerated(File packageDir, File previewFile, CutoutResult result) {
        onPetGenerated(packageDir, previewFile, result);
    }

    private void onSingleStageGenerationFailed(CutoutResult result, Exception e) {
        onGenerationFailed(result, e);
    }

    /**
     * Runs on a worker thread. A null result is handled as an image-processing failure and passed
     * on as null.
     */
    private void runSingleStageGenerationInBackground(Uri uri) {
        Gson gson = OperationTracker.GSON;
        CutoutResult result = requestStagedGeneration(uri, System.currentTimeMillis());
        if (!isGenerationCancelled() && (result == null || !result.cancelled)) {
            if (result != null && result.success) {
                try {
                    mainHandler.post(new CustomPetRunnable(this, 7));
                    File packageDir = createFullPetPackage(uri, result);
                    File previewFile = new File(packageDir, "preview.webp");
                    // Checked again because building the package takes time and the user may have
                    // cancelled meanwhile.
                    if (!isGenerationCancelled()) {
                        mainHandler.post(() -> onSingleStagePetGenerated(packageDir, previewFile, result));
                    }
                    if (result.partialDelivered) {
                        startEmotionBackgroundUpgrade(packageDir, result.jobId,
                                UserSessionManager.getInstance().getUserId(this));
                    }
                } catch (Exception e) {
                    if (!isGenerationCancelled()) {
                        mainHandler.post(() -> onSingleStageGenerationFailed(result, e));
                    }
                }
            } else {
                mainHandler.post(() -> onSingleStageImageProcessFailed(result));
            }
        }
    }

    private void applyRetriedCover(CoverGenerationClient.Session session, File coverFile) {
        try {
            // If requireCurrent throws, the cover is not applied. Any exception here is swallowed,
            // so a failed retry shows nothing.
            session.requireCurrent();
            AiCoverStore.autoApplyGeneratedCover(this, coverFile, session);
        } catch (Exception e) {}
    }

    private void startCoverRetryThread(CoverGenerationClient.Session session, File coverFile) {
        // A separate named thread keeps the cover apply off the caller's thread.
        new Thread(() -> applyRetriedCover(session, coverFile), "ami-cover-retry").start();
    }
}
