/*
 * Sends pet cover image generation requests and job status polls to a fixed HTTPS service, and
 * binds each call to a Session captured from UserSessionManager. A caller first gets a Session
 * through capture, which pairs the signed-in account with the current session token under the
 * manager's lock. The start and status methods then build a request and pass it to execute, which
 * adds auth headers and unwraps the JSON data object. Session.requireCurrent is checked again
 * before sending, after the response arrives and before returning, so a login change at any of
 * these points surfaces as IOException "login_changed" instead of a result for another account.
 */
package com.example.jishu_yanzheng.data;

import android.net.Uri;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Cover generation requests bound to a captured login session. */
public final class CoverGenerationClient {
    /**
     * One client serves every call from this class. Connecting is limited to 10 s and the whole
     * call to 45 s, with no automatic retry and no redirect following. A 3xx reply therefore
     * reaches execute as an unsuccessful response and becomes, for example, "cover_http_302".
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    /**
     * Fixed snapshot of the account and token that a chain of requests keeps using; the only
     * public constructor sets base to the service URL.
     */
    public static final class Session {
        public final PetRecord account;
        public final String base;
        /**
         * Read only by the header and form helpers; it may be empty, and then the account's app
         * session token must carry the auth.
         */
        private final String bmobToken;
        public Session(PetRecord account, String bmobToken) {
            this(account, bmobToken, "https://service.example");
        }
        private Session(PetRecord account, String bmobToken, String base) {
            this.account = account;
            this.bmobToken = bmobToken;
            this.base = base;
        }
        /**
         * The user id header is always sent. A non-empty account.appSessionToken is sent as the app
         * session token and wins over bmobToken. With neither, this fails before any request is
         * made.
         */
        public void applyHeader(Request.Builder request) throws IOException {
            // Checked first, so no header is written for an account that is no longer signed in.
            requireCurrent();
            request.header("X-AMI-USER-ID", account.name);
            if (!account.appSessionToken.isEmpty()) request.header("X-AMI-APP-SESSION-TOKEN", account.appSessionToken);
            else if (!bmobToken.isEmpty()) request.header("X-AMI-BMOB-SESSION-TOKEN", bmobToken);
            else throw new IOException("account_auth_unavailable");
        }
        /**
         * Form counterpart of applyHeader: bmob_session_token is always added, even when empty,
         * and app_session_token follows only when it is non-empty. With both empty, the empty part
         * has already been added, but the exception stops the form from being sent.
         */
        public void applyForm(MultipartBody.Builder form) throws IOException {
            requireCurrent();
            form.addFormDataPart("bmob_session_token", bmobToken);
            if (!account.appSessionToken.isEmpty()) form.addFormDataPart("app_session_token", account.appSessionToken);
            else if (bmobToken.isEmpty()) throw new IOException("account_auth_unavailable");
        }
        /**
         * Fails when base differs from the service URL or the manager no longer matches the
         * captured account; every network path in this class calls it, some of them more than
         * once.
         */
        public void requireCurrent() throws IOException {
            if (!base.equals("https://service.example")
                    || !UserSessionManager.getInstance().matchesSession(account))
                throw new IOException("login_changed");
        }
        /**
         * runIfCurrent only reports whether the task ran, so holder carries the task's exception
         * out. A false result maps to "login_changed", and a stored exception is rethrown
         * unchanged.
         */
        public void runCurrent(Checked body) throws Exception {
            Exception[] holder = new Exception[1];
            boolean ran = UserSessionManager.getInstance().runIfCurrent(account,
                    new MultiArgTask(this, body, holder, 8));
            if (!ran) throw new IOException("login_changed");
            if (holder[0] != null) throw holder[0];
        }

        /**
         * Checks the session on both sides of body, so a login switch during body is also
         * reported. Any exception, including one from these checks, is stored in holder[0] instead
         * of propagating.
         */
        static void runCheckedCapturing(Session session, Checked body, Exception[] holder) {
                try {
                    session.requireCurrent();
                    body.run();
                    session.requireCurrent();
                } catch (Exception error) {
                    holder[0] = error;
                }
        }
    }

    public interface Checked { void run() throws Exception; }

    private CoverGenerationClient() {}

    /**
     * The current snapshot must exist and carry exactly this name, otherwise "login_changed". The
     * nested capture locks the same manager, which Java allows because monitors are reentrant.
     */
    public static Session capture(String account) throws IOException {
        UserSessionManager m = UserSessionManager.getInstance();
        synchronized (m) {
            PetRecord expected = m.getSessionSnapshot();
            if (expected == null || !expected.name.equals(account)) throw new IOException("login_changed");
            return capture(expected);
        }
    }

    /**
     * Matching the account and reading the token under one lock of the manager keeps the pair
     * consistent: the token cannot come from a session that replaced expected between the two
     * reads.
     */
    public static Session capture(PetRecord expected) throws IOException {
        UserSessionManager m = UserSessionManager.getInstance();
        synchronized (m) {
            if (!m.matchesSession(expected)) throw new IOException("login_changed");
            Session s = new Session(expected, m.getCurrentSessionToken());
            s.requireCurrent();
            return s;
        }
    }

    /**
     * Delegates with an empty prompt. Like the next overload, it ends in the Session variant that
     * has no base asset id, which throws "cover_appearance_id_required" without making a request.
     */
    public static JSONObject start(File source, String serverPetId, String account, String requestId)
            throws Exception {
        return start(source, serverPetId, account, requestId, "");
    }

    public static JSONObject start(File source, String serverPetId, String expected, String requestId,
                                   String prompt) throws Exception {
        return start(source, serverPetId, capture(expected), requestId, prompt);
    }

    public static JSONObject start(File source, String serverPetId, Session s,
                                   String requestId, String prompt) throws Exception {
        throw new IOException("cover_appearance_id_required");
    }

    /**
     * Checks run in this order: session, pet id, base asset id, request id. All of them come
     * before the form is built, so a bad id fails before source is added to any request.
     */
    public static JSONObject start(File source, String serverPetId, String baseAssetId,
                                   Session s, String requestId, String prompt) throws Exception {
        s.requireCurrent();
        AssetIds.requireServerId(serverPetId);
        AssetIds.requireServerId(baseAssetId);
        if (!AssetIds.isRequestId(requestId)) throw new IOException("cover_request_id_invalid");
        // The image part's type depends only on the file name: "Cover.WEBP" lowercases to end in
        // ".webp" and is sent as image/webp, while "cover.jpg" is labelled image/png. A null
        // prompt is sent as an empty field.
        MultipartBody.Builder form = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("mode", "cover")
                .addFormDataPart("pet_id", serverPetId)
                .addFormDataPart("base_asset_id", baseAssetId)
                .addFormDataPart("user_id", s.account.name)
                .addFormDataPart("request_id", requestId)
                .addFormDataPart("prompt", prompt == null ? "" : prompt)
                .addFormDataPart("image", source.getName(), RequestBody.create(
                        MediaType.parse(source.getName().toLowerCase(Locale.ROOT).endsWith(".webp")
                                ? "image/webp" : "image/png"), source));
        // Auth fields are appended last, after all payload parts.
        s.applyForm(form);
        return execute(new Request.Builder().url(s.base + "/v1/pet/image/start").post(form.build()), s);
    }

    public static JSONObject status(String jobId, String expected) throws Exception {
        return status(jobId, capture(expected));
    }

    /**
     * Both query values go through Uri.encode, so a job id containing & or = cannot add query
     * parameters.
     */
    public static JSONObject status(String jobId, Session s) throws Exception {
        return execute(new Request.Builder()
                .url(s.base + "/v1/pet/image/status?job_id=" + Uri.encode(jobId)
                        + "&user_id=" + Uri.encode(s.account.name)).get(), s);
    }

    public static JSONObject generateStatus(String jobId, String expected) throws Exception {
        return generateStatus(jobId, capture(expected));
    }

    /**
     * Same endpoint as generateStatus plus children_only=1. Neither generate query sends user_id,
     * so the account travels only in the X-AMI-USER-ID header.
     */
    public static JSONObject generateChildrenStatus(String jobId, Session s) throws Exception {
        return execute(new Request.Builder()
                .url(s.base + "/v1/pet/generate/status?job_id=" + Uri.encode(jobId)
                        + "&children_only=1").get(), s);
    }

    public static JSONObject generateStatus(String jobId, Session s) throws Exception {
        return execute(new Request.Builder()
                .url(s.base + "/v1/pet/generate/status?job_id=" + Uri.encode(jobId)).get(), s);
    }

    /**
     * applyHeader can throw before any network traffic. Every request sent through here also
     * carries X-AMI-GENERATION-DELIVERY.
     */
    private static JSONObject execute(Request.Builder request, Session s) throws Exception {
        s.applyHeader(request);
        request.header("X-AMI-GENERATION-DELIVERY", "1");
        try (Response r = HTTP.newCall(request.build()).execute()) {
            // A login change while waiting for the reply discards the response before it is
            // parsed.
            s.requireCurrent();
            // Only 2xx responses pass; for example, a 401 becomes IllegalStateException
            // "cover_http_401".
            if (!r.isSuccessful()) throw new IllegalStateException("cover_http_" + r.code());
            JSONObject body = new JSONObject(r.body() == null ? "{}" : r.body().string());
            // A missing code counts as 200, so only an explicit non-200 code fails, with the
            // body's message or "cover_failed".
            if (body.optInt("code", 200) != 200)
                throw new IllegalStateException(body.optString("message", "cover_failed"));
            JSONObject data = body.optJSONObject("data");
            if (data == null) throw new IllegalStateException("cover_response_missing");
            // This last check covers the time spent reading and parsing the body.
            s.requireCurrent();
            return data;
        }
    }
}
