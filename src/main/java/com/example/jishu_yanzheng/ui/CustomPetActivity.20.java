package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.AccountSnapshot;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.AppSessionClient;
import com.example.jishu_yanzheng.data.GenerationDeliveryStore;
import com.example.jishu_yanzheng.utils.GsonProvider;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.ywc.AMi.R;
import host.BaseActivity;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONObject;

public class CustomPetActivity extends BaseActivity {
    private static volatile Call sharedGenerationCall;
    private static volatile String sharedQuickActionSubStage;
    private static volatile String sharedGenerationJobId = "";
    private static final OkHttpClient HTTP_CLIENT;
    private MaterialButton btnAddToConsole;
    private MaterialButton btnGenerate;
    private MaterialCardView cardPreview;
    private volatile Call currentGenerationCall;
    private View emptyUploadState;
    private EditText etPetName;
    private EditText etPetNameInline;
    private File generatedPackageDir;
    private File generatedPreviewFile;
    private ImageView ivPreview;
    private ProgressBar progressActionGenerateStep;
    private ProgressBar progressImageProcessStep;
    private ProgressBar progressMain;
    private ProgressBar progressUploadStep;
    private int quickActionFrames;
    private int quickActiveStep;
    private boolean quickInlineMode;
    private int quickMaxStep;
    private boolean quickOneTapFlow;
    private long quickStageStartedAtMs;
    private boolean stagePhotoCardMode;
    private View staticEscapePanel;
    private TextView tvActionGenerateDetail;
    private TextView tvActionGenerateStep;
    private TextView tvImageProcessStep;
    private TextView tvStatus;
    private TextView tvUploadStep;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Uri[] selectedUris = new Uri[3];
    private boolean makeCover;
    private volatile String currentGenerationJobId;
    private volatile String currentGenerationAttemptId;
    private String shapePreviewId;
    private final Runnable quickWaitTicker;

    /**
     * One encoded upload, with the edge limit and quality it was encoded with.
     */
    public static final class UploadImage {
        final byte[] bytes;
        final String mediaType;
        final String fileName;
        final int maxEdge;
        final int quality;

        public UploadImage(byte[] bytes, String mediaType, String fileName, int maxEdge, int quality) {
            this.bytes = bytes;
            this.mediaType = mediaType;
            this.fileName = fileName;
            this.maxEdge = maxEdge;
            this.quality = quality;
        }
    }

    /**
     * Starts as a failure with empty strings, so callers can read failureReason and previewId
     * without null checks.
     */
    public static final class PreviewResult {
        boolean success;
        Bitmap bitmap;
        String failureReason = "";
        String previewId = "";
        long durationMs;

        private PreviewResult() {}
    }

    /**
     * Starts the second stage from a finished shape preview and then polls that job. A null or
     * blank shapePreviewId fails with missing_preview_id before any network call. When
     * forgetDelivery is set, any stored delivery record for the new job is dropped.
     */
    private CutoutResult requestStagedGenerationFromPreview(long startedAtMs, boolean forgetDelivery) {
        CutoutResult result = new CutoutResult();
        result.requested = true;
        result.provider = "server_from_preview_job";
        result.generationAttemptId = activeGenerationAttemptId();
        String previewId = shapePreviewId == null ? "" : shapePreviewId.trim();
        if (previewId.isEmpty()) {
            result.failureReason = "missing_preview_id";
            return result;
        }
        try {
            String userId = UserSessionManager.getInstance().requireUserId(CustomPetActivity.this);
            requireGenerationDeliveryReady(result.account);
            String storedToken = UserSessionManager.getInstance().getStoredToken();
            boolean hasToken = storedToken != null && !storedToken.trim().isEmpty();
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("preview_id", previewId)
                    .addFormDataPart("include_cover", makeCover && hasToken ? "1" : "0")
                    .addFormDataPart("user_id", userId)
                    .addFormDataPart("source", "custom_pet_from_preview_" + startedAtMs)
                    .addFormDataPart("generation_attempt_id", result.generationAttemptId)
                    .addFormDataPart("expressions", expressionIdsForRequest())
                    .build();
            Request.Builder request = new Request.Builder()
                    .url("https://api.service.example/v1/pet/generate/from-preview/start")
                    .addHeader("X-AMI-USER-ID", userId)
                    .post(body);
            AppSessionClient.applyHeader(request);
            // header() replaces any value with this name that applyHeader may have set, so the
            // delivery flag is always exactly "1".
            request.header("X-AMI-GENERATION-DELIVERY", "1");
            Request httpRequest = request.build();
            String jobId = "";
            Exception lastError = null;
            // Start the job, retrying transient failures up to three attempts.
            for (int attempt = 1; attempt <= 3 && jobId.isEmpty(); attempt++) {
                Call call = HTTP_CLIENT.newCall(httpRequest);
                currentGenerationCall = call;
                sharedGenerationCall = call;
                try (Response response = call.execute()) {
                    // Checked after the call returns, so a response that arrives after the account
                    // or attempt changed is thrown away. It is never applied to the new state.
                    if (!acceptsGenerationResult(result)) {
                        throw new IOException("generation_account_or_attempt_changed");
                    }
                    String responseText = response.body() == null ? "" : response.body().string();
                    if (response.isSuccessful() && !responseText.isEmpty()) {
                        JSONObject root = new JSONObject(responseText);
                        if (root.optInt("code", -1) != 200) {
                            result.failureReason = root.optString("message", "start_failed");
                            return result;
                        }
                        JSONObject dataObj = root.optJSONObject("data");
                        jobId = dataObj == null ? "" : dataObj.optString("job_id", "");
                        if (jobId.isEmpty()) {
                            result.failureReason = "missing_job_id";
                            return result;
                        }
                        // The job id is stored on the instance and the static field before
                        // persisting, so the saved two-stage state refers to this job.
                        currentGenerationJobId = jobId;
                        sharedGenerationJobId = jobId;
                        result.jobId = jobId;
                        persistTwoStageGenerationState();
                        Log.i("CustomPetActivity", "from-preview generation job started. jobId=" + jobId);
                        if (forgetDelivery) GenerationDeliveryStore.forget(CustomPetActivity.this, deliveryKey(jobId));
                    } else if (response.code() >= 500 || responseText.isEmpty()) {
                        throw new IOException("generation_start_http_" + response.code());
                    } else {
                        result.failureReason = "http_" + response.code();
                        return result;
                    }
                } catch (Exception throwable) {
                    lastError = throwable;
                    // There is no sleep after the third attempt or after a non-retryable error, so
                    // the loop is left right away with lastError kept.
                    if (attempt >= 3 || !isRetryableGenerationError(throwable)) break;
                    // call.execute() blocks, so status text is changed through mainHandler.
                    mainHandler.post(() -> tvStatus.setText("高峰期生成排队中，请稍候"));
                    sleepBeforeGenerationRetry(attempt);
                } finally {
                    // Clears the field only if it still holds this attempt's call, because a later
                    // attempt may already have replaced it.
                    if (currentGenerationCall == call) currentGenerationCall = null;
                    if (sharedGenerationCall == call) sharedGenerationCall = null;
                }
            }
            if (jobId.isEmpty()) {
                // Rethrowing sends the last start failure to the outer catch, so it is reported as
                // cancelled, network_error or generation_delivery_failed like any other failure.
                if (lastError != null) throw lastError;
                result.failureReason = "missing_job_id";
                return result;
            }
            return pollFromPreviewGenerationJob(jobId, userId, startedAtMs, result);
        } catch (Exception error) {
            Gson gson = GsonProvider.GSON;
            result.durationMs = System.currentTimeMillis() - startedAtMs;
            // Cancellation is checked first, so a call that failed because it was cancelled is
            // reported as cancelled, not as an error.
            if (isGenerationCancelled()) {
                result.cancelled = true;
                result.failureReason = "cancelled";
            } else {
                result.failureException = error;
                result.failureReason = GenerationFailurePolicy.isRetryable(error)
                        ? "network_error" : "generation_delivery_failed";
                Log.w("CustomPetActivity", "from-preview generation failed", error);
            }
            return result;
        }
    }

    /**
     * Uploads up to three reference photos, starts a shape preview job and polls it. Failures come
     * back as a PreviewResult with failureReason set, never as an exception.
     */
    private PreviewResult requestStagedPreview(Uri imageUri, long startedAtMs) {
        PreviewResult result = new PreviewResult();
        try {
            AccountSnapshot account = UserSessionManager.getInstance().getSessionSnapshot();
            AccountResourceOriginals.requireReady(CustomPetActivity.this, account);
            List<UploadImage> images = new ArrayList<>();
            // Empty slots are skipped. Any single image over 5 MiB (5 * 1024 * 1024 = 5,242,880
            // bytes) fails the whole request before anything is sent.
            for (int index = 0; index < selectedUris.length && images.size() < 3; index++) {
                Uri selectedUri = selectedUris[index];
                if (selectedUri == null) continue;
                UploadImage image = createUploadImage(selectedUri);
                if (image.bytes.length > 5 * 1024 * 1024) {
                    result.failureReason = "upload_too_large";
                    return result;
                }
                images.add(image);
            }
            // If every slot is empty, the imageUri argument is used as the only reference.
            if (images.isEmpty()) {
                UploadImage image = createUploadImage(imageUri);
                if (image.bytes.length > 5 * 1024 * 1024) {
                    result.failureReason = "upload_too_large";
                    return result;
                }
                images.add(image);
            }
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (int index = 0; index < images.size(); index++) {
                UploadImage image = images.get(index);
                // Part names follow the position in the list: "image", then "image_2" and
                // "image_3". reference_count below matches the number of parts.
                builder.addFormDataPart(index == 0 ? "image" : "image_" + (index + 1), image.fileName,
                        RequestBody.create(MediaType.parse(image.mediaType), image.bytes));
            }
            String userId = UserSessionManager.getInstance().requireUserId(CustomPetActivity.this);
            Request request = new Request.Builder()
                    .url("https://api.service.example/v1/pet/preview/start")
                    .addHeader("X-AMI-USER-ID", userId)
                    .post(builder
                            .addFormDataPart("reference_count", String.valueOf(images.size()))
                            .addFormDataPart("user_id", userId)
                            .addFormDataPart("source", "custom_pet_preview_" + startedAtMs)
                            .addFormDataPart("generation_attempt_id", currentGenerationAttemptId)
                            .build())
                    .build();
            // There is no retry loop here, and only currentGenerationCall is set, not
            // sharedGenerationCall.
            Call call = HTTP_CLIENT.newCall(request);
            currentGenerationCall = call;
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                String responseText = body == null ? "" : response.body().string();
                if (!response.isSuccessful() || responseText.isEmpty()) {
                    result.failureReason = "preview_start_http_" + response.code();
                    return result;
                }
                JSONObject root = new JSONObject(responseText);
                if (root.optInt("code", -1) != 200) {
                    result.failureReason = root.optString("message", "preview_start_failed");
                    return result;
                }
                JSONObject dataObj = root.optJSONObject("data");
                String jobId = dataObj == null ? "" : dataObj.optString("job_id", "");
                if (jobId.isEmpty()) {
                    result.failureReason = "missing_job_id";
                    return result;
                }
                currentGenerationJobId = jobId;
                persistTwoStageGenerationState();
                return pollShapePreviewJob(jobId, userId, startedAtMs, result);
            } finally {
                if (currentGenerationCall == call) currentGenerationCall = null;
            }
        } catch (Exception exception) {
            Gson gson = GsonProvider.GSON;
            result.durationMs = System.currentTimeMillis() - startedAtMs;
            // Only IOException maps to network_error. JSON parsing and every other exception map
            // to preview_exception.
            result.failureReason = exception instanceof IOException
                    ? "network_error" : "preview_exception";
            Log.w("CustomPetActivity", "staged pet preview failed. reason=" + result.failureReason, exception);
            return result;
        }
    }

    private void requireGenerationDeliveryReady(AccountSnapshot account)
            throws Exception {
        JSONObject data = AccountResourceOriginals.requireReady(
                CustomPetActivity.this, account);
        // The version must be exactly 1. A missing field reads as 0 and fails too.
        if (data.optInt("generation_delivery_schema_version") != 1) {
            throw new IOException("artifact_originals_generation_delivery_unavailable");
        }
    }

    private void resetCreatorForNewPet() {
        // Does nothing, UI included, unless this instance owns the generation state.
        if (!ownsGenerationStateForCleanup()) return;
        clearShapePreview(true);
        clearPendingGeneratedPet();
        clearSharedGeneratedPet();
        clearSelectedSourcePhoto();
        generatedPackageDir = null;
        generatedPreviewFile = null;
        if (cardPreview != null) cardPreview.setVisibility(View.GONE);
        ivPreview.setImageDrawable(null);
        ivPreview.setVisibility(View.GONE);
        emptyUploadState.setVisibility(View.GONE);
        if (etPetName != null) etPetName.setText("");
        if (etPetNameInline != null) etPetNameInline.setText("");
        // Removes the same quick-flow keys as resetQuickFlowState, plus the saved name draft.
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                .remove("custom_pet_name_draft")
                .remove("quick_one_tap_running")
                .remove("quick_stage_started_at_ms")
                .remove("quick_stage_step")
                .apply();
        hidePetNameInput();
        hideGeneratedShareButton();
        if (staticEscapePanel != null) staticEscapePanel.setVisibility(View.GONE);
        resetProgress();
        // Generate stays disabled until a new photo is chosen.
        btnGenerate.setEnabled(false);
        updateGenerateButtonLabel();
        btnAddToConsole.setEnabled(false);
        btnAddToConsole.setText("添加到控制台");
        refreshSlots();
    }

    /**
     * Unlike the two reset methods around it, this has no ownership check and always clears the
     * progress UI.
     */
    private void resetProgress() {
        stopGenerationStatusTicker();
        findViewById(R.id.progress_panel).setVisibility(View.GONE);
        progressMain.setProgress(0);
        tvStatus.setText("");
        setStepState(tvUploadStep, progressUploadStep, "", "pending");
        setStepState(tvImageProcessStep, progressImageProcessStep, "", "pending");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
        tvActionGenerateDetail.setText("");
    }

    private void resetQuickFlowState() {
        // The same ownership guard applies, so another owner's quick flow is left running.
        if (!ownsGenerationStateForCleanup()) return;
        quickOneTapFlow = false;
        quickInlineMode = false;
        stagePhotoCardMode = false;
        // A preferences failure is ignored so the in-memory reset below still happens.
        try {
            getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                    .remove("quick_one_tap_running")
                    .remove("quick_stage_started_at_ms")
                    .remove("quick_stage_step")
                    .apply();
        } catch (Exception ignored) {
        }
        quickActiveStep = 0;
        quickMaxStep = 0;
        quickActionFrames = 0;
        quickStageStartedAtMs = 0L;
        // This field is static and shared by all instances, so it is cleared here as well.
        sharedQuickActionSubStage = null;
        mainHandler.removeCallbacks(quickWaitTicker);
    }
}
