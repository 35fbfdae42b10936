package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.google.android.material.button.MaterialButton;
import host.BaseActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Activity that uploads up to three selected pet images for generation or a fast preview, tracks
 * the cutout events, and posts stepwise progress (28, 35, 50, 55).
 */
public class CustomPetActivity extends BaseActivity {

    private static final String CUTOUT_URL = "https://generation-service.example/v1/pet/generate";

    private static final String FAST_PREVIEW_URL = "https://generation-service.example/v1/pet/preview";

    private static final String SOURCE_OPERATION = "request pet generation";
    private static final String FAILED_OPERATION = "pet generation failed";
    private static final String SUCCESS_OPERATION = "pet generation success";
    private static final String EVENT_CUTOUT_REQUESTED = "custom_pet_cutout_requested";
    private static final String EVENT_CUTOUT_FAILED = "custom_pet_cutout_failed";
    private static final String EVENT_CUTOUT_SUCCESS = "custom_pet_cutout_success";
    /**
     * Static and single-threaded, so confirmation tasks from every instance of this activity run
     * one at a time in submission order.
     */
    private static final ExecutorService GENERATION_EXECUTOR = Executors.newSingleThreadExecutor();

    private static final OkHttpClient HTTP_CLIENT;

    private MaterialButton btnAddToConsole;
    private MaterialButton btnShareGeneratedPet;

    /**
     * Holds the in-flight generation or preview call for this instance. It is cleared only by the
     * request that set it.
     */
    private volatile Call currentGenerationCall;
    /**
     * Three reference slots. Null slots are skipped, so the upload order follows slot order with
     * the gaps removed.
     */
    private final Uri[] selectedUris = new Uri[3];
    private volatile String currentGenerationJobId;
    /**
     * Static fallback shared across instances. It is used when this instance has no job id of its
     * own.
     */
    private static volatile String sharedGenerationJobId = "";
    /**
     * Static and written only by requestCutout. The preview path never touches it.
     */
    private static volatile Call sharedGenerationCall;

    /**
     * Fields default to failure: success false and empty previewId and failureReason. Only
     * requestFastPreview creates one.
     */
    public static final class PreviewResult {

        boolean success;

        long durationMs;

        Bitmap bitmap;

        String previewId = "";

        String failureReason = "";

        private PreviewResult() {}

    }

    /**
     * maxEdge and quality are only logged here. The bytes and mediaType become the multipart file
     * part.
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
     * Blocking network call that never throws. Every outcome comes back in the result. A
     * cancellation returns without a failed event, while the other failures track
     * EVENT_CUTOUT_FAILED first.
     */
    private CutoutResult requestCutout(Uri imageUri, long startMs) {

        CutoutResult result = new CutoutResult();

        result.requested = true;

        result.provider = "server_proxy";

        result.generationAttemptId = activeGenerationAttemptId();

        trackCustomPetEvent(

                EVENT_CUTOUT_REQUESTED,

                SOURCE_OPERATION,

                "requested",

                null

        );

        try {

            // Anything this throws lands in the catch below and is reported as network_error or
            // cutout_exception.
            AccountResourceOriginals.requireReady(this, result.account);

            Log.i("CustomPetActivity", "pet generation prepare upload. uri=" + imageUri);

            postGenerationProgress(28, "正在准备上传图片", "正在压缩图片", "loading", "", "pending", "", "pending");

            List<UploadImage> uploadImages = new ArrayList<>();

            //上传图片列表

            for (int index = 0; index < selectedUris.length && uploadImages.size() < 3; index++) {

                Uri selectedUri = selectedUris[index];

                if (selectedUri == null) {

                    continue;

                }

                UploadImage uploadImage = createUploadImage(selectedUri);

                uploadImages.add(uploadImage);

                // 用户在压缩期间点了取消：别继续发请求、别继续评估
                if (isGenerationCancelled()) {
                    // Checked before the size limit, so a cancel during compression reports
                    // "cancelled" and tracks no failure event.
                    result.cancelled = true;
                    result.failureReason = "cancelled";
                    return result;
                }

                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. One oversized image fails the
                // whole request, and no network call is made.
                if (uploadImage.bytes.length > 5 * 1024 * 1024) {

                    result.failureReason = "upload_too_large";

                    result.durationMs = System.currentTimeMillis() - startMs;

                    trackCustomPetEvent(

                            EVENT_CUTOUT_FAILED,

                            FAILED_OPERATION,

                            result.failureReason,

                            result.toEventParams()

                    );

                    return result;

                }

            }

            // Every slot was null. The request fails here without a network call.
            if (uploadImages.isEmpty()) {

                result.failureReason = "missing_upload_image";

                result.durationMs = System.currentTimeMillis() - startMs;

                trackCustomPetEvent(

                        EVENT_CUTOUT_FAILED,

                        FAILED_OPERATION,

                        result.failureReason,

                        result.toEventParams()

                );

                return result;

            }

            // The first non-null slot is the primary image. Only its size, type and name are
            // recorded in the result.
            UploadImage uploadImage = uploadImages.get(0);

            result.uploadSizeBytes = uploadImage.bytes.length;

            result.uploadMediaType = uploadImage.mediaType;

            result.uploadFileName = uploadImage.fileName;

            Log.i(

                    "CustomPetActivity",

                    "pet generation upload images ready. count=" + uploadImages.size()

                            + ", primaryBytes=" + uploadImage.bytes.length

                            + ", mediaType=" + uploadImage.mediaType

                            + ", maxEdge=" + uploadImage.maxEdge

                            + ", quality=" + uploadImage.quality

            );

            postGenerationProgress(35, "图片已上传，AI 生成中", "图片已准备", "done", "AI 生成中", "loading", "", "pending");

            // startMs makes the source distinct per attempt, for example
            // "custom_pet_page_1700000000000".
            String source = "custom_pet_page_" + startMs;

            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()

                    .setType(MultipartBody.FORM);

            for (int index = 0; index < uploadImages.size(); index++) {

                UploadImage image = uploadImages.get(index);

                RequestBody fileBody = RequestBody.create(

                        MediaType.parse(image.mediaType),

                        image.bytes

                );

                // Part names by position: index 0 is "image", index 1 is "image_2", index 2 is
                // "image_3".
                String fieldName = index == 0 ? "image" : "image_" + (index + 1);

                bodyBuilder.addFormDataPart(fieldName, image.fileName, fileBody);

            }

            // reference_count must equal the number of image parts added above.
            MultipartBody requestBody = bodyBuilder
                    .addFormDataPart("reference_count", String.valueOf(uploadImages.size()))
                    .addFormDataPart("user_id", UserSessionManager.getInstance().getUserId(this))
                    .addFormDataPart("source", source)
                    .build();

            // The header and the user_id form field carry the same id.
            String safeUserId =UserSessionManager.getInstance().getUserId(this);

            Request cutoutRequest = new Request.Builder()

                    .url(CUTOUT_URL)

                    .addHeader("X-AMI-USER-ID", safeUserId)

                    .post(requestBody)

                    .build();

            Call cutoutCall = HTTP_CLIENT.newCall(cutoutRequest);

            // Both fields are set before the blocking execute, so the in-flight call stays
            // reachable for its whole duration.
            currentGenerationCall = cutoutCall;

            sharedGenerationCall = cutoutCall;

            Log.i("CustomPetActivity", "pet generation request start. url=" + CUTOUT_URL + ", source=" + source);

            String responseText;

            // execute() blocks the calling thread, so this method must run off the main thread.
            // The Response is closed at the end of this block, so the body must be read inside it.
            try (Response response = cutoutCall.execute()) {

                long contentLength = response.body() == null ? -1L : response.body().contentLength();

                Log.i("CustomPetActivity", "pet generation response headers received. code=" + response.code()

                        + ", contentLength=" + contentLength);

                // Checked after the headers arrive and before the body is downloaded, so a
                // cancelled request skips reading the body.
                if (isGenerationCancelled()) {
                    result.cancelled = true;
                    result.failureReason = "cancelled";
                    return result;
                }

                postGenerationProgress(50, "AI 已完成，正在下载动作", "上传成功", "done", "图片处理完成", "done", "动作下载中", "loading");

                responseText = response.body() == null ? "" : response.body().string();

                result.durationMs = System.currentTimeMillis() - startMs;

                Log.i("CustomPetActivity", "pet generation response received. code=" + response.code()

                        + ", bodyBytes=" + responseText.length()

                        + ", durationMs=" + result.durationMs);

                if (responseText.length() <= 512) {

                    Log.i("CustomPetActivity", "pet generation response body=" + responseText);

                }

                // A 2xx with an empty body is also a failure, reported as "http_200" and so on.
                if (!response.isSuccessful() || responseText.isEmpty()) {

                    result.failureReason = "http_" + response.code();

                    trackCustomPetEvent(

                            EVENT_CUTOUT_FAILED,

                            FAILED_OPERATION,

                            result.failureReason,

                            result.toEventParams()

                    );

                    return result;

                }

            } finally {

                // Clear the fields only if they still hold this call, so a newer request's call is
                // not dropped.
                if (currentGenerationCall == cutoutCall) {

                    currentGenerationCall = null;

                }

                if (sharedGenerationCall == cutoutCall) {

                    sharedGenerationCall = null;

                }

            }

            // Cancellation is checked again after the call, before any parsing.
            if (isGenerationCancelled()) {

                result.cancelled = true;

                result.failureReason = "cancelled";

                return result;

            }

            postGenerationProgress(55, "服务器已返回结果，正在解析动作帧", "上传成功", "done", "图片处理完成", "done", "正在解析动作", "loading");

            // A malformed body throws JSONException, which the catch reports as cutout_exception.
            JSONObject payload = new JSONObject(responseText);

            // The payload's own code is separate from the HTTP status. A missing code reads as -1
            // and fails, with "cutout_failed" as the default reason.
            if (payload.optInt("code", -1) != 200) {

                result.failureReason = payload.optString("message", "cutout_failed");

                Log.w("CustomPetActivity", "pet generation failed. reason=" + result.failureReason);

                trackCustomPetEvent(

                        EVENT_CUTOUT_FAILED,

                        FAILED_OPERATION,

                        result.failureReason,

                        result.toEventParams()

                );

                return result;

            }

            JSONObject data = payload.optJSONObject("data");

            result.entityIds = data == null ? null : data.optJSONObject("entity_ids");

            result.serverDeliveryData = data;

            // A missing or empty image_base64 becomes zero bytes. decodeByteArray then returns
            // null and the result is invalid_cutout_image. Malformed base64 makes Base64.decode
            // throw, which ends in cutout_exception.
            String imageBase64 = data == null ? "" : data.optString("image_base64", "");

            byte[] imageBytes = imageBase64.isEmpty()

                    ? new byte[0]

                    : Base64.decode(imageBase64, Base64.DEFAULT);

            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            if (bitmap == null) {

                result.failureReason = "invalid_cutout_image";

                trackCustomPetEvent(

                        EVENT_CUTOUT_FAILED,

                        FAILED_OPERATION,

                        "invalid_cutout_image",

                        result.toEventParams()

                );

                return result;

            }

            // With no data object, each field keeps its default: provider "server_proxy",
            // generationProvider equal to provider, and empty strings or zeros.
            result.fallbackUsed = data != null && data.optBoolean("fallback_used", false);

            result.provider = data == null ? "server_proxy" : data.optString("provider", "server_proxy");

            result.generationProvider = data == null ? result.provider : data.optString("generation_provider", result.provider);

            result.pipelineId = data == null ? "" : data.optString("pipeline_id", "");

            result.qwenModel = data == null ? "" : data.optString("qwen_model", "");

            result.qwenRequestId = data == null ? "" : data.optString("qwen_request_id", "");

            result.fallbackReason = data == null ? "" : data.optString("fallback_reason", "");

            result.actionFrameCount = data == null ? 0 : data.optInt("action_frame_count", 0);

            result.generationDurationMs = data == null ? 0L : data.optLong("generation_duration_ms", 0L);

            result.width = bitmap.getWidth();

            result.height = bitmap.getHeight();

            result.bitmap = bitmap;

            result.baseRawGreenBitmap = decodeBase64Bitmap(data == null ? "" : data.optString("base_raw_green_base64", ""));

            result.actionFrames = parseActionFrames(data);

            result.actionFrameDurations = parseActionFrameDurations(data, result.actionFrames);

            // The frames are parsed before this check, so a rejected result must release the
            // bitmaps it already holds.
            List<String> missingActionStates = missingRequiredActionFrames(result.actionFrames);

            if (!missingActionStates.isEmpty()) {

                result.failureReason = "missing_verified_action_frames:" + joinStrings(missingActionStates);

                trackCustomPetEvent(

                        EVENT_CUTOUT_FAILED,

                        FAILED_OPERATION,

                        result.failureReason,

                        result.toEventParams()

                );

                // Recycled because a failed result is not used for display. The result fields
                // still reference these bitmaps, so they must not be drawn.
                bitmap.recycle();

                recycleActionFrames(result);

                return result;

            }

            // Set only after the HTTP, payload, image and action-frame checks have all passed.
            result.success = true;

            Log.i("CustomPetActivity", "pet generation success. frames=" + result.actionFrameCount

                    + ", provider=" + result.generationProvider

                    + ", durationMs=" + result.generationDurationMs);

            trackCustomPetEvent(

                    EVENT_CUTOUT_SUCCESS,

                    SUCCESS_OPERATION,

                    "success",

                    result.toEventParams()

            );

            return result;

        } catch (Exception exception) {

            result.durationMs = System.currentTimeMillis() - startMs;

            // Cancelling the call usually surfaces as an exception. Checking here first keeps it
            // from being reported as network_error.
            if (isGenerationCancelled()) {

                result.cancelled = true;

                result.failureReason = "cancelled";

                return result;

            }

            result.failureReason = exception instanceof IOException ? "network_error" : "cutout_exception";

            Log.w("CustomPetActivity", "pet generation request failed. reason=" + result.failureReason

                    + ", durationMs=" + result.durationMs, exception);

            trackCustomPetEvent(

                    EVENT_CUTOUT_FAILED,

                    FAILED_OPERATION,

                    result.failureReason,

                    result.toEventParams()

            );

            return result;

        }

    }

    /**
     * Lighter variant of requestCutout. It tracks no events, posts no progress, never throws, and
     * uses only currentGenerationCall.
     */
    private PreviewResult requestFastPreview(Uri imageUri, long startMs) {

        PreviewResult result = new PreviewResult();

        try {

            AccountResourceOriginals.requireReady(this,  UserSessionManager.getInstance().getCurrentAccount());

            List<UploadImage> uploadImages = new ArrayList<>();

            for (int index = 0; index < selectedUris.length && uploadImages.size() < 3; index++) {

                Uri selectedUri = selectedUris[index];

                if (selectedUri == null) {

                    continue;

                }

                UploadImage uploadImage = createUploadImage(selectedUri);

                // Unlike requestCutout, the size is checked before the image is added, and there
                // is no cancellation check between images.
                if (uploadImage.bytes.length > 5 * 1024 * 1024) {

                    result.failureReason = "upload_too_large";

                    return result;

                }

                uploadImages.add(uploadImage);

            }

            // With every slot empty, imageUri is uploaded as the single reference instead of
            // failing.
            if (uploadImages.isEmpty()) {

                UploadImage uploadImage = createUploadImage(imageUri);

                if (uploadImage.bytes.length > 5 * 1024 * 1024) {

                    result.failureReason = "upload_too_large";

                    return result;

                }

                uploadImages.add(uploadImage);

            }

            String source = "custom_pet_preview_" + startMs;

            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()

                    .setType(MultipartBody.FORM);

            for (int index = 0; index < uploadImages.size(); index++) {

                UploadImage image = uploadImages.get(index);

                RequestBody fileBody = RequestBody.create(

                        MediaType.parse(image.mediaType),

                        image.bytes

                );

                String fieldName = index == 0 ? "image" : "image_" + (index + 1);

                bodyBuilder.addFormDataPart(fieldName, image.fileName, fileBody);

            }

            MultipartBody requestBody = bodyBuilder

                    .addFormDataPart("reference_count", String.valueOf(uploadImages.size()))
                    .addFormDataPart("user_id", UserSessionManager.getInstance().getUserId(this))
                    .addFormDataPart("source", source)

                    .build();
            String safeUserId =UserSessionManager.getInstance().getUserId(this);

            Request previewRequest = new Request.Builder()

                    .url(FAST_PREVIEW_URL)

                    .addHeader("X-AMI-USER-ID", safeUserId)

                    .post(requestBody)

                    .build();

            // Timed from just before the call, so compression time is excluded. A thrown exception
            // reports time since startMs instead.
            long previewStartMs = System.currentTimeMillis();

            Call previewCall = HTTP_CLIENT.newCall(previewRequest);

            currentGenerationCall = previewCall;

            try (Response response = previewCall.execute()) {

                result.durationMs = System.currentTimeMillis() - previewStartMs;

                // A null body is treated as an HTTP failure, keeping the string() call below from
                // hitting null.
                if (!response.isSuccessful() || response.body() == null) {

                    result.failureReason = "http_" + response.code();

                    return result;

                }

                String responseText = response.body().string();

                JSONObject payload = new JSONObject(responseText);

                if (payload.optInt("code", -1) != 200) {

                    result.failureReason = payload.optString("message", "preview_failed");

                    return result;

                }

                JSONObject data = payload.optJSONObject("data");

                result.previewId = data == null ? "" : data.optString("preview_id", "");

                String imageBase64 = data == null ? "" : data.optString("image_base64", "");

                byte[] imageBytes = imageBase64.isEmpty()

                        ? new byte[0]

                        : Base64.decode(imageBase64, Base64.DEFAULT);

                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                if (bitmap == null) {

                    result.failureReason = "invalid_preview_image";

                    return result;

                }

                result.bitmap = bitmap;

                result.success = true;

                // The server's generation_duration_ms replaces the measured round trip when
                // present.
                result.durationMs = data == null ? result.durationMs

                        : data.optLong("generation_duration_ms", result.durationMs);

                Log.i("CustomPetActivity", "pet fast preview success. durationMs=" + result.durationMs);

            } finally {

                // Cleared only if no newer call has replaced it.
                if (currentGenerationCall == previewCall) {

                    currentGenerationCall = null;

                }

            }

        } catch (Exception exception) {

            result.durationMs = System.currentTimeMillis() - startMs;

            result.failureReason = exception instanceof IOException ? "network_error" : "preview_exception";

            Log.w("CustomPetActivity", "pet fast preview failed. reason=" + result.failureReason, exception);

        }

        return result;

    }

    /**
     * The instance job id wins over the static shared one. With neither set, onSuccess runs at
     * once on the calling thread and the buttons are left untouched.
     */
    private void requestGenerationConfirmation(String reason, Runnable onSuccess) {

        String jobId = currentGenerationJobId == null || currentGenerationJobId.trim().isEmpty()

                ? sharedGenerationJobId

                : currentGenerationJobId;

        if (jobId == null || jobId.trim().isEmpty()) {

            onSuccess.run();

            return;

        }

        // The buttons are disabled before the task is queued. This method does not enable them
        // again.
        if (btnAddToConsole != null) {

            btnAddToConsole.setEnabled(false);

        }

        if (btnShareGeneratedPet != null) {

            btnShareGeneratedPet.setEnabled(false);

        }

        // Queued on the shared single-thread executor, so it waits behind any earlier confirmation
        // task.
        GENERATION_EXECUTOR.execute(new PostPullRunnable(this, jobId, reason, onSuccess));

    }

}
