/*
 * Builds feedback payloads, submits them to the server, and returns each outcome to a
 * FeedbackCallback on the main thread. buildPayload turns a validated FeedbackForm into JSON with
 * app and device details. send adds the account fields and posts the JSON with a blocking OkHttp
 * call, so it belongs on the shared single-thread executor. postResult is the route back for every
 * outcome, success or failure, and sha256Hex derives the client submission id that send includes.
 */
package com.example.jishu_yanzheng.feedback;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import com.example.jishu_yanzheng.config.DeviceIdProvider;
import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

public abstract class FeedbackSupport {
    /**
     * A single worker thread, so submissions queued here run one at a time in order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The 30-second call timeout caps the whole request, whatever the separate connect and read
     * limits would allow.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).callTimeout(30, TimeUnit.SECONDS).build();

    /**
     * Posts even when the callback is null, in which case ResultRunnable mode 0 drops the result.
     * The argument order here is success, message, detail, which differs from onResult2.
     */
    public static void postResult(FeedbackCallback feedbackCallback, boolean success, String message, String detail) {
        new Handler(Looper.getMainLooper()).post(new ResultRunnable(feedbackCallback, success, message, detail, 0));
    }

    /**
     * Runs on {@link #executor}. Posts the payload with the account's app session token; the same
     * account and form text give the same client_submission_id, so a resent form is not stored
     * twice. The result reaches the callback on the main thread, with the server's feedback id on
     * success.
     */
    public static void send(PetRecord record, Context context, JSONObject payload, FeedbackCallback callback) {
        try {
            // The hashed text is the user name, a newline, then the payload JSON as it is before
            // user_id and the other two fields are added.
            payload.put("user_id", record.name)
                    .put("client_submission_id", sha256Hex(record.name + "\n" + payload))
                    .put("test_account", UserSessionManager.getInstance().isUserCached(context));
            Request request = new Request.Builder()
                    .url("https://api.example/v1/feedback/submit")
                    .header("X-AMI-APP-SESSION-TOKEN", record.token)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload.toString()))
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                // An empty or non-JSON body makes the JSONObject constructor throw JSONException,
                // which the catch below turns into a failure result.
                JSONObject body = new JSONObject(response.body() == null ? "" : response.body().string());
                JSONObject data = body.optJSONObject("data");
                // Success needs an HTTP 2xx status, code 200 in the body and a data object. A
                // missing feedback_id still counts as success and yields an empty detail.
                if (response.isSuccessful() && body.optInt("code") == 200 && data != null) {
                    postResult(callback, true, "感谢你的反馈", data.optString("feedback_id", ""));
                    return;
                }
            }
            // Reached when any of those checks fails; try-with-resources has already closed the
            // response.
            postResult(callback, false, "提交失败，请检查网络后重试", "");
        } catch (Exception e) {
            // Network errors, timeouts, JSON errors and runtime exceptions all end with the same
            // retry message.
            postResult(callback, false, "提交失败，请检查网络后重试", "");
        }
    }

    /**
     * Returns the lowercase hex of the SHA-256 digest of the UTF-8 bytes, always 64 characters.
     */
    public static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : digest) {
                // Masking with 255 turns a negative byte such as -1 into 255, printed as "ff"
                // instead of a sign-extended value.
                builder.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(value & 255)));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Expects a form that has been through validate, so no field is null; a null reasonCode would
     * throw here. An empty reasonCode is sent as the feedback type instead.
     */
    public static JSONObject buildPayload(FeedbackForm feedbackForm) throws JSONException {
        // replaceFirst drops a trailing "-debug" suffix from the version name.
        JSONObject put = new JSONObject().put("download_purpose", feedbackForm.downloadPurpose).put("feedback_type", feedbackForm.feedbackType).put("reason_code", feedbackForm.reasonCode.isEmpty() ? feedbackForm.feedbackType : feedbackForm.reasonCode).put("detail", feedbackForm.detail).put("trigger_scene", feedbackForm.triggerScene).put("experience_stage", feedbackForm.experienceStage).put("pet_id", feedbackForm.petId).put("generation_attempt_id", feedbackForm.generationAttemptId).put("optimization_direction", feedbackForm.optimizationDirection).put("optimization_detail", feedbackForm.optimizationDetail).put("interest_topics", feedbackForm.interestTopics).put("interest_detail", feedbackForm.interestDetail).put("app_version_name", "3.03.17".replaceFirst("-debug$", "")).put("app_version_code", 82).put("device_id", DeviceIdProvider.getInstance().getDeviceId());
        // org.json's put removes the key when given null, so a null brand or model is replaced
        // with an empty string to keep device_brand and device_model in the payload.
        String brand = Build.BRAND;
        if (brand == null) {
            brand = "";
        }
        JSONObject withBrand = put.put("device_brand", brand);
        String model = Build.MODEL;
        return withBrand.put("device_model", model != null ? model : "");
    }
}
