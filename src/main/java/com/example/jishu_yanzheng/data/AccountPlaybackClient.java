/*
 * Keeps a pet's per-appearance playback settings in sync with an account server over HTTP. Writes
 * are built as JSON mutations and stored in SharedPreferences under a hashed key before they are
 * sent on a shared two-thread pool. The stored copy is removed only after the server's reply
 * echoes the mutation exactly, so a failed or unconfirmed send can be resent later with the same
 * request id. A fetch sends a GET with no mutation and checks the returned snapshot instead. The
 * session is checked again after every network call, and callbacks are routed through
 * UserSessionManager.runIfCurrent.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountPlaybackClient {
    /**
     * onConflict receives the server's data from a 409 reply together with the local mutation that
     * was rejected.
     */
    public interface Callback { void onSuccess(JSONObject payload); void onFailure(String code); void onConflict(JSONObject authoritative, JSONObject local); }
    /**
     * Every call in the process shares this pool, so at most two playback requests are in flight
     * at once; later ones wait in the pool's queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    /**
     * The 30-second limit covers the whole call, including reading the response body, not just the
     * connect step.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Each entry maps a pendingKey hash to the text of one mutation, so an appearance has at most
     * one pending mutation and a newer one overwrites the older.
     */
    private static final String PREFS = "account_playback_pending_v1";
    /**
     * runRequest takes its sender through this interface; in production it is executeRequest.
     */
    public interface Transport { Reply send(Request request) throws Exception; }
    /**
     * code is either the HTTP status or the "code" field of a 2xx body (see executeRequest); data
     * may be null.
     */
    public static final class Reply {
        final int code; final JSONObject data;
        public Reply(int code, JSONObject data) { this.code = code; this.data = data; }
    }
    private AccountPlaybackClient() {}

    /**
     * Checks run in order: network exception types, then SSL, then the message is passed through
     * when it is a known code, else the exception type decides. For example,
     * IOException("playback_http_503") returns itself, "playback_http_600" fails the pattern, and
     * IOException("boom") becomes playback_sync_unavailable.
     */
    public static String failureCode(Exception error) {
        if (error instanceof SocketTimeoutException || error instanceof UnknownHostException
                || error instanceof ConnectException || error instanceof NoRouteToHostException) return "playback_network_unavailable";
        if (error instanceof SSLException) return "playback_secure_connection_failed";
        String code = error.getMessage();
        if (code != null && code.matches("playback_http_[1-5][0-9]{2}")) return code;
        if (code != null) switch (code) {
            case "playback_identity_conflict", "invalid_playback_snapshot", "invalid_playback_receipt",
                    "invalid_playback_idle_schema_receipt", "account_auth_unavailable" -> { return code; }
            default -> {}
        }
        return error instanceof JSONException ? "playback_invalid_response" : "playback_sync_unavailable";
    }

    /**
     * A null mutation makes request() build a GET; nothing is stored or cleared, and the reply is
     * checked as a full snapshot.
     */
    public static void fetch(Context context, PetRecord pet, String petId, Callback callback) {
        submit(context, pet, petId, null, callback);
    }

    public static void update(Context context, PetRecord pet, String petId, String appearanceId,
                              long expectedRevision, JSONObject config, Callback callback) {
        update(context, pet, petId, appearanceId, expectedRevision, config, false, callback);
    }

    /**
     * Each call gets a fresh request id. IOException messages such as invalid_idle_default_restore
     * or playback_pending_write_failed reach the callback unchanged. Any other error becomes
     * invalid_playback_mutation. If the session no longer matches, nothing is stored, sent or
     * reported.
     */
    public static void update(Context context, PetRecord pet, String petId, String appearanceId, long expectedRevision,
                              JSONObject config, boolean restoreDefault, Callback callback) {
        try {
            // The config is copied into the mutation up front; the same mutation is the persisted retry record.
            JSONObject mutation = mutation(appearanceId, expectedRevision, config, AssetIds.newRequestId("PLAYBACK"));
            markDefaultRestore(mutation, restoreDefault);
            queueMutation(context, pet, petId, mutation, callback);
        } catch (Exception error) {
            fail(pet, callback, error instanceof IOException ? error.getMessage() : "invalid_playback_mutation");
        }
    }

    /**
     * Same store-then-send path as update, with a deletion mutation. A bad id or a negative
     * revision is reported as invalid_playback_deletion, or as the IOException's own message.
     */
    public static void remove(Context context, PetRecord pet, String petId, String appearanceId,
                              long expectedRevision, Callback callback) {
        try {
            queueMutation(context, pet, petId, deletionMutation(appearanceId, expectedRevision), callback);
        } catch (Exception error) {
            fail(pet, callback, error instanceof IOException ? error.getMessage() : "invalid_playback_deletion");
        }
    }

    /**
     * Each part is hashed as "length:value", so ("ab","c") and ("a","bc") give different keys;
     * "app" feeds "3:app". The result is 64 lowercase hex characters. Any failure, including a
     * rejected id or a null part, becomes IllegalArgumentException("invalid_playback_scope").
     * Because this is not an IOException, update reports it as invalid_playback_mutation.
     */
    public static String pendingKey(String origin, String scope, String petId, String appearanceId) {
        try {
            AssetIds.requireServerId(petId); AssetIds.requireServerId(appearanceId);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String value : new String[]{origin, scope, petId, appearanceId}) {
                digest.update((value.length() + ":" + value).getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder key = new StringBuilder();
            // Masking keeps negative bytes at two digits: byte -1 prints as "ff", not "ffffffff".
            for (byte item : digest.digest()) key.append(String.format(Locale.US, "%02x", item & 0xff));
            return key.toString();
        } catch (Exception error) {
            throw new IllegalArgumentException("invalid_playback_scope", error);
        }
    }

    /**
     * The flag is read as soon as runIfCurrent returns. It stays false unless the task has set it
     * by then, for example when the session does not match.
     */
    public static boolean hasPending(Context context, PetRecord pet, String petId, String appearanceId) {
        boolean[] found = new boolean[1];
        UserSessionManager.getInstance().runIfCurrent(pet, new DispatchTask(found, context, pet, petId, appearanceId, 1));
        return found[0];
    }

    /**
     * It uses the same fixed origin and pet.name scope as queueMutation, so it finds exactly the
     * entries that method writes.
     */
    static void checkPendingExists(boolean[] found, Context context, PetRecord pet, String petId, String appearanceId) {
        found[0] = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE).contains(pendingKey("https://app.example", pet.name, petId, appearanceId));
    }

    public static JSONObject readPending(Context context, PetRecord pet, String petId, String appearanceId) {
        JSONObject[] pending = new JSONObject[1];
        UserSessionManager.getInstance().runIfCurrent(pet, new DispatchTask(context, pet, petId, appearanceId, pending, 2));
        return pending[0];
    }

    /**
     * A missing entry, unparsable text or a rejected id all leave pending[0] null.
     */
    static void loadPending(Context context, PetRecord pet, String petId, String appearanceId, JSONObject[] pending) {
        try {
            String encoded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(
                    pendingKey("https://app.example", pet.name, petId, appearanceId), "");
            if (!encoded.isEmpty()) pending[0] = new JSONObject(encoded);
        } catch (Exception ignored) { pending[0] = null; }
    }

    public static boolean enqueuePersisted(Context context, PetRecord pet, String petId, String appearanceId,
            long expectedRevision, JSONObject config, boolean deleted, String requestId, Callback callback) {
        return enqueuePersisted(context, pet, petId, appearanceId, expectedRevision, config, deleted,
                requestId, false, callback);
    }

    /**
     * Rebuilds a known intent with the caller's own request id, so a resend can be matched against
     * a receipt for the earlier id. Returns true once the mutation is stored and handed to submit.
     * Returns false on a session mismatch, which is silent, or on an error, which is also
     * reported.
     */
    public static boolean enqueuePersisted(Context context, PetRecord pet, String petId, String appearanceId,
            long expectedRevision, JSONObject config, boolean deleted, String requestId, boolean restoreDefault,
            Callback callback) {
        try {
            JSONObject mutation = deleted
                    ? deletionMutation(appearanceId, expectedRevision, requestId)
                    : mutation(appearanceId, expectedRevision, config, requestId);
            markDefaultRestore(mutation, restoreDefault);
            return queueMutation(context, pet, petId, mutation, callback);
        } catch (Exception error) {
            fail(pet, callback, error instanceof IOException ? error.getMessage() : "invalid_playback_intent");
            return false;
        }
    }

    /**
     * Adds the idle schema marker to a non-deleted restore mutation.
     * A restore whose config carries an idle action is rejected.
     */
    public static void markDefaultRestore(JSONObject mutation, boolean restore) throws Exception {
        // Deletions carry no config and are left unmarked. The value 1 written below is the only
        // version that validateData and supportsIdleSelection accept.
        if (!restore || mutation.optBoolean("deleted")) return;
        JSONObject config = mutation.getJSONObject("config");
        if (config.has("idle_action_id")) throw new IOException("invalid_idle_default_restore");
        mutation.put("idle_selection_schema_version", 1);
    }

    /**
     * Resends the stored text as it is, including its original request_id, so the receipt check in
     * validateData still lines up. A missing entry reports no_pending_playback. Bad JSON or a
     * rejected key reports invalid_pending_playback. A session mismatch returns without a
     * callback.
     */
    public static void retryPending(Context context, PetRecord pet, String petId, String appearanceId, Callback callback) {
        try {
            if (!UserSessionManager.getInstance().matchesSession(pet)) return;
            String encoded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(
                    pendingKey("https://app.example", pet.name, petId, appearanceId), "");
            if (encoded.isEmpty()) {
                fail(pet, callback, "no_pending_playback");
                return;
            }
            submit(context, pet, petId, new JSONObject(encoded), callback);
        } catch (Exception ignored) {
            fail(pet, callback, "invalid_pending_playback");
        }
    }

    /**
     * Failures are never delivered directly; they go through runIfCurrent with a dispatcher.
     */
    private static void fail(PetRecord pet, Callback callback, String code) {
        UserSessionManager.getInstance().runIfCurrent(
                pet, new CallbackDispatcher(callback, 4, code));
    }

    /**
     * This helper and the ones after it call the callback on whatever thread runs them, with no
     * session check of their own.
     */
    static void notifyFailure(Callback callback, String code) {
        callback.onFailure(code);
    }

    static void notifyFailureFromException(Callback callback, Exception error) {
        callback.onFailure(failureCode(error));
    }

    static void failIdleUnsupported(Callback callback) {
        callback.onFailure("idle_selection_not_supported");
    }

    static void notifyConflict(Callback callback, Reply reply, JSONObject mutation) {
        callback.onConflict(reply.data, mutation);
    }

    /**
     * Shape: {"request_id", "appearance_id", "expected_revision", "config"}. The config is rebuilt
     * from its text, so later edits to the caller's object do not change the stored or sent
     * mutation. Null config, a negative revision or a malformed request id throw
     * invalid_playback_mutation.
     */
    public static JSONObject mutation(String appearanceId, long expectedRevision, JSONObject config, String requestId)
            throws Exception {
        AssetIds.requireServerId(appearanceId);
        if (expectedRevision < 0 || config == null || !AssetIds.isRequestId(requestId))
            throw new IOException("invalid_playback_mutation");
        return new JSONObject().put("request_id", requestId).put("appearance_id", appearanceId)
                .put("expected_revision", expectedRevision).put("config", new JSONObject(config.toString()));
    }

    public static JSONObject deletionMutation(String appearanceId, long expectedRevision) throws Exception {
        return deletionMutation(appearanceId, expectedRevision, AssetIds.newRequestId("PLAYBACK"));
    }

    /**
     * config is set to JSONObject.NULL rather than left out. This keeps requiresIdleCapability
     * false for deletions, because optJSONObject yields null.
     */
    public static JSONObject deletionMutation(String appearanceId, long expectedRevision, String requestId)
            throws Exception {
        AssetIds.requireServerId(appearanceId);
        if (expectedRevision < 0 || !AssetIds.isRequestId(requestId))
            throw new IOException("invalid_playback_revision");
        return new JSONObject().put("request_id", requestId).put("appearance_id", appearanceId)
                .put("expected_revision", expectedRevision).put("deleted", true).put("config", JSONObject.NULL);
    }

    /**
     * Sends the request on the IO pool. The pending mutation is cleared only after the server's
     * reply has been validated.
     */
    private static void submit(Context context, PetRecord pet, String petId, JSONObject mutation, Callback callback) {
        UserSessionManager session = UserSessionManager.getInstance();
        // The session token is read on the calling thread at submit time, and the application
        // context keeps the pool task from holding an Activity. Inside the task the token travels
        // as bmobToken.
        if (!session.matchesSession(pet)) return;
        String token = session.getCurrentSessionToken();
        SharedPreferences pending = context.getApplicationContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        IO.execute(new PlaybackTask(pet, token, petId, mutation, session, pending, callback));
    }

    /**
     * Between every send and every callback, a failed session check makes the method return
     * silently. Any exception, including a failed validation, goes to CallbackDispatcher, and the
     * pending entry stays stored for a retry.
     */
    public static void runRequest(UserSessionManager session, PetRecord pet, SharedPreferences pending,
                                  String origin, String petId, JSONObject mutation, Request request,
                                  Callback callback, Transport transport) {
        try {
            if (!session.matchesSession(pet)) return;
            if (requiresIdleCapability(mutation)) {
                // The probe is the same URL sent as a GET with no body, and its reply is checked
                // as a full snapshot before the capability is read.
                Reply snapshot = transport.send(request.newBuilder().get().build());
                if (!session.matchesSession(pet)) return;
                if (snapshot.code != 200) throw new IOException("playback_http_" + snapshot.code);
                validateData(snapshot.data, petId, null);
                // Idle mutations are only sent to a server that reports idle schema version 1.
                if (!supportsIdleSelection(snapshot.data)) {
                    // The mutation is not sent here and its pending entry is kept.
                    session.runIfCurrent(pet, new SingleArgTask(callback, 0));
                    return;
                }
            }
            Reply reply = transport.send(request);
            if (!session.matchesSession(pet)) return;
            // Only writes treat 409 as a conflict, and the stored mutation is left in place. A 409
            // on a fetch falls through to playback_http_409.
            if (reply.code == 409 && mutation != null) {
                // Conflict: the caller gets the server's data together with the local mutation.
                session.runIfCurrent(pet, new MultiArgTask(callback, reply, mutation, 0));
                return;
            }
            // A 2xx whose body carries a different "code" also lands here; for example, body code
            // 500 gives playback_http_500.
            if (reply.code != 200) throw new IOException("playback_http_" + reply.code);
            validateData(reply.data, petId, mutation);
            // The fully qualified name is needed because the nested PlaybackTask below shadows the
            // top-level class with the same name.
            session.runIfCurrent(pet, new com.example.jishu_yanzheng.data.PlaybackTask(
                    mutation, origin, pet, petId, pending, callback, reply));
        } catch (Exception error) {
            session.runIfCurrent(pet, new CallbackDispatcher(callback, 3, error));
        }
    }

    static void clearPendingAndSucceed(JSONObject mutation, String origin, PetRecord pet, String petId,
            SharedPreferences pending, Callback callback, Reply reply) {
        // A fetch has no mutation, so it succeeds without touching storage. A write succeeds only
        // once its stored copy is gone.
        if (mutation == null || clearPending(origin, pet, petId, mutation, pending)) callback.onSuccess(reply.data);
        else callback.onFailure("playback_pending_clear_failed");
    }

    /**
     * With no mutation, the data is checked as a snapshot. Appearance ids must be unique and
     * server-shaped, and revisions must be at least 0. A deleted item's config must be null or
     * absent, and a live item's config must be an object. With a mutation, the data must be a
     * receipt that echoes it.
     */
    public static void validateData(JSONObject data, String petId, JSONObject mutation) throws Exception {
        if (data == null || !petId.equals(data.optString("pet_id")))
            throw new IOException("playback_identity_conflict");
        if (mutation == null) {
            JSONArray appearances = data.getJSONArray("appearances"); HashSet<String> ids = new HashSet<>();
            for (int i = 0; i < appearances.length(); i++) {
                JSONObject item = appearances.getJSONObject(i);
                if (!ids.add(AssetIds.requireServerId(item.getString("appearance_id"))) || item.getLong("revision") < 0
                        || item.optBoolean("deleted", false) && !item.isNull("config")
                        || !item.optBoolean("deleted", false) && item.optJSONObject("config") == null)
                    throw new IOException("invalid_playback_snapshot");
            }
            return;
        }
        // The marker is only checked when the mutation sent one; both the sent and the received
        // value must be an integral 1.
        if (mutation.has("idle_selection_schema_version")) {
            Object sent = mutation.get("idle_selection_schema_version"); Object received = data.opt("idle_selection_schema_version");
            if (!(sent instanceof Integer || sent instanceof Long) || ((Number) sent).longValue() != 1
                    || !(received instanceof Integer || received instanceof Long)
                    || ((Number) received).longValue() != 1)
                throw new IOException("invalid_playback_idle_schema_receipt");
        }
        // For example, expected_revision 4 requires revision 5 in the receipt. Long.MAX_VALUE is
        // refused because adding one would overflow. A deletion receipt must carry an explicit
        // null config, and a live receipt's config must match the sent one under sameJson.
        if (!mutation.getString("appearance_id").equals(data.optString("appearance_id"))
                || !mutation.getString("request_id").equals(data.optString("request_id"))
                || !(data.opt("deleted") instanceof Boolean)
                || !(data.opt("expected_revision") instanceof Integer || data.opt("expected_revision") instanceof Long)
                || !(data.opt("revision") instanceof Integer || data.opt("revision") instanceof Long)
                || data.getLong("expected_revision") != mutation.getLong("expected_revision")
                || mutation.getLong("expected_revision") == Long.MAX_VALUE
                || data.getLong("revision") != mutation.getLong("expected_revision") + 1
                || mutation.optBoolean("deleted", false) != data.optBoolean("deleted", false)
                || data.optBoolean("deleted", false) && (!data.has("config") || !data.isNull("config"))
                || !data.optBoolean("deleted", false)
                && !sameJson(mutation.getJSONObject("config"), data.optJSONObject("config")))
            throw new IOException("invalid_playback_receipt");
    }

    public static boolean sameConfig(JSONObject left, JSONObject right) throws Exception {
        return sameJson(left, right);
    }

    /**
     * Both absent gives true, one present gives false, and both present compares the values with
     * sameJson.
     */
    public static boolean sameIdleSchemaMarker(JSONObject left, JSONObject right) throws Exception {
        boolean marked = left.has("idle_selection_schema_version");
        return marked == right.has("idle_selection_schema_version") && (!marked
                || sameJson(left.get("idle_selection_schema_version"), right.get("idle_selection_schema_version")));
    }

    /**
     * Objects are compared ignoring key order, arrays in order, and null and JSONObject.NULL count
     * as equal. A non-null left against a null right falls through to equals and gives false.
     * Strings are never equal to numbers, so "1" does not match 1.
     */
    public static boolean sameJson(Object left, Object right) throws Exception {
        if (left == null || left == JSONObject.NULL) return right == null || right == JSONObject.NULL;
        if (left instanceof JSONObject leftObject && right instanceof JSONObject rightObject) {
            if (leftObject.length() != rightObject.length()) return false;
            for (Iterator<String> names = leftObject.keys(); names.hasNext();) {
                String name = names.next();
                if (!rightObject.has(name) || !sameJson(leftObject.get(name), rightObject.get(name)))
                    return false;
            }
            return true;
        }
        if (left instanceof JSONArray leftArray && right instanceof JSONArray rightArray) {
            if (leftArray.length() != rightArray.length()) return false;
            for (int i = 0; i < leftArray.length(); i++)
                if (!sameJson(leftArray.get(i), rightArray.get(i))) return false;
            return true;
        }
        if (left instanceof Number leftNumber && right instanceof Number rightNumber) {
            // An integer never matches a non-integer; all other numbers compare by value.
            if ((left instanceof Integer || left instanceof Long) != (right instanceof Integer || right instanceof Long))
                return false;
            // Integer 5 equals Long 5, and 1.0 equals 1.00 because compareTo ignores scale.
            // Integer 1 never equals Double 1.0, which the check above enforces.
            return new BigDecimal(leftNumber.toString())
                    .compareTo(new BigDecimal(rightNumber.toString())) == 0;
        }
        return left.equals(right);
    }

    /**
     * Alias ids are refused, and the pet id is checked before it is joined into the path. The app
     * token wins over the bmob token, and with neither the error is account_auth_unavailable,
     * which failureCode passes through. A null body gives a GET; otherwise a PUT with the JSON
     * text.
     */
    public static Request request(String origin, String appToken, String bmobToken, String petId, JSONObject body)
            throws Exception {
        AssetIds.requireServerId(petId);
        if (PetIdentity.isAlias(petId)) throw new IOException("pet_alias_not_identity");
        Request.Builder builder = new Request.Builder()
                .url(origin + "/v1/account/pets/" + petId + "/playback").header("Cache-Control", "no-cache");
        if (appToken != null && !appToken.isEmpty()) {
            builder.header("X-AMI-APP-SESSION-TOKEN", appToken);
        } else if (bmobToken != null && !bmobToken.isEmpty()) {
            builder.header("X-AMI-BMOB-SESSION-TOKEN", bmobToken);
        } else throw new IOException("account_auth_unavailable");
        return body == null ? builder.get().build()
                : builder.put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString())).build();
    }

    /**
     * A non-2xx status returns at once with null data and the body unread. For a 2xx, the body's
     * "code" field overrides the status, so HTTP 200 with {"code":409} takes the conflict path. A
     * null body is read as "{}", which gives null data, and validateData then reports
     * playback_identity_conflict.
     */
    static Reply executeRequest(Request request) throws Exception {
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful()) return new Reply(response.code(), null);
            JSONObject body = new JSONObject(response.body() == null ? "{}" : response.body().string());
            return new Reply(response.isSuccessful() ? body.optInt("code", response.code()) : response.code(),
                    body.optJSONObject("data"));
        }
    }

    /**
     * Carries the values captured in submit onto a pool thread.
     */
    private static final class PlaybackTask implements Runnable {
        private final PetRecord pet; private final String bmobToken; private final String petId;
        private final JSONObject mutation; private final UserSessionManager session;
        private final SharedPreferences pending; private final Callback callback;
        PlaybackTask(PetRecord pet, String bmobToken, String petId, JSONObject mutation,
                     UserSessionManager session, SharedPreferences pending, Callback callback) {
            this.pet = pet; this.bmobToken = bmobToken; this.petId = petId; this.mutation = mutation;
            this.session = session; this.pending = pending; this.callback = callback;
        }
        @Override public void run() {
            submitRequest(pet, bmobToken, petId, mutation, session, pending, callback);
        }
    }

    /**
     * Errors raised while building the request, such as an alias id or a missing token, are
     * reported here. Errors that happen after the send are reported inside runRequest.
     */
    static void submitRequest(PetRecord pet, String bmobToken, String petId, JSONObject mutation,
            UserSessionManager session, SharedPreferences pending, Callback callback) {
        String origin = "https://app.example";
        try {
            Request request = request(origin, pet.appSessionToken, bmobToken, petId, mutation);
            runRequest(session, pet, pending, origin, petId, mutation,
                    request, callback, AccountPlaybackClient::executeRequest);
        } catch (Exception error) { fail(pet, callback, failureCode(error)); }
    }
    /**
     * Storing comes before sending, so a crash mid-request still leaves the mutation for
     * retryPending. It returns false on a session mismatch without storing anything. A write whose
     * commit fails throws instead of sending.
     */
    private static boolean queueMutation(Context context, PetRecord pet, String petId, JSONObject mutation,
                                         Callback callback) throws IOException {
        UserSessionManager session = UserSessionManager.getInstance();
        if (!session.matchesSession(pet)) return false; String origin = "https://app.example";
        String key = pendingKey(origin, pet.name, petId, mutation.optString("appearance_id"));
        SharedPreferences pending = context.getApplicationContext().getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        if (!persistPending(session, pet, pending, key, mutation)) return false;
        submit(context, pet, petId, mutation, callback);
        return true;
    }

    /**
     * Returns false when runIfCurrent declines the write, and throws playback_pending_write_failed
     * when the write ran but was not confirmed.
     */
    public static boolean persistPending(UserSessionManager session, PetRecord pet,
                                         SharedPreferences pending, String key, JSONObject mutation)
            throws IOException {
        boolean[] written = new boolean[1];
        if (!session.runIfCurrent(pet, new DeferredStaticCall(written, pending, key, mutation, 2))) {
            return false;
        }
        if (!written[0]) throw new IOException("playback_pending_write_failed");
        return true;
    }

    static void persistPendingValue(boolean[] written, SharedPreferences pending, String key, JSONObject mutation) {
        // commit is synchronous, so the result is known before submit runs.
        written[0] = pending.edit().putString(key, mutation.toString()).commit();
    }

    /** Removes the stored copy of this exact mutation; a failed removal writes it back and returns false. */
    private static boolean clearPending(String origin, PetRecord pet, String petId, JSONObject mutation,
                                        SharedPreferences pending) {
        String storageKey = pendingKey(origin, pet.name, petId, mutation.optString("appearance_id"));
        // The entry is removed only while it still holds this exact mutation text. If a newer
        // mutation has replaced it under the same key, it is left alone and true is returned.
        if (mutation.toString().equals(pending.getString(storageKey, ""))
                && !pending.edit().remove(storageKey).commit()) {
            // The result of this write-back is not checked.
            pending.edit().putString(storageKey, mutation.toString()).commit();
            return false;
        }
        return true;
    }

    /**
     * It needs an object config. The marker alone counts only when a config is present, so
     * deletions never trigger the snapshot probe.
     */
    public static boolean requiresIdleCapability(JSONObject mutation) {
        JSONObject config = mutation == null ? null : mutation.optJSONObject("config");
        return config != null && (config.has("idle_action_id") || mutation.has("idle_selection_schema_version"));
    }

    /** True when the server reports idle selection schema version 1. */
    public static boolean supportsIdleSelection(JSONObject data) {
        Object version = data == null ? null : data.opt("idle_selection_schema_version");
        // A Double 1.0 or the string "1" does not count as support.
        return (version instanceof Integer || version instanceof Long) && ((Number) version).longValue() == 1;
    }
}
