package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AppSessionClient;
import com.example.jishu_yanzheng.data.GenerationDeliveryStore;
import host.BaseActivity;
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
import org.json.JSONObject;

public class CustomPetActivity extends BaseActivity {

    private String customStyleId;
    private int actionDurationSeconds;
    private boolean makeCover;
    private boolean quickInlineMode;
    private boolean quickOneTapFlow;
    private volatile Call currentGenerationCall;
    private volatile String currentGenerationJobId;
    private static final OkHttpClient HTTP_CLIENT;
    /**
     * Static copies let a call or job started by one instance be seen from any other instance.
     */
    private static volatile Call sharedGenerationCall;
    private static volatile String sharedGenerationJobId = "";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EditText etCustomPetPrompt;
    private final Uri[] selectedUris = new Uri[3];

    /**
     * Starts a staged server job from up to 3 reference images, or resumes polling an existing
     * job. It polls until a partial delivery, completion, failure or cancellation. Exceptions are
     * not thrown to the caller: they are turned into failureReason on the returned result.
     */
    private CutoutResult requestStagedGeneration(Uri imageUri, long generationStartedAt) {
        CutoutResult result = new CutoutResult(0);
        result.requested = true;
        result.provider = "server_staged_job";
        result.generationAttemptId = activeGenerationAttemptId();
        Call call = null;
        Exception lastError = null;
        try {
            // A non-empty job id from an earlier run skips the upload and the start request
            // entirely and resumes polling that job.
            String jobId = currentGenerationJobId == null ? "" : currentGenerationJobId.trim();
            boolean polling = !jobId.isEmpty();
            String userId = UserSessionManager.getInstance().requireUserId(this);
            Request request = null;
            if (!polling) {
                requireGenerationDeliveryReady(result.account);
                List<UploadImage> uploadImages = new ArrayList<>();
                // At most 3 images are sent, in slot order. Empty slots are skipped.
                for (int i = 0; i < selectedUris.length && uploadImages.size() < 3; i++) {
                    if (selectedUris[i] == null) continue;
                    UploadImage img = createUploadImage(selectedUris[i]);
                    uploadImages.add(img);
                    // The oversized image is added to the list before this check, but the method
                    // returns without using it. The limit is 5 * 1024 * 1024 = 5,242,880 bytes.
                    if (img.bytes.length > 5 * 1024 * 1024) {
                        result.failureReason = "upload_too_large";
                        return result;
                    }
                }
                // fall back to the given URI when no image is selected
                if (uploadImages.isEmpty()) {
                    UploadImage img = createUploadImage(imageUri);
                    if (img.bytes.length > 5 * 1024 * 1024) {
                        result.failureReason = "upload_too_large";
                        return result;
                    }
                    uploadImages.add(img);
                }
                UploadImage first = uploadImages.get(0);
                // Only the first image's size, type and name are recorded in the result.
                result.uploadSizeBytes = first.bytes.length;
                result.uploadMediaType = first.mediaType;
                result.uploadFileName = first.fileName;
                // The start time makes the source value distinct for each generation run.
                String source = "custom_pet_staged_" + generationStartedAt;
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (int i = 0; i < uploadImages.size(); i++) {
                    UploadImage ui = uploadImages.get(i);
                    // Parts are named image, image_2 and image_3, with the suffix taken from list
                    // position, not slot index.
                    builder.addFormDataPart(i == 0 ? "image" : "image_" + (i + 1), ui.fileName,
                            RequestBody.create(MediaType.parse(ui.mediaType), ui.bytes));
                }
                String styleId = customStyleId != null ? customStyleId : "auto";
                String promptTweak = etCustomPetPrompt == null ? "" :
                        etCustomPetPrompt.getText().toString().trim();
                String storedToken = UserSessionManager.getInstance().getStoredToken();
                boolean hasTweak = storedToken != null
                        && !storedToken.trim().isEmpty();
                // include_cover is 1 only when makeCover is set and a non-blank stored token
                // exists.
                boolean extraContent = makeCover && hasTweak;
                int candidates = 4;
                MultipartBody body = builder
                        .addFormDataPart("reference_count", String.valueOf(uploadImages.size()))
                        .addFormDataPart("include_cover", extraContent ? "1" : "0")
                        .addFormDataPart("user_id", UserSessionManager.getInstance().requireUserId(this))
                        .addFormDataPart("source", source)
                        .addFormDataPart("generation_attempt_id", result.generationAttemptId)
                        .addFormDataPart("style_id", styleId)
                        .addFormDataPart("candidate_count", String.valueOf(candidates))
                        .addFormDataPart("prompt_tweak", promptTweak)
                        .addFormDataPart("action_duration_seconds", String.valueOf(actionDurationSeconds))
                        .addFormDataPart("expressions", expressionIdsForRequest())
                        .build();
                Request.Builder reqBuilder = new Request.Builder()
                        .url("https://api.service.example/v1/pet/generate/start")
                        .addHeader("X-AMI-USER-ID", userId)
                        .post(body);
                com.example.jishu_yanzheng.data.AppSessionClient.applyHeader(reqBuilder);
                reqBuilder.header("X-AMI-GENERATION-DELIVERY", "1");
                request = reqBuilder.build();
            }
            result.jobId = jobId;
            // Start requests are tried at most 3 times, but once polling is true the attempt bound
            // no longer applies. Polling ends only by a return or an exception out of the inner
            // loop.
            for (int attempt = 1; polling || attempt <= 3; attempt++) {
                try {
                    if (!polling) {
                        call = HTTP_CLIENT.newCall(request);
                        currentGenerationCall = call;
                        sharedGenerationCall = call;
                        try (Response resp = call.execute()) {
                            if (!acceptsGenerationResult(result)) {
                                throw new IOException("generation_account_or_attempt_changed");
                            }
                            String respBody = resp.body() == null
                                    ? "" : resp.body().string();
                            if (resp.isSuccessful() && !respBody.isEmpty()) {
                                JSONObject json = new JSONObject(respBody);
                                if (json.optInt("code", -1) != 200) {
                                    result.failureReason = json.optString("message", "start_failed");
                                    return result;
                                }
                                JSONObject data = json.optJSONObject("data");
                                String jid = data == null ? "" : data.optString("job_id", "");
                                if (jid.isEmpty()) {
                                    result.failureReason = "missing_job_id";
                                    return result;
                                }
                                // The job id is stored in the instance and static fields before
                                // polling. A later call that sees it skips the upload and polls
                                // this job instead.
                                currentGenerationJobId = jid;
                                sharedGenerationJobId = jid;
                                jobId = jid;
                                result.jobId = jid;
                                persistSingleStageGenerationState();
                                Log.i("CustomPetActivity",
                                        "staged generation job started. jobId=" + jid);
                                GenerationDeliveryStore.forget(this,
                                        deliveryKey(jid));
                                // Falling through to the polling code in this same iteration.
                                // Without it the loop would send the start request again and
                                // create a second job.
                                polling = true;
                                // jump to polling within this same try block
                            } else if (resp.code() >= 500 || respBody.isEmpty()) {
                                throw new IOException("generation_start_http_" + resp.code());
                            } else {
                                result.failureReason = "http_" + resp.code();
                                return result;
                            }
                        } finally {
                            // Clears the field only if it still holds this call, so a newer call
                            // stored by another run is left in place.
                            if (currentGenerationCall == call)
                                currentGenerationCall = null;
                            if (sharedGenerationCall == call)
                                sharedGenerationCall = null;
                        }
                    }
                    int failCount = 0;
                    long offlineStartedAt = 0L;
                    boolean usedTopdownFallback = false;
                    String lastStageSeen = "";
                    // When skipStage is true, the status request sends stage_image=0. It turns
                    // true once a front image decodes, or after 3 failed decodes, so later polls
                    // stop asking for it.
                    boolean skipStage = stageShapeImageAvailable();
                    boolean quickStagePosted = false;
                    int frontRetryCount = 0;
                    long statusPollIntervalMs = 4000;
                    while (true) {
                        if (isGenerationCancelled()) {
                            result.cancelled = true;
                            result.failureReason = "cancelled";
                            return result;
                        }
                        // The delay comes before every request, including the first. So the first
                        // status check is at least 4 s after the start, and cancellation is seen
                        // only between polls.
                        Thread.sleep(statusPollIntervalMs);
                        Request.Builder sb = new Request.Builder()
                                .url("https://api.service.example/v1/pet/generate/status"
                                        + "?job_id=" + jobId
                                        + "&stage_image=" + (skipStage ? "0" : "1"))
                                .addHeader("X-AMI-USER-ID", userId);
                        com.example.jishu_yanzheng.data.AppSessionClient.applyHeader(sb);
                        sb.header("X-AMI-GENERATION-DELIVERY", "1");
                        call = HTTP_CLIENT.newCall(sb.get().build());
                        currentGenerationCall = call;
                        sharedGenerationCall = call;
                        try {
                            try (Response sr = call.execute()) {
                                if (!acceptsGenerationResult(result)) {
                                    throw new IOException("generation_account_or_attempt_changed");
                                }
                                String sb2 = sr.body() == null
                                        ? "" : sr.body().string();
                                if (sr.isSuccessful() && !sb2.isEmpty()) {
                                    JSONObject sj = new JSONObject(sb2);
                                    if (sj.optInt("code", -1) != 200) {
                                        result.failureReason = sj.optString("message", "status_failed");
                                        return result;
                                    }
                                    // Counters are reset only for a parsed reply whose code is
                                    // 200. Other replies return or throw before reaching this
                                    // line.
                                    offlineStartedAt = 0L;
                                    failCount = 0;
                                    mainHandler.post(new CustomPetActivityTask(this, 4));
                                    JSONObject sd = sj.optJSONObject("data");
                                    if (sd != null) {
                                        String sst = sd.optString("status", "running");
                                        String stage = sd.optString("stage", "");
                                        maybeUpdateQuickFrames(sd);
                                        int progress = sd.optInt("progress", 35);
                                        if (!skipStage) {
                                            String frontB64 = sd.optString(
                                                    "front_image_base64",
                                                    sd.optString("image_base64", ""));
                                            if (frontB64 != null && !frontB64.trim().isEmpty()) {
                                                Bitmap bm = decodeBase64Bitmap(frontB64);
                                                long dur = sd.optLong(
                                                        "front_generation_duration_ms", 0);
                                                mainHandler.post(new PreviewTaskRunnable(this, bm, dur, progress, 0));
                                                // a front image that fails to decode is asked for again, at most 3 times
                                                if (bm == null
                                                        && ++frontRetryCount >= 3) {
                                                    Log.w("CustomPetActivity",
                                                            "front image decode failed "
                                                            + frontRetryCount
                                                            + " times, give up asking");
                                                    skipStage = true;
                                                } else if (bm != null) {
                                                    skipStage = true;
                                                }
                                            }
                                        }
                                        if (!usedTopdownFallback) {
                                            String tdB64 = sd.optString(
                                                    "topdown_image_base64", "");
                                            if (tdB64 != null && !tdB64.trim().isEmpty()) {
                                                Bitmap bm = decodeBase64Bitmap(tdB64);
                                                long dur = sd.optLong(
                                                        "topdown_generation_duration_ms", 0);
                                                mainHandler.post(new PreviewTaskRunnable(this, bm, dur, progress, 1));
                                                // The top-down preview is posted at most once,
                                                // whether or not its bitmap decoded.
                                                usedTopdownFallback = true;
                                            }
                                        }
                                        // Stage handling runs only when the stage changes. An
                                        // empty stage never replaces lastStageSeen, so a stage
                                        // that comes back after an empty one is not handled twice.
                                        if (!stage.equals(lastStageSeen)) {
                                            if (!quickStagePosted && (quickOneTapFlow || quickInlineMode)
                                                    && "front_done".equals(stage)) {
                                                // At most one quick-flow stage notice is posted per
                                                // job, for whichever qualifying stage arrives first.
                                                quickStagePosted = true;
                                                mainHandler.post(new CustomPetActionRunnable2(this, stage, 4));
                                            } else if (!quickStagePosted && (quickOneTapFlow || quickInlineMode)
                                                    && ("idle_generating".equals(stage)
                                                    || "idle_done".equals(stage)
                                                    || "emotion_generating".equals(stage)
                                                    || "actions_ready".equals(stage))) {
                                                quickStagePosted = true;
                                                mainHandler.post(new CustomPetActionRunnable2(this, stage, 4));
                                            }
                                            if ("idle_done".equals(stage)) {
                                                mainHandler.post(new CustomPetTask(this, progress, 0));
                                            } else if ("green_generating".equals(stage)
                                                    && isStaticMode()) {
                                                mainHandler.post(new CustomPetTask(this, progress, 1));
                                            } else if ("cutout".equals(stage)
                                                    && isStaticMode()) {
                                                mainHandler.post(new CustomPetTask(this, progress, 2));
                                            }
                                            if (!stage.isEmpty()) {
                                                lastStageSeen = stage;
                                            }
                                        }
                                        // A partial delivery counts only when action frames are
                                        // present. It is checked before the job status, so it wins
                                        // over a failed or complete status in the same reply.
                                        if (("partial_ready".equals(stage)
                                                || sd.optBoolean("partial_delivered", false))
                                                && sd.has("action_frames")) {
                                            result.partialDelivered = true;
                                            // Defaults to true when the server leaves the flag
                                            // out.
                                            result.emotionBackgroundPending = sd.optBoolean(
                                                    "emotion_background_pending", true);
                                            return parseCutoutResultData(sd,
                                                    generationStartedAt, result);
                                        }
                                        if ("failed".equals(sst)) {
                                            result.failureReason = sd.optString("error_code",
                                                    sd.optString("error", "job_failed"));
                                            result.errorCategory = sd.optString("error_category", "");
                                            result.providerError = sd.optString("provider_error",
                                                    sd.optString("error", ""));
                                            result.retryable = sd.optBoolean("retryable", false);
                                            return result;
                                        }
                                        // Any of these three statuses ends polling with a full
                                        // parse. Other statuses keep polling.
                                        if ("complete".equals(sst)
                                                || "complete_pending_confirmation".equals(sst)
                                                || "accepted".equals(sst)) {
                                            return parseCutoutResultData(sd,
                                                    generationStartedAt, result);
                                        }
                                    }
                                } else {
                                    // 5xx replies and empty bodies are thrown to the retry handler
                                    // below. Other error codes end the job.
                                    if (sr.code() >= 500 || sb2.isEmpty()) {
                                        throw new IOException("generation_status_http_" + sr.code());
                                    }
                                    result.failureReason = "status_http_" + sr.code();
                                    return result;
                                }
                            } finally {
                                if (currentGenerationCall == call)
                                    currentGenerationCall = null;
                                if (sharedGenerationCall == call)
                                    sharedGenerationCall = null;
                            }
                        } catch (Exception pollErr) {
                            if (!isRetryableGenerationError(pollErr)) {
                                throw pollErr;
                            }
                            failCount++;
                            if (offlineStartedAt == 0L) {
                                offlineStartedAt = System.currentTimeMillis();
                            }
                            long offlineElapsed = System.currentTimeMillis()
                                    - offlineStartedAt;
                            Log.w("CustomPetActivity",
                                    "staged generation status poll retry after network error."
                                            + " count=" + failCount
                                            + " offlineMs=" + offlineElapsed, pollErr);
                            boolean longOffline = offlineElapsed >= 12_000L;
                            mainHandler.post(new CustomPetActionRunnable3(this, longOffline, longOffline ? "网络已断，连上后会自动继续" : "网络波动，正在继续等待生成", 1));
                            // back off by the number of failures before this one, capped at 30 s
                            Thread.sleep(Math.min(30_000L,
                                    5_000L * (1L << Math.min(failCount - 1, 3))));
                        }
                    }
                } catch (Exception e) {
                    // Only start errors are retried here, and only on attempts 1 and 2. Any error
                    // that escapes polling, even a retryable one, goes straight to the outer
                    // handler, because the inner loop has already absorbed the retryable ones.
                    if (polling || attempt >= 3 || !isRetryableGenerationError(e)) {
                        throw e;
                    }
                    Log.w("CustomPetActivity",
                            "retry staged generation start after network error. attempt="
                                    + attempt, e);
                    mainHandler.post(new CustomPetActivityTask(this, 1));
                    sleepBeforeGenerationRetry(attempt);
                }
            }
        } catch (Exception e) {
            lastError = e;
            // The duration is set only on this exception path. Other returns leave it to
            // parseCutoutResultData or unset.
            result.durationMs = System.currentTimeMillis() - generationStartedAt;
            // Cancellation takes priority, so an error caused by a cancelled call is reported as
            // cancelled, not as a failure.
            if (isGenerationCancelled()) {
                result.cancelled = true;
                result.failureReason = "cancelled";
            } else {
                result.failureException = lastError;
                // Retryable errors are reported as network_error. Everything else is reported as
                // generation_delivery_failed.
                result.failureReason = GenerationFailurePolicy.isRetryable(lastError) ? "network_error"
                        : "generation_delivery_failed";
                Log.w("CustomPetActivity", "staged pet generation failed", lastError);
            }
        }
        return result;
    }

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
}
