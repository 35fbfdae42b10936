package com.example.jishu_yanzheng.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.PetFeedbackEventClient;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends one tap or long-press on the running pet to the feedback server. Each event keeps its own
 * event_id across retries, so the server counts it once; failed sends are retried within
 * PetFeedbackEventClient's limits (5 attempts, 24 h).
 */
public final class PetFeedbackEventWorker extends Worker {
    public static final String BASE_URL = "https://api.example/v1/pet/feedback/event";
    static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();

    public PetFeedbackEventWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /** An empty owner or pet, or a kind other than pet_tap / pet_long_press, sends nothing. */
    public static void enqueue(Context context, String owner, String petId, String kind) {
        if (owner == null || owner.trim().isEmpty() || petId == null || petId.trim().isEmpty()
                || !PetFeedbackEventClient.qualified(kind)) {
            return;
        }
        Data data = new Data.Builder()
                .putString("owner", owner.trim())
                .putString("pet_id", petId.trim())
                .putString("kind", kind)
                .putString("event_id", UUID.randomUUID().toString())
                .putLong("created_at", System.currentTimeMillis())
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PetFeedbackEventWorker.class)
                .setInputData(data)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        String owner = input.getString("owner");
        long createdAt = input.getLong("created_at", 0L);
        UserSessionManager session = UserSessionManager.getInstance();
        // An event belongs to the account that made it; after a switch of account it is dropped.
        if (owner == null || !owner.equals(session.getUserId())) return Result.failure();
        String token = session.getStoredToken();
        String trafficClass = session.isUserCached(getApplicationContext()) ? "test" : "organic";
        try (Response response = httpClient.newCall(PetFeedbackEventClient.request(BASE_URL, owner,
                token == null ? "" : token, input.getString("pet_id"), input.getString("kind"),
                input.getString("event_id"), trafficClass)).execute()) {
            int status = response.code();
            if (response.isSuccessful()) {
                String body = response.body() == null ? "" : response.body().string();
                if (body.isEmpty() || new JSONObject(body).optInt("code", 200) == 200) return Result.success();
            } else if (status >= 400 && status < 500 && status != 408 && status != 429) {
                // Refused (bad request, session no longer valid): sending it again cannot help.
                return Result.failure();
            }
        } catch (IllegalArgumentException invalid) {
            return Result.failure();
        } catch (Exception error) {
            // Network and parse errors fall through to a retry.
        }
        return PetFeedbackEventClient.retryAllowed(getRunAttemptCount() + 1, createdAt, System.currentTimeMillis())
                ? Result.retry() : Result.failure();
    }
}
