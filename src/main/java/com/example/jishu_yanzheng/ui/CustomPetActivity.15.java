package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import com.example.jishu_yanzheng.data.AppSessionClient;
import com.example.jishu_yanzheng.utils.OperationTracker;
import com.google.gson.Gson;
import host.BaseActivity;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;

public class CustomPetActivity extends BaseActivity {

    private static final OkHttpClient HTTP_CLIENT;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Call currentGenerationCall;
    private static volatile Call sharedGenerationCall;

    public static final class PreviewResult {
        boolean success;
        Bitmap bitmap;
        String failureReason = "";
        String previewId = "";
        long durationMs;

        // The argument is not used.
        public PreviewResult(int ignored) {
            this();
        }

        private PreviewResult() {}
    }

    /**
     * Polls the status endpoint until the job reaches a terminal or partial state. Errors that
     * isRetryableGenerationError rejects are rethrown to the caller. Cancellation returns the
     * result with cancelled set rather than throwing.
     */
    private CutoutResult pollFromPreviewGenerationJob(
            String jobId,
            String userId,
            long startedAt,
            CutoutResult cutoutResult) throws Exception {
        String lastStage = "";
        int pollFailures = 0;
        while (true) {
            // Cancellation is checked only here, before the sleep. A cancel that arrives during
            // the sleep is seen only after the next request has finished.
            if (isGenerationCancelled()) {
                cutoutResult.cancelled = true;
                cutoutResult.failureReason = "cancelled";
                return cutoutResult;
            }
            Thread.sleep(4000);
            Request.Builder statusRequestBuilder = new Request.Builder()
                    .url("https://api.service.example/v1/pet/generate/status?job_id=" + jobId)
                    .addHeader("X-AMI-USER-ID", userId);
            AppSessionClient.applyHeader(statusRequestBuilder);
            statusRequestBuilder.header("X-AMI-GENERATION-DELIVERY", "1");
            Request statusRequest = statusRequestBuilder
                    .get()
                    .build();

            // The call is published in both volatile fields so another thread can see the request
            // that is in flight.
            Call call = HTTP_CLIENT.newCall(statusRequest);
            currentGenerationCall = call;
            sharedGenerationCall = call;
            try (Response statusResponse = call.execute()) {
                // The response is checked after it arrives, so a change of account or attempt
                // during the request discards it instead of applying it.
                if (!acceptsGenerationResult(cutoutResult)) {
                    throw new IOException("generation_account_or_attempt_changed");
                }
                String statusText = statusResponse.body() == null
                        ? ""
                        : statusResponse.body().string();
                if (!statusResponse.isSuccessful() || statusText.isEmpty()) {
                    // A 5xx status or an empty body goes to the catch block and may be retried.
                    // Any other non-2xx status, such as 404, ends the poll with "status_http_404".
                    if (statusResponse.code() >= 500 || statusText.isEmpty()) {
                        throw new IOException(
                                "generation_status_http_" + statusResponse.code());
                    }
                    cutoutResult.failureReason = "status_http_" + statusResponse.code();
                    return cutoutResult;
                }
                JSONObject statusJson = new JSONObject(statusText);
                if (statusJson.optInt("code", -1) != 200) {
                    cutoutResult.failureReason = statusJson.optString(
                            "message",
                            "status_failed"
                    );
                    return cutoutResult;
                }
                // The failure count resets only after a body that reports code 200.
                pollFailures = 0;
                JSONObject statusData = statusJson.optJSONObject("data");
                if (statusData == null) {
                    // This continue still runs the finally block and the 4 s sleep before the next
                    // request.
                    continue;
                }
                String status = statusData.optString("status", "running");
                String stage = statusData.optString("stage", "");
                maybeUpdateQuickFrames(statusData);
                // Progress is floored at 55. A missing value or 30 becomes 55, and 80 stays 80.
                int statusProgress = Math.max(55, statusData.optInt("progress", 55));
                // The UI is posted to only when the stage changes, not on every poll.
                if (!stage.equals(lastStage)) {
                    mainHandler.post(new CustomPetTask(this, statusProgress, 3));
                    lastStage = stage;
                }
                // This check runs before the status checks. A partial delivery with action_frames
                // is therefore returned even when status is "failed". A missing
                // emotion_background_pending flag is treated as true.
                if (("partial_ready".equals(stage)
                        || statusData.optBoolean("partial_delivered", false))
                        && statusData.has("action_frames")) {
                    cutoutResult.partialDelivered = true;
                    cutoutResult.emotionBackgroundPending = statusData.optBoolean(
                            "emotion_background_pending",
                            true
                    );
                    return parseCutoutResultData(
                            statusData,
                            startedAt,
                            cutoutResult
                    );
                }
                if ("failed".equals(status)) {
                    cutoutResult.failureReason = statusData.optString(
                            "error_code",
                            statusData.optString("error", "job_failed")
                    );
                    cutoutResult.errorCategory = statusData.optString("error_category", "");
                    cutoutResult.providerError = statusData.optString("provider_error", statusData.optString("error", ""));
                    cutoutResult.retryable = statusData.optBoolean("retryable", false);
                    return cutoutResult;
                }
                if ("cancelled".equals(status) || "discarded".equals(status)) {
                    cutoutResult.failureReason = status;
                    cutoutResult.errorCategory = "terminal_state";
                    cutoutResult.retryable = false;
                    return cutoutResult;
                }
                // Any other status, including "running", falls through and polls again.
                if ("accepted".equals(status)
                        || "complete".equals(status)
                        || "complete_pending_confirmation".equals(status)) {
                    return parseCutoutResultData(
                            statusData,
                            startedAt,
                            cutoutResult
                    );
                }
            } catch (Exception exception) {
                if (!isRetryableGenerationError(exception)) {
                    throw exception;
                }
                // Each retry waits the backoff plus the 4 s pre-poll sleep, so the first retry
                // comes about 9 s after the failure. Capping the shift at 3 keeps the value
                // bounded however many failures occur.
                pollFailures++;
                mainHandler.post(new CustomPetActivityTask(
                        this,
                        17));
                // Backoff of 5 s, 10 s, 20 s, then capped at 30 s.
                Thread.sleep(
                        Math.min(30000L,
                                5000L << Math.min(pollFailures - 1, 3))
                );
            } finally {
                // Identity checks leave a newer call stored by another attempt in place.
                if (currentGenerationCall == call) {
                    currentGenerationCall = null;
                }
                if (sharedGenerationCall == call) {
                    sharedGenerationCall = null;
                }
            }
        }
    }

    /**
     * Never throws. Every outcome is reported through result.failureReason or result.success.
     */
    private PreviewResult pollShapePreviewJob(
            String jobId,
            String userId,
            long startedAt,
            PreviewResult result) {
        int pollFailures = 0;
        Exception failure;
        while (true) {
            try {
                if (isGenerationCancelled()) {
                    result.failureReason = "cancelled";
                    return result;
                }
                Thread.sleep(4000);
                Request.Builder statusRequestBuilder = new Request.Builder()
                        .url("https://api.service.example/v1/pet/generate/status?job_id=" + jobId)
                        .addHeader("X-AMI-USER-ID", userId);
                AppSessionClient.applyHeader(statusRequestBuilder);
                Request statusRequest = statusRequestBuilder
                        .get()
                        .build();
                Call call = HTTP_CLIENT.newCall(statusRequest);
                currentGenerationCall = call;
                try (Response statusResponse = call.execute()) {
                    String statusText = statusResponse.body() == null
                            ? ""
                            : statusResponse.body().string();
                    // Unlike the cutout poll, 4xx responses are also retried here, with no limit
                    // on attempts.
                    if (!statusResponse.isSuccessful() || statusText.isEmpty()) {
                        throw new IOException("preview_status_http_" + statusResponse.code());
                    }
                    JSONObject statusJson = new JSONObject(statusText);
                    if (statusJson.optInt("code", -1) != 200) {
                        result.failureReason = statusJson.optString("message", "preview_status_failed");
                        return result;
                    }
                    pollFailures = 0;
                    JSONObject data = statusJson.optJSONObject("data");
                    if (data == null) {
                        continue;
                    }
                    String status = data.optString("status", "running");
                    if ("failed".equals(status) || "cancelled".equals(status)) {
                        result.failureReason = data.optString("error_code", status);
                        return result;
                    }
                    // Statuses other than complete, failed or cancelled keep polling without any
                    // UI update.
                    if (!"complete".equals(status)) {
                        continue;
                    }
                    result.previewId = data.optString("preview_id", "");
                    String imageJpegBase64 = data.optString("image_base64", "");
                    // An empty string gives an empty array, for which decodeByteArray returns
                    // null. It is then reported as invalid_preview_image.
                    byte[] imageBytes = imageJpegBase64.isEmpty()
                            ? new byte[0]
                            : Base64.decode(imageJpegBase64, Base64.DEFAULT);
                    result.bitmap = BitmapFactory.decodeByteArray(
                            imageBytes,
                            0,
                            imageBytes.length
                    );
                    if (result.bitmap == null) {
                        result.failureReason = "invalid_preview_image";
                        return result;
                    }
                    result.success = true;
                    Gson gson = OperationTracker.GSON;
                    // The server's duration is used when present; otherwise the locally measured
                    // elapsed time is used.
                    result.durationMs = data.optLong(
                            "generation_duration_ms",
                            System.currentTimeMillis() - startedAt
                    );
                    return result;
                } catch (IOException exception) {
                    // Only network errors are retried, with a backoff capped at 30 s.
                    pollFailures++;
                    Thread.sleep(Math.min(30000L,
                            5000L << Math.min(pollFailures - 1, 3)));
                } finally {
                    if (currentGenerationCall == call) {
                        currentGenerationCall = null;
                    }
                }
            } catch (Exception exception) {
                // Errors reach here from outside the IOException retry, such as malformed JSON,
                // invalid Base64 or an interrupted sleep. They end the poll.
                failure = exception;
                break;
            }
        }
        Gson gson = OperationTracker.GSON;
        result.durationMs = System.currentTimeMillis() - startedAt;
        result.failureReason = failure instanceof IOException
                ? "network_error"
                : "preview_status_exception";
        Log.w("CustomPetActivity", "poll pet preview failed. reason=" + result.failureReason, failure);
        return result;
    }

}
