/*
 * Builds authenticated POST requests that report a tap or long press on a pet. It also supplies
 * the checks a caller's retry loop needs: which interactions count, how many attempts are allowed,
 * how old an event may be, and which identity marks an event as running.
 */
package com.example.jishu_yanzheng.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class PetFeedbackEventClient {

    /**
     * One day in milliseconds, which is 86,400,000.
     */
    public static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    public static final int MAX_ATTEMPTS = 5;

    private PetFeedbackEventClient() {}

    private static boolean empty(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Only these two kinds are reported. Anything else, including null, is rejected by request.
     */
    public static boolean qualified(@Nullable String interactionKind) {
        return "pet_tap".equals(interactionKind)
                || "pet_long_press".equals(interactionKind);
    }

    public static Request request(@NonNull String baseUrl, @NonNull String username,
                                  @NonNull String sessionToken, @NonNull String feedbackKey,
                                  @NonNull String interactionKind, @NonNull String idempotencyKey,
                                  @NonNull String trafficClass) throws Exception {
        // Blank here means null or whitespace only. trafficClass and baseUrl are not checked.
        if (!qualified(interactionKind) || empty(username) || empty(sessionToken)
                || empty(feedbackKey) || empty(idempotencyKey)) {
            throw new IllegalArgumentException("invalid_feedback_event");
        }
        JSONObject body = new JSONObject()
                .put("user_id", username)
                .put("pet_id", feedbackKey)
                .put("event_type", interactionKind)
                .put("event_id", idempotencyKey)
                .put("traffic_class", trafficClass);
        return new Request.Builder()
                .url(baseUrl)
                .header("X-AMI-APP-SESSION-TOKEN", sessionToken)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        body.toString()))
                .build();
    }

    /**
     * Example: an event created at 1000 with 4 attempts may retry while now is below 86,401,000. A
     * fifth attempt, a creation time of 0 or a now earlier than creation stops it.
     */
    public static boolean retryAllowed(int attempts, long createdAtMs, long nowMs) {
        return attempts < MAX_ATTEMPTS && createdAtMs > 0L && nowMs >= createdAtMs
                && nowMs - createdAtMs < MAX_AGE_MS;
    }

    public static String runningIdentity(@Nullable String feedbackKey, @Nullable String eventId) {
        // Events under the custom_local_pet key are told apart by event id, and all others use the
        // feedback key. Null becomes empty, and anything else is trimmed.
        String identity = "custom_local_pet".equals(feedbackKey) ? eventId : feedbackKey;
        return identity == null ? "" : identity.trim();
    }
}
