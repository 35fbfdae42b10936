/*
 * Attaches an app session token to outgoing requests and manages that token around login and
 * logout. After login, issueAfterLogin reserves a pending session under the UserSessionManager
 * lock. It then hands the reservation to a background thread, which posts it to the issue endpoint
 * and stores the returned token only if commitToken accepts it. On logout, revokeOnLogout clears
 * local session state under the same lock and posts the old token to the revoke endpoint in the
 * background.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.a0_2;

import cn.bmob.v3.BmobUser;

import com.example.jishu_yanzheng.config.DeviceIdProvider;
import com.example.jishu_yanzheng.config.PetInfo;
import com.example.jishu_yanzheng.config.ShareLinks;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.utils.SessionStateLogger;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class AppSessionClient {

    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * One shared client serves both the issue and the revoke calls, so the 15-second connect and
     * 20-second read timeouts limit how long either background thread can block.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private AppSessionClient() {
    }

    /**
     * All three apply methods read the token fresh from the session on each call and add nothing
     * when it is empty. getStoredToken must not return null, because isEmpty is called on its
     * result directly.
     */
    public static void applyForm(MultipartBody.Builder builder) {
        String token = UserSessionManager.getInstance().getStoredToken();
        if (!token.isEmpty()) builder.addFormDataPart("app_session_token", token);
    }

    public static void applyForm(FormBody.Builder builder) {
        String token = UserSessionManager.getInstance().getStoredToken();
        if (!token.isEmpty()) builder.add("app_session_token", token);
    }

    public static void applyHeader(Request.Builder builder) {
        String token = UserSessionManager.getInstance().getStoredToken();
        if (!token.isEmpty()) builder.addHeader("X-AMI-APP-SESSION-TOKEN", token);
    }

    public static void issueAfterLogin(Context context) {
        UserSessionManager session = UserSessionManager.getInstance();
        PetInfo pending;
        // Holding the session lock makes the eligibility check and the pending-session reservation
        // one step relative to revokeOnLogout, which takes the same lock.
        synchronized (session) {
            pending = null;
            // Nothing is reserved unless isPrivacyAgreed returns true for the session's app
            // context.
            if (a0_2.isPrivacyAgreed(session.appContext)) {
                ShareLinks.initialize(session.appContext);
                try {
                    // Any exception from reading the current Bmob user or from
                    // createPendingSession is swallowed and treated as not eligible, so it never
                    // propagates to the login caller.
                    MyUser user = BmobUser.getCurrentUser(MyUser.class);
                    if (user != null) {
                        pending = session.createPendingSession(user.getObjectId(), user.getSessionToken());
                    }
                } catch (Exception ignored) {
                    pending = null;
                }
            }
        }
        // Null here covers several cases: no consent, no current user, a thrown exception, or
        // createPendingSession itself returning null. All of them are logged as the same skip
        // event.
        if (pending == null) {
            SessionStateLogger.logEvent(context, "app_session_issue_skipped", "not_eligible_or_pending");
            return;
        }
        PetInfo finalPending = pending;
        Thread thread = new Thread(() -> issueSessionRequest(finalPending, context, session),
                "ami-app-session-issue");
        // If the thread cannot start, the reservation is released here. Otherwise only
        // issueSessionRequest's finally block clears it, and that block would never run.
        try {
            thread.start();
        } catch (RuntimeException error) {
            session.clearPendingSession(finalPending);
            SessionStateLogger.logEvent(context, "app_session_issue_failed", error.getClass().getSimpleName());
        }
    }

    public static void revokeOnLogout(Context context) {
        UserSessionManager session = UserSessionManager.getInstance();
        String token;
        // Under the session lock, the generation counter is bumped, any pending account is
        // dropped, the logout flag is set and the stored token is removed. Code that locks the
        // session therefore sees all of these changes together.
        synchronized (session) {
            session.accountGeneration += 1L;
            session.pendingAccount = null;
            session.isLoggedOut = true;
            // The token is read before its preference entry is removed, so the revoke request
            // still has a value to send.
            token = session.getStoredToken();
            SharedPreferences prefs = session.prefs;
            // When prefs is null, only the local removal is skipped; revocation still proceeds if
            // a token was read.
            if (prefs != null) {
                prefs.edit().remove("app_session_token").apply();
            }
        }
        // Nothing is sent when no token was stored.
        if (token.isEmpty()) return;
        new Thread(() -> revokeSessionRequest(context, token),
                "ami-app-session-revoke").start();
    }

    public static String issueUrl() {
        return "https://api.example/v1/account/session/issue";
    }

    public static String revokeUrl() {
        return "https://api.example/v1/account/session/revoke";
    }

    /**
     * A failure while reading the device id yields an empty string, so the issue request is still
     * sent with an empty device_id field.
     */
    private static String safeDeviceId(Context context) {
        try {
            return DeviceIdProvider.get().getDeviceId();
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Runs on the thread started by issueAfterLogin. pending.name is sent as user_id and
     * pending.imagePath as bmob_session_token.
     */
    static void issueSessionRequest(PetInfo pending, Context context, UserSessionManager session) {
        try (Response response = HTTP.newCall(new Request.Builder()
                .url(issueUrl())
                .post(new FormBody.Builder()
                        .add("user_id", pending.name)
                        .add("bmob_session_token", pending.imagePath)
                        .add("device_id", safeDeviceId(context))
                        .build())
                .build()).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            // The body is parsed as JSON before the status is checked. A non-JSON body, such as an
            // empty one, therefore throws and is logged by the catch with the exception class name
            // instead of the HTTP code.
            JSONObject json = new JSONObject(body);
            // Success needs both a 2xx response and a JSON code of 200, with a missing code read
            // as 0. For example, HTTP 200 with {"code":500} logs "http_200_code_500".
            if (!response.isSuccessful() || json.optInt("code", 0) != 200) {
                SessionStateLogger.logEvent(context, "app_session_issue_failed",
                        "http_" + response.code() + "_code_" + json.optInt("code", 0));
                return;
            }
            JSONObject data = json.optJSONObject("data");
            // A missing data object and a missing token both become "", and a whitespace-only
            // token is rejected as well.
            String token = data == null ? "" : data.optString("app_session_token", "");
            if (token.trim().isEmpty()) {
                SessionStateLogger.logEvent(context, "app_session_issue_failed", "empty_token");
                return;
            }
            // commitToken decides whether this reservation is still current. When it returns
            // false, the token is dropped and logged as stale instead of being stored.
            if (!session.commitToken(pending, token)) {
                SessionStateLogger.logEvent(context, "app_session_issue_discarded", "stale_request");
                return;
            }
            SessionStateLogger.logEvent(context, "app_session_issued", "ok");
            SessionStateLogger.logState(context, "app_session_identity", "issued");
        } catch (Exception error) {
            SessionStateLogger.logEvent(context, "app_session_issue_failed",
                    error.getClass().getSimpleName());
        } finally {
            // Runs on every outcome, including early returns and exceptions, so the reservation
            // made in issueAfterLogin is released once the request finishes.
            session.clearPendingSession(pending);
        }
    }

    /**
     * Failures are silent. Only a completed HTTP exchange is logged, with its status code, whether
     * or not the status was a success.
     */
    static void revokeSessionRequest(Context context, String token) {
        try (Response response = HTTP.newCall(new Request.Builder()
                .url(revokeUrl())
                .post(new FormBody.Builder().add("app_session_token", token).build())
                .build()).execute()) {
            SessionStateLogger.logEvent(context, "app_session_revoked", "http_" + response.code());
        } catch (Exception ignored) {
            // Revocation is best-effort.
        }
    }
}
