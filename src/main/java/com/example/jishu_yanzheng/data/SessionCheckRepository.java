/*
 * Asks a remote endpoint whether the signed-in user's session tokens are still valid, then reports
 * the answer to a callback. check reads the current session token, the stored app token and the
 * user id from UserSessionManager on the caller's thread. runCheck then posts them as a multipart
 * form on a new thread and turns the JSON reply into a Result. A Result's valid flag has three
 * states: true or false when the server gives a boolean, and null when the outcome is unknown.
 * confirmsInvalid and matches let callers compare a result with an earlier result or with current
 * credentials, and throttlePreferenceKey names a preference entry per user and token.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.utils.SessionStateLogger;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class SessionCheckRepository {
    /**
     * Called on the caller's thread when no user id can be obtained, and otherwise on the
     * background check thread.
     */
    public interface Callback {
        void onResult(Result result);
    }

    public static final class Result {
        /**
         * Null means unknown: there was no user, the request failed, the server was unreachable,
         * or the reply had no boolean. The constructor turns a null reason into "" and trims the
         * ids.
         */
        public final Boolean valid;
        public final String reason;
        public final String checkedToken;
        public final String checkedUserId;

        public Result(Boolean valid, String reason, String checkedToken, String checkedUserId) {
            this.valid = valid;
            this.reason = reason == null ? "" : reason;
            this.checkedToken = normalize(checkedToken);
            this.checkedUserId = normalize(checkedUserId);
        }

        /**
         * True only when both results are an explicit FALSE for the same trimmed token and user
         * id. An unknown (null) result on either side never confirms.
         */
        public boolean confirmsInvalid(Result earlier) {
            return earlier != null && Boolean.FALSE.equals(earlier.valid)
                    && Boolean.FALSE.equals(valid) && checkedToken.equals(earlier.checkedToken)
                    && checkedUserId.equals(earlier.checkedUserId);
        }

        /**
         * Both sides are trimmed first, so a null argument matches a stored "".
         */
        public boolean matches(String token, String userId) {
            return checkedToken.equals(normalize(token))
                    && checkedUserId.equals(normalize(userId));
        }
    }

    /**
     * These are 6 hours, 30 minutes and 2.5 seconds, in milliseconds.
     */
    public static final long HEALTHY_CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    public static final long UNKNOWN_RETRY_INTERVAL_MS = 30L * 60L * 1000L;
    public static final long INVALID_CONFIRM_DELAY_MS = 2500L;
    /**
     * One client with fixed connect, read and write timeouts is shared by every check.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    private SessionCheckRepository() {}

    public static void check(Context context, Callback callback) {
        // Null tokens are normalized to "" so the emptiness tests in runCheck stay safe.
        String bmobToken = normalize(UserSessionManager.getInstance().getCurrentSessionToken());
        String appToken = normalize(UserSessionManager.getInstance().getStoredToken());
        String userId;
        try {
            userId = normalize(UserSessionManager.getInstance().requireUserId(context));
        } catch (Exception exception) {
            callback.onResult(new Result(null, "no_user", bmobToken, ""));
            return;
        }
        // A new thread is started for each call, so the blocking network call never runs on the
        // caller's thread.
        Thread thread = new Thread(() -> runCheck(bmobToken, appToken, callback, userId, context), "ami-session-check");
        thread.start();
    }

    static void runCheck(String bmobToken, String appToken, Callback callback, String requestUserId, Context context) {
        try {
            // Only when both tokens are empty is a definite false returned, and no request is
            // sent.
            if (bmobToken.isEmpty() && appToken.isEmpty()) {
                callback.onResult(new Result(false, "no_token", bmobToken, requestUserId));
                return;
            }
            MultipartBody.Builder body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("bmob_session_token", bmobToken)
                    .addFormDataPart("user_id", requestUserId);
            // The session token and user id are always sent, even when empty, but the app token is
            // added only when present.
            if (!appToken.isEmpty()) body.addFormDataPart("app_session_token", appToken);
            Request request = new Request.Builder()
                    .url("https://api.example/v1/account/session/check")
                    .post(body.build())
                    .build();
            try (Response response = HTTP.newCall(request).execute()) {
                String responseBody = response.body() == null ? "" : response.body().string();
                // An empty or non-JSON body makes JSONObject throw, so such a reply ends in the
                // catch as "unreachable", not "request_failed".
                JSONObject root = new JSONObject(responseBody);
                JSONObject data = root.optJSONObject("data");
                // A non-2xx status, a missing or non-200 "code" (a missing one reads as 0), or a
                // missing "data" object counts as unknown.
                if (!response.isSuccessful() || root.optInt("code", 0) != 200 || data == null) {
                    callback.onResult(new Result(null, "request_failed", bmobToken, requestUserId));
                    return;
                }
                Object validValue = data.opt("valid");
                // Only a JSON boolean counts as an answer. A string "false" or a number gives
                // null.
                Boolean valid = validValue instanceof Boolean ? (Boolean) validValue : null;
                // Only a fingerprint of the token is logged, never the raw value.
                SessionStateLogger.record(context, "session_check_result",
                        "app_token_sent=" + !appToken.isEmpty()
                                + " valid=" + valid
                                + " checked_bmob_fp="
                                + SessionStateLogger.fingerprint(bmobToken));
                callback.onResult(new Result(valid, data.optString("reason", ""), bmobToken, requestUserId));
            }
        } catch (Exception exception) {
            // Network errors, timeouts, parse errors and exceptions thrown by the callback or the
            // logger all end here as an unknown result.
            callback.onResult(new Result(null, "unreachable", bmobToken, requestUserId));
        }
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * 根据用户 ID 和令牌生成下次校验时间的偏好设置键
     * @param token Bmob 令牌
     * @param userId 用户 ID
     * @return 偏好设置键
     */
    public static String throttlePreferenceKey(String token, String userId) {
        // The user id and token are trimmed, joined with a newline and hashed into a name-based
        // UUID. This keeps the raw token out of the key, and ids that differ only in surrounding
        // whitespace map to the same key.
        return "next_check_at_" + UUID.nameUUIDFromBytes(
                (normalize(userId) + "\n" + normalize(token)).getBytes(StandardCharsets.UTF_8));
    }
}
