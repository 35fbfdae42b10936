/*
 * Sends one durable playback intent per preference key to the account service and reconciles the
 * service's receipt. enqueue runs on the main thread. It checks the stored intent against the
 * session, pet, appearance and API, and merges any request the client already holds into an
 * ':in_flight' copy. It commits that copy, then claims the shared gate before sending. Callbacks
 * come back through the main handler. On success the handler updates ':revision', clears or
 * rebases the intent, and may call enqueue again. Failures are posted as a runnable, and
 * deferPending and savePlaybackState release the gate and write a ':failure' record tied to the
 * sent request id.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountPlaybackClient;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Sends locally committed playback intents to the account service, allowing
 * one request in flight per intent key.
 */
final class InlinePlaybackDispatcher {
    private static final String TAG = "InlinePlaybackDispatch";
    /**
     * Every receipt callback is posted here, so the gate checks and preference rewrites run on the
     * same thread as enqueue.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One gate for the process, keyed by config key. It records which session and request id own
     * the send for a key, so a second enqueue for that key does not start another request.
     */
    private static final InlinePlaybackDispatchGate GATE = new InlinePlaybackDispatchGate();

    private InlinePlaybackDispatcher() {}

    public static InlinePlaybackDispatchGate gate() { return GATE; }
    public static Handler mainHandler() { return MAIN; }
    /**
     * Parses the intent's 'config' field, which is a JSON string, and returns
     * playback[appearanceId]. It throws if the string, the 'playback' object or that appearance
     * entry is missing.
     */
    static JSONObject config(JSONObject intent, String appearanceId) throws Exception {
        return new JSONObject(intent.getString("config")).getJSONObject("playback").getJSONObject(appearanceId);
    }

    /**
     * Checks an intent against the fixed API endpoint. The receipt and failure handlers use it
     * when they re-read the stored intent.
     */
    public static void checkScope(PetRecord session, String local, String appearance, JSONObject intent)
            throws Exception {
        requireScope(intent, session, local, appearance, "https://playback-api.example");
    }

    /**
     * Returns false when nothing should be sent: the session changed, no intent is stored, the
     * intent is not local_committed, or the in-flight write failed. Returns true when a send
     * starts or the gate already owns the key. Scope and pending conflicts throw.
     */
    public static boolean enqueue(Context context, PetRecord session, String local, String appearance,
            String configKey) throws Exception {
        Context appContext = context.getApplicationContext();
        // Posted receipt handling then runs on this same thread, so it cannot interleave with the
        // gate checks below.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IOException("playback_dispatch_not_on_main");
        }
        UserSessionManager sessions = UserSessionManager.getInstance();
        if (!sessions.matchesSession(session)) return false;
        SharedPreferences prefs = preferences(appContext);
        String text = prefs.getString(configKey, null);
        if (text == null) return false;
        JSONObject intent = new JSONObject(text);
        requireScope(intent, session, local, appearance, "https://playback-api.example");
        if (!"local_committed".equals(intent.getString("status"))) return false;
        InlinePlaybackDispatchGate gate = GATE;
        // A claim left by an older session no longer matches, so it is dropped and this session
        // may send. A claim by the current session means the request is already in flight, so true
        // is returned without sending again.
        Object previous = gate.activeSession(configKey);
        if (previous instanceof PetRecord
                && !sessions.matchesSession((PetRecord) previous)) {
            gate.abandonSession(configKey, previous);
        }
        if (gate.activeSession(configKey) != null) return true;

        // The in-flight copy records what was actually sent, kept apart from the intent so a newer
        // intent can be committed while a request is outstanding. With no copy yet, the intent
        // text itself is used.
        String flightKey = configKey + ":in_flight";
        String flightText = prefs.getString(flightKey, null);
        JSONObject flight = new JSONObject(flightText != null ? flightText : text);
        requireScope(flight, session, local, appearance, "https://playback-api.example");

        // A request the client already persisted wins over the local copy. Its request id, base
        // revision, reset flag, schema marker and config overwrite the flight, so the flight
        // matches what the client resends.
        JSONObject pending = AccountPlaybackClient.readPending(
                appContext, session, local, appearance);
        if (pending != null) {
            // An existing flight that disagrees with the client's pending request on id or
            // idle-schema marker cannot be reconciled, so enqueue throws instead of sending
            // either.
            if (flightText != null
                    && !flight.getString("request_id")
                    .equals(pending.getString("request_id"))) {
                throw new IOException("playback_flight_pending_conflict");
            }
            if (flightText != null
                    && !AccountPlaybackClient.sameIdleSchemaMarker(
                    flight, pending)) {
                throw new IOException(
                        "playback_flight_pending_idle_schema_conflict");
            }
            flight.put("request_id", pending.getString("request_id"));
            flight.put("expected_revision", pending.getLong("expected_revision"));
            // The client's 'deleted' flag becomes 'reset'; optBoolean gives false when it is
            // absent.
            flight.put("reset", pending.optBoolean("deleted"));
            if (pending.has("idle_selection_schema_version")) {
                flight.put(
                        "idle_selection_schema_version",
                        pending.get("idle_selection_schema_version")
                );
            } else {
                flight.remove("idle_selection_schema_version");
            }
            // Only a non-reset request carries a config. The pending config replaces just this
            // appearance's entry, so with playback {a, b} and appearance b, a is kept and b is
            // swapped.
            if (!pending.optBoolean("deleted")) {
                JSONObject config = new JSONObject(flight.getString("config"));
                config.getJSONObject("playback").put(appearance, pending.getJSONObject("config"));
                flight.put("config", config.toString());
            }
        }
        String request = flight.getString("request_id");
        long base = flight.getLong("expected_revision");
        // The flight is committed synchronously before sending, and any stale failure for the key
        // is cleared. The sent request id is therefore on disk for the receipt to match.
        if (!prefs.edit().putString(flightKey, flight.toString())
                .remove(configKey + ":failure").commit()) return false;
        // If another owner claimed the key in between, the call reports success without sending.
        if (!gate.tryStart(configKey, session, request)) return true;

        AccountPlaybackClient.Callback callback = new AccountPlaybackClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                mainHandler().post(() -> {
                    // A receipt whose request no longer owns the key, for example after
                    // abandonSession, is ignored.
                    if (!gate().owns(configKey, session, request)) return;
                    boolean promote = false;
                    try {
                        synchronized (sessions) {
                            if (!sessions.matchesSession(session)) return;
                            // The receipt must echo the sent request id. If the flight carried an
                            // idle-schema version, the response must also support idle selection.
                            // Either mismatch throws, and the catch logs it and leaves the intent
                            // stored.
                            if (!request.equals(response.getString("request_id"))) {
                                throw new IOException("playback_receipt_request_mismatch");
                            }
                            if (flight.has("idle_selection_schema_version")
                                    && !AccountPlaybackClient.supportsIdleSelection(response)) {
                                throw new IOException("playback_receipt_idle_schema_mismatch");
                            }
                            // The stored ':revision' only moves forward: with 7 stored and 5
                            // acknowledged it stays 7.
                            long acknowledged = InlinePlaybackSession
                                    .acknowledgedRevision(base,
                                            response.getLong("expected_revision"),
                                            response.getLong("revision"));
                            String current = prefs.getString(configKey, null);
                            // Acknowledged, the request is no longer in flight, whichever way its
                            // intent goes below.
                            SharedPreferences.Editor editor = prefs.edit()
                                    .putLong(configKey + ":revision",
                                            Math.max(prefs.getLong(configKey + ":revision", 0),
                                                    acknowledged))
                                    .remove(flightKey);
                            // The intent was removed meanwhile, so only the revision and the
                            // flight cleanup are committed.
                            if (current == null) {
                                editor.remove(flightKey).commit();
                                return;
                            }
                            JSONObject currentIntent = new JSONObject(current);
                            checkScope(session, local, appearance, currentIntent);
                            // With the same request id, the intent is cleared only if its base,
                            // reset flag and appearance config still equal what was sent and the
                            // client holds no pending request. Otherwise it stays for a later
                            // send.
                            if (request.equals(currentIntent.getString("request_id"))) {
                                if (currentIntent.getLong("expected_revision") == base
                                        && currentIntent.getBoolean("reset") == flight.getBoolean("reset")
                                        && AccountPlaybackClient.sameConfig(
                                        config(currentIntent, appearance),
                                        config(flight, appearance))) {
                                    if (!AccountPlaybackClient.hasPending(
                                            appContext, session, local, appearance)) {
                                        editor.remove(configKey).remove(flightKey)
                                                .remove(configKey + ":failure");
                                    }
                                }
                                editor.commit();
                            } else if (!InlinePlaybackSession.mayAdvanceUnsent(
                                    request, base, currentIntent.getString("request_id"),
                                    currentIntent.getLong("expected_revision"),
                                    "local_committed".equals(
                                            currentIntent.optString("status")))) {
                                // A different intent that may not be advanced past this receipt is
                                // left as is; only the acknowledgement is saved.
                                editor.commit();
                                return;
                            } else {
                                // The newer unsent intent is rebased, so an acknowledged revision
                                // of 5 becomes its expected_revision. If that commit succeeds, the
                                // intent is sent next.
                                currentIntent.put("expected_revision", acknowledged);
                                promote = editor.putString(configKey, currentIntent.toString())
                                        .remove(flightKey).commit();
                            }
                        }
                    } catch (Exception exception) {
                        Log.w(TAG, "Playback intent retained after acknowledgement", exception);
                    } finally {
                        // Runs on every exit above, including the early returns inside the
                        // synchronized block, so the key is released even when the receipt is
                        // rejected.
                        gate().finish(configKey, session, request);
                    }
                    // The successor is sent only after the gate is released. Otherwise enqueue
                    // would find this request still active and return without sending.
                    if (promote) {
                        try {
                            enqueue(appContext, session, local, appearance, configKey);
                        } catch (Exception ignored) {
                            Log.w(TAG, "Successor remains durably queued", ignored);
                        }
                    }
                });
            }

            // A conflict is handled as a plain failure with a fixed message; the latest server
            // state is not used here.
            @Override public void onConflict(JSONObject ignored, JSONObject latest) {
                onFailure("playback_conflict");
            }

            @Override public void onFailure(String message) {
                // Posted to the main handler with the key, session and sent request id.
                mainHandler().post(new CustomPetActionRunnable(configKey, session, request, sessions, prefs, local,
                        appearance, message));
            }

        };
        try {
            // With a client-held pending request the client resends it itself, and the gate stays
            // claimed until a callback arrives.
            if (pending != null) {
                AccountPlaybackClient.retryPending(appContext, session, local, appearance, callback);
                return true;
            }
            boolean reset = flight.getBoolean("reset");
            org.json.JSONObject publicConfig = reset ? null : config(flight, appearance);
            // optInt yields 0 when the marker is absent, so only an explicit version 1 sets the
            // idle-schema flag.
            boolean idleSchemaV1 = flight.optInt(
                    "idle_selection_schema_version") == 1;
            boolean enqueued = AccountPlaybackClient.enqueuePersisted(
                    appContext, session, local, appearance, base, publicConfig, reset, request,
                    idleSchemaV1, callback);
            // A refused enqueue releases the gate so a later call can send again.
            if (!enqueued) gate.finish(configKey, session, request);
            return enqueued;
        } catch (Exception exception) {
            // An exception from the client also releases the gate before it is rethrown.
            gate.finish(configKey, session, request);
            throw exception;
        }
    }

            static void deferPending(String key, PetRecord current, String sentRequest,
                    UserSessionManager manager, SharedPreferences preferences, String pet,
                    String selected, String reason) {
                // When finish returns false nothing else happens. Otherwise the task is handed to
                // runIfCurrent with the session.
                if (!gate().finish(key, current, sentRequest)) return;
                manager.runIfCurrent(current, new CoverGenerationTask(preferences, key, current, pet, selected,
                        sentRequest, reason));
                Log.w(TAG, "Playback remains pending: " + reason);
            }

            static void savePlaybackState(SharedPreferences preferences, String key,
                    PetRecord current, String pet, String selected, String sentRequest,
                    String reason) {
                try {
                    // The failure is written only while an intent exists and still matches the
                    // scope. The record is built from that intent and the sent request id, and
                    // apply writes it asynchronously.
                    String text = preferences.getString(key, null);
                    if (text == null) return;
                    JSONObject currentIntent = new JSONObject(text);
                    checkScope(current, pet, selected, currentIntent);
                    preferences.edit().putString(key + ":failure",
                            InlinePlaybackSession.failedSyncIntent(
                                    currentIntent, sentRequest, reason).toString())
                            .apply();
                } catch (Exception exception) {
                    Log.w(TAG, "Playback failure status deferred", exception);
                }
            }

    public static String failure(Context context, String configKey) {
        SharedPreferences prefs = preferences(context);
        String intent = prefs.getString(configKey, null);
        String failure = prefs.getString(configKey + ":failure", null);
        // An error is returned only when the failure belongs to the current intent's request id. A
        // newer intent, a missing record or unparsable JSON yields an empty string.
        if (intent == null || failure == null) return "";
        try {
            JSONObject current = new JSONObject(intent);
            JSONObject status = new JSONObject(failure);
            return current.getString("request_id").equals(status.getString("request_id"))
                    ? status.getString("error") : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    public static long revision(Context context, String configKey) {
        // The highest acknowledged revision for the key, or 0 before any receipt.
        return preferences(context).getLong(configKey + ":revision", 0);
    }

    static SharedPreferences preferences(Context context) {
        // Every key the dispatcher uses lives in this one file: the intent, ':in_flight',
        // ':failure' and ':revision'.
        return context.getApplicationContext().getSharedPreferences(
                "inline_playback_dirty_v1", Context.MODE_PRIVATE);
    }

    private static void requireScope(JSONObject intent,
                                     PetRecord session,
                                     String local,
                                     String appearance,
                                     String api) throws Exception {
        // Missing fields throw from getString. Any mismatch throws rather than returning false, so
        // callers stop before sending or writing.
        if (!session.name.equals(intent.getString("owner_id"))
                || !local.equals(intent.getString("pet_id"))
                || !appearance.equals(intent.getString("appearance_id"))
                || !api.equals(intent.getString("api"))) {
            throw new IOException("playback_dispatch_scope_mismatch");
        }
        if (intent.has("idle_selection_schema_version")
                && !AccountPlaybackClient.supportsIdleSelection(intent)) {
            throw new IOException("playback_dispatch_idle_schema_invalid");
        }
    }
}
