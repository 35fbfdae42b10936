/*
 * Asks the server to delete one pet package for a user and maps the reply to a WorkManager result:
 * success, permanent failure or retry.
 */
package com.example.jishu_yanzheng.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class PetDeletionTombstoneWorker extends Worker {
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by all runs. The 60-second call timeout caps the whole request even where the
     * connect, write and read limits would allow longer.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .build();

    public PetDeletionTombstoneWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        String packageId = trim(getInputData().getString("package_id"));
        String userId = trim(getInputData().getString("user_id"));
        String userPhone = trim(getInputData().getString("user_phone"));
        // Missing or blank ids fail at once with no request. A blank phone is still sent as an
        // empty string.
        if (packageId.isEmpty() || userId.isEmpty()) return Result.failure();
        try {
            JSONObject payload = new JSONObject();
            payload.put("user_id", userId);
            payload.put("user_phone", userPhone);
            payload.put("package_id", packageId);
            Request request = new Request.Builder()
                    .url("https://pets.example/v1/account/pet/delete")
                    .post(RequestBody.create(jsonMediaType, payload.toString()))
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                String body = response.body() == null ? "" : response.body().string();
                // The body is read before the status check. Non-2xx replies retry only for 429 or
                // 5xx, so a 404 fails permanently.
                if (!response.isSuccessful()) {
                    return response.code() >= 500 || response.code() == 429
                            ? Result.retry() : Result.failure();
                }
                JSONObject root = new JSONObject(body);
                JSONObject data = root.optJSONObject("data");
                int deleted = data == null ? 0 : data.optInt("deleted", 0);
                boolean tombstoneWritten = data != null && data.optBoolean("tombstone_written", false);
                // A 2xx reply counts as done only when its JSON code is 200 and it reports a
                // deletion or a written tombstone.
                if (root.optInt("code") == 200 && (deleted > 0 || tombstoneWritten)) return Result.success();
                String message = root.optString("message", "");
                // Otherwise, a message containing token, auth or forbidden is final, and any other
                // message is retried.
                return message.contains("token") || message.contains("auth") || message.contains("forbidden")
                        ? Result.failure() : Result.retry();
            }
        } catch (Exception exception) {
            // Network errors, timeouts and unparseable bodies all end here and are retried, with
            // no attempt limit in this method.
            return Result.retry();
        }
    }

    @NonNull
    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
