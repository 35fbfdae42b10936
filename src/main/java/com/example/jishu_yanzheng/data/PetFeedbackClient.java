/*
 * Reads and toggles a user's like on a pet over HTTP, keeps a liked flag per account and pet in
 * private preferences, and reports results on the main thread. Every public load or write goes
 * through request, which takes a session snapshot, builds the cache key and gets a Ticket from the
 * shared Reconciliation. Writes and plain reads run one at a time on a single worker, while
 * visible reads use a small bounded pool. Each worker run calls sendLike, which publishes a valid
 * reply only while its ticket is current and then finishes the ticket. Callbacks are dropped when
 * the session or ticket has gone stale, and request's early returns never call back.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

public final class PetFeedbackClient {

    private static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared client. callTimeout caps a whole call at 30 seconds, on top of the 10-second connect
     * and 15-second read limits. A timeout surfaces as an exception in sendLike's error path.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * A single thread, so writes and non-visible reads run one at a time in submission order.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * A bounded pool for visible reads. Once it is full, the AbortPolicy rejects new tasks, and
     * submitVisible turns a rejection into a released ticket.
     */
    private static final ExecutorService VISIBLE = newVisibleExecutor();
    /**
     * One instance covers every key, so all ticket bookkeeping is serialised on its monitor.
     */
    private static final Reconciliation RECONCILIATION = new Reconciliation();

    static final int VISIBLE_CONCURRENCY = 2;
    static final int VISIBLE_QUEUE_CAPACITY = 8;
    private static final String PREFS = "ami_pet_likes";

    private PetFeedbackClient() {}

    /**
     * Tracks per cache key a version that each write bumps, the count of writes in flight, one
     * registered visible read and a freshness deadline. Together these keep stale replies from
     * being published and let visible reads coalesce.
     */
    public static final class Reconciliation {

        /**
         * After a published result, visible reads of that key are skipped for one minute unless a
         * write starts.
         */
        static final long SUCCESS_TTL_MS = 60_000L;

        public static final class State {
            long version;
            long freshUntil;
            int pendingWrites;
            Ticket read;

            private State() {}
        }

        private final Map<String, State> states = new HashMap<>();

        /**
         * Factory for computeIfAbsent. The key is not used, so each new key starts at version 0
         * with no pending writes and freshUntil 0.
         */
        static State createState(String key) {
            return new State();
        }

        /**
         * A non-visible read always gets an unregistered ticket. A visible read gets null, and so
         * does no work, while another visible read holds the slot, a write is pending or the
         * freshness window is still open. Otherwise its ticket is stored as the key's read.
         * Example: a publish at 1000 ms sets freshUntil to 61000, so a visible read at 30000
         * returns null.
         */
        public synchronized Ticket beginRead(String key, long nowMs, boolean visibleProjection) {
            State state = states.computeIfAbsent(key, Reconciliation::createState);
            if (!visibleProjection) {
                return new Ticket(key, state.version, false);
            }
            if (state.read != null || state.pendingWrites != 0 || nowMs < state.freshUntil) {
                return null;
            }
            state.read = new Ticket(key, state.version, false);
            return state.read;
        }

        public synchronized Ticket beginWrite(String key) {
            State state = states.computeIfAbsent(key, Reconciliation::createState);
            // Bumping the version makes every earlier ticket for this key stale in isCurrent.
            // Resetting freshUntil ends the window a publish started.
            state.version++;
            state.pendingWrites++;
            state.freshUntil = 0L;
            return new Ticket(key, state.version, true);
        }

        /**
         * Must run exactly once per ticket. Otherwise pendingWrites stays raised, which blocks
         * visible reads and read publishing, or the read slot stays taken. Unregistered read
         * tickets change nothing here.
         */
        public synchronized void finish(Ticket ticket) {
            State state = states.computeIfAbsent(ticket.key, Reconciliation::createState);
            if (ticket.write) state.pendingWrites--;
            else if (state.read == ticket) state.read = null;
        }

        /**
         * A write stays current until a later write bumps the version. A read also needs no write
         * in flight, so a read reply that crosses a write never overrides it.
         */
        public synchronized boolean isCurrent(Ticket ticket) {
            State state = states.computeIfAbsent(ticket.key, Reconciliation::createState);
            return state.version == ticket.version
                    && (ticket.write || state.pendingWrites == 0);
        }

        /**
         * The ui action runs inside the monitor and only for a current ticket, and the freshness
         * window starts after it. states.get cannot miss, because isCurrent just found or created
         * the state.
         */
        public synchronized boolean publish(Ticket ticket, long nowMs, Runnable ui) {
            if (!isCurrent(ticket)) return false;
            ui.run();
            states.get(ticket.key).freshUntil = nowMs + SUCCESS_TTL_MS;
            return true;
        }
    }

    /**
     * Identifies one read or write by its key, the version seen when it began and whether it is a
     * write. finish matches read tickets by reference, not by these values.
     */
    public static final class Ticket {
        final String key;
        final long version;
        final boolean write;

        public Ticket(String key, long version, boolean write) {
            this.key = key;
            this.version = version;
            this.write = write;
        }
    }

    /**
     * On success, liked and likeCount carry the server values and errorText is empty. On failure
     * they are false and 0, with a non-empty errorText.
     */
    public interface Callback {
        void onResult(boolean liked, int likeCount, String errorText);
    }

    /**
     * A non-visible read queued on the single worker, never coalesced.
     */
    public static void load(@NonNull Context appContext, @Nullable String customPetId,
                            @NonNull Callback callback) {
        request(appContext, customPetId, null, callback);
    }

    /**
     * A visible read. It may be skipped by beginRead or rejected by the pool, and in either case
     * the callback is not called.
     */
    public static void loadVisible(@NonNull Context appContext, @Nullable String customPetId,
                                   @NonNull Callback callback) {
        request(appContext, customPetId, null, callback, true);
    }

    /**
     * A write. active is sent as the requested liked state, and the call takes a write ticket.
     */
    public static void setLiked(@NonNull Context appContext, @Nullable String customPetId,
                                boolean active, @NonNull Callback callback) {
        request(appContext, customPetId, active, callback);
    }

    /**
     * Throws IllegalArgumentException without a username or a non-blank pet id. Throws
     * IllegalStateException when there is no app session token and the bmobSessionToken fallback
     * is disallowed or empty. The app token goes into a header, while the fallback token goes into
     * the body. Example: pet " 7", user "ann" and active true give
     * {"pet_id":"7","user_id":"ann","active":true}.
     */
    public static Request buildRequest(@NonNull String url, @Nullable String username,
                                       @Nullable String appSessionToken,
                                       @Nullable String bmobSessionToken,
                                       boolean allowBmobToken,
                                       @Nullable String customPetId,
                                       @Nullable Boolean active) throws Exception {
        if (username == null || username.isEmpty() || safePetId(customPetId).isEmpty()) {
            throw new IllegalArgumentException("Missing account or pet");
        }
        JSONObject body = new JSONObject()
                .put("pet_id", safePetId(customPetId))
                .put("user_id", username);
        Request.Builder request = new Request.Builder().url(url);
        if (appSessionToken != null && !appSessionToken.isEmpty()) {
            request.header("X-AMI-APP-SESSION-TOKEN", appSessionToken);
        } else if (allowBmobToken && bmobSessionToken != null && !bmobSessionToken.isEmpty()) {
            body.put("bmob_session_token", bmobSessionToken);
        } else {
            throw new IllegalStateException("Missing app session");
        }
        if (active != null) body.put("active", active.booleanValue());
        return request.post(RequestBody.create(JSON, body.toString())).build();
    }

    /**
     * Each part is prefixed with its length, so the key parses back into exactly one split.
     * Example: base "u", user "ab" and pet " 7" give "v2:1:u2:ab1:7".
     */
    public static String cacheKey(@NonNull String baseUrl, @NonNull String username,
                                  @Nullable String customPetId) {
        String petId = safePetId(customPetId);
        return "v2:" + baseUrl.length() + ":" + baseUrl
                + username.length() + ":" + username
                + petId.length() + ":" + petId;
    }

    private static void complete(@NonNull PetRecord session,
                                 @NonNull String baseUrl, @NonNull Ticket ticket,
                                 @Nullable Callback callback, boolean liked, int likeCount,
                                 @NonNull String errorText) {
        // Posts to the main looper and checks again there, because the session or ticket can
        // change between the worker finishing and the post running. A write started in the
        // meantime silences both results and errors of older tickets.
        new Handler(Looper.getMainLooper()).post(() -> UserSessionManager.getInstance().runIfCurrent(session, () -> {
            if (baseUrl.equals("https://api.example/v1/pet/feedback/like")
                    && RECONCILIATION.isCurrent(ticket) && callback != null) {
                callback.onResult(liked, likeCount, errorText);
            }
        }));
    }

    private static SharedPreferences preferences(@NonNull Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns false unless the guarded call runs for the current session and sets result[0]. The
     * array carries the value out of that call.
     */
    public static boolean isCachedLiked(@NonNull Context appContext,
                                        @Nullable String customPetId) {
        UserSessionManager sessionManager = UserSessionManager.getInstance();
        PetRecord session = sessionManager.getSessionSnapshot();
        boolean[] result = new boolean[] {false};
        sessionManager.runIfCurrent(session,
                new DeferredStaticCall(session, result, appContext, customPetId, 9));
        return result[0];
    }

    static void readLikedCache(@NonNull PetRecord session,
                                     @NonNull boolean[] result,
                                     @NonNull Context appContext,
                                     @Nullable String customPetId) {
        // Without a username, result[0] keeps its default of false.
        if (session.username == null || session.username.isEmpty()) return;
        // Uses the same key that request builds, so it reads the flag for this account and pet.
        result[0] = preferences(appContext).getBoolean(cacheKey(
                "https://api.example/v1/pet/feedback/like", session.username, customPetId), false);
    }

    static void saveLiked(@NonNull Context appContext, @NonNull String key,
                                       boolean liked) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences(appContext).edit().putBoolean(key, liked).apply();
    }

    private static void sendLike(@NonNull PetRecord session,
                                 @NonNull UserSessionManager sessionManager,
                                 @NonNull String baseUrl, @NonNull Ticket ticket,
                                 @NonNull String[] bmobSessionToken,
                                 @Nullable String customPetId,
                                 @Nullable Boolean requestedActive,
                                 @NonNull Context appContext,
                                 @NonNull String cacheKey,
                                 @Nullable Callback callback) {
        // Runs on a worker thread. Nothing is sent when the session has changed or a read ticket
        // is already stale, but writes go out even if newer writes exist. Any exception ends in
        // the error callback: a missing app token from buildRequest, a bad body, a non-200 code or
        // malformed data. The finally block releases the ticket on every path.
        try {
            if (sessionManager.matchesSession(session)
                    && baseUrl.equals("https://api.example/v1/pet/feedback/like")
                    && (ticket.write || RECONCILIATION.isCurrent(ticket))) {
                Request request = buildRequest(baseUrl, session.username, session.appSessionToken,
                        bmobSessionToken[0], false, customPetId, requestedActive);
                try (Response response = HTTP.newCall(request).execute()) {
                    ResponseBody body = response.body();
                    // An empty body makes the JSONObject constructor throw, which leads to the
                    // error path.
                    JSONObject payload = new JSONObject(body == null ? "" : body.string());
                    JSONObject data = payload.optJSONObject("data");
                    if (!response.isSuccessful() || payload.optInt("code") != 200 || data == null) {
                        throw new IllegalStateException(payload.optString("message", "点赞失败"));
                    }
                    // These type checks reject a missing field or a string such as "true", which
                    // getBoolean and getInt would otherwise accept or coerce.
                    if (!(data.opt("liked") instanceof Boolean)
                            || !(data.opt("like_count") instanceof Number)) {
                        throw new IllegalStateException("Invalid like state");
                    }
                    boolean liked = data.getBoolean("liked");
                    int likeCount = data.getInt("like_count");
                    if (likeCount < 0) throw new IllegalStateException("Invalid like count");
                    boolean[] published = new boolean[] {false};
                    // Publishing happens under the session guard. If the session changed or the
                    // ticket went stale, published stays false and no callback fires at all, not
                    // even an error.
                    sessionManager.runIfCurrent(session, () -> {
                        if (baseUrl.equals("https://api.example/v1/pet/feedback/like")) {
                            published[0] = RECONCILIATION.publish(ticket, nowMs(),
                                    new UpdateCheckTask(appContext, cacheKey, liked));
                        }
                    });
                    if (published[0]) {
                        complete(session, baseUrl, ticket, callback, liked, likeCount, "");
                    }
                }
            }
        } catch (Exception ignored) {
            complete(session, baseUrl, ticket, callback, false, 0, "点赞失败，请重试");
        } finally {
            // Runs after the callback has only been posted, so the main-thread check sees the
            // counts after this ticket is released.
            RECONCILIATION.finish(ticket);
        }
    }

    /** Runs under the session guard before a like request (MultiArgTask default). */
    static void warmUp(@NonNull PetRecord session, @NonNull String[] bmobSessionToken,
                       @NonNull UserSessionManager sessionManager) {
        // Nothing is read under the session guard, so the Bmob token stays empty.
    }

    /** A like read or write on its worker (ExpressionTask kind 0). */
    static void submitLike(@NonNull UserSessionManager sessionManager, @NonNull PetRecord session,
                           @NonNull Ticket ticket, @NonNull String[] bmobSessionToken,
                           @Nullable String customPetId, @Nullable Boolean requestedActive,
                           @NonNull Context appContext, @NonNull String baseUrl,
                           @Nullable Callback callback) {
        // Rebuilds the cache key from the session username and the same URL, so it matches the key
        // the ticket was issued for.
        sendLike(session, sessionManager, baseUrl, ticket, bmobSessionToken, customPetId,
                requestedActive, appContext, cacheKey(baseUrl, session.username, customPetId), callback);
    }

    private static void request(@NonNull Context appContext,
                                @Nullable String customPetId,
                                @Nullable Boolean requestedActive,
                                @NonNull Callback callback) {
        // load and setLiked come through here, so they are never coalesced and always use the
        // single worker.
        request(appContext, customPetId, requestedActive, callback, false);
    }

    private static void request(@NonNull Context appContext,
                                @Nullable String customPetId,
                                @Nullable Boolean requestedActive,
                                @NonNull Callback callback,
                                boolean allowVisibleCoalescing) {
        UserSessionManager sessionManager = UserSessionManager.getInstance();
        PetRecord session = sessionManager.getSessionSnapshot();
        // No session, no username or a blank pet id returns without a callback and before any
        // ticket is taken.
        if (session == null) return;
        String[] bmobSessionToken = new String[] {""};
        sessionManager.runIfCurrent(session, new MultiArgTask(session, bmobSessionToken, sessionManager, 12));
        Context applicationContext = appContext.getApplicationContext();
        if (session.username == null || session.username.isEmpty()
                || safePetId(customPetId).isEmpty()) return;
        String cacheKey = cacheKey("https://api.example/v1/pet/feedback/like", session.username, customPetId);
        // A null requestedActive means a read, and any Boolean means a write.
        Ticket ticket = requestedActive == null
                ? RECONCILIATION.beginRead(cacheKey, nowMs(), allowVisibleCoalescing)
                : RECONCILIATION.beginWrite(cacheKey);
        // The ticket is null only for a coalesced visible read, and then the caller's callback is
        // never invoked.
        if (ticket == null) return;
        Runnable task = new ExpressionTask(sessionManager, session, ticket, bmobSessionToken, customPetId,
                requestedActive, applicationContext, "https://api.example/v1/pet/feedback/like", callback);
        // Visible reads go to the bounded pool, and everything else goes to the single worker.
        if (allowVisibleCoalescing) submitVisible(VISIBLE, RECONCILIATION, ticket, task);
        else WORK.execute(task);
    }

    private static long nowMs() {
        // Uses monotonic time, so wall-clock changes do not shift the freshness windows. These
        // values are only compared with each other.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    public static ExecutorService newVisibleExecutor() {
        // Two fixed threads and an eight-slot queue: with ten tasks running or waiting, the
        // eleventh is rejected with RejectedExecutionException.
        return new ThreadPoolExecutor(VISIBLE_CONCURRENCY, VISIBLE_CONCURRENCY,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(VISIBLE_QUEUE_CAPACITY),
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * On rejection it finishes the ticket and returns false, which frees the key's visible-read
     * slot. Without that step, every later visible read for the key would return null.
     */
    public static boolean submitVisible(@NonNull ExecutorService executor,
                                        @NonNull Reconciliation reconciliation,
                                        @NonNull Ticket ticket,
                                        @NonNull Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            reconciliation.finish(ticket);
            return false;
        }
    }

    @NonNull
    private static String safePetId(@Nullable String customPetId) {
        // Trimming here keeps " 7" and "7" on the same cache key and the same request body.
        return customPetId == null ? "" : customPetId.trim();
    }

}
