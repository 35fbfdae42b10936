/*
 * Starts, resumes and finishes animated-sticker jobs for cached expression stills, each on its own
 * background thread, along two paths. The store path (launch and the two run methods) works from
 * an ExpressionStore entry. It checks account and workspace scope, reuses or creates a request id,
 * starts a job through StickerClient, polls it with awaitComplete, then verifies, exports and
 * records the result through session.runCurrent tasks. The ready path (launchReady and
 * runReadyLocked) keeps one JSON request file per parent entity, so an unfinished job can be
 * resumed later, and rechecks that the parent is still the proven source before each write. The
 * static RUNNING set is the shared lock: a key is added before a thread starts and removed in a
 * finally block once the work ends.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Generates an animated sticker for one cached static expression. */
public final class ExpressionAnimRunner {

    private static final String TAG = "ExprAnim";

    /**
     * Lock keys of jobs in flight, shared by all threads, hence a concurrent set. It holds two key
     * shapes: lockKey output for the store path and the request-file path for the ready path. Both
     * isRunning and isRunningReady only read it.
     */
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();
    /**
     * Pause between two status polls in awaitComplete.
     */
    private static final long POLL_INTERVAL_MS = 2_500L;
    /**
     * Overall polling budget of 300,000 ms; at one poll per 2,500 ms that is at most about 120
     * status requests before job_timeout.
     */
    private static final long JOB_TIMEOUT_MS = 5 * 60_000L;

    /**
     * Receives results from the worker thread, not from the UI thread. Every path in
     * runReadyLocked and the private run ends in at most one onDone call, and onProgress may come
     * before it.
     */
    public interface Callback {
        void onDone(boolean success, String message);

        void onProgress(String status);
    }

    private ExpressionAnimRunner() {
    }

    /**
     * Null store or key answers false instead of throwing. Otherwise it builds the same key that
     * launch locks, so it only reports store-path jobs started by launch.
     */
    public static boolean isRunning(@Nullable ExpressionStore store, @Nullable String emotionKey) {
        return store != null && emotionKey != null && RUNNING.contains(lockKey(store, emotionKey));
    }

    /** True while a persisted ready request is unfinished, and whenever it cannot be checked. */
    public static boolean isPendingReady(
            @NonNull android.content.Context context,
            @NonNull File petRoot,
            @NonNull String entityId) {
        // Each failure on the way to the request file, such as a changed session, a foreign root
        // or an invalid id, lands in the catch below.
        try {
            PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
            AccountReadyResources.Scope scope = AccountReadyResources.capture(context, account);
            File normalizedRoot = scope.normalize(petRoot);
            File requestFile = readyRequestFile(
                    context, scope, account.name, PetIdentity.of(normalizedRoot), entityId);
            // A missing file counts as not pending; an existing file is pending until its state
            // field reads exactly "complete".
            return requestFile.isFile()
                    && !"complete".equals(AccountResourceOriginals.read(requestFile)
                    .optString("state"));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Answers whether a ready-path thread currently holds the lock for this pet and entity, using
     * the same request-file path that launchReady adds to RUNNING.
     */
    public static boolean isRunningReady(@NonNull android.content.Context context,
                                         @NonNull File petRoot, @NonNull String entityId) {
        try {
            PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
            AccountReadyResources.Scope scope = AccountReadyResources.capture(context, account);
            File normalizedRoot = scope.normalize(petRoot);
            String petId = PetIdentity.of(normalizedRoot);
            File requestFile = readyRequestFile(context, scope, account.name, petId, entityId);
            // The request file need not exist yet; only the computed path is compared with the
            // lock set.
            return RUNNING.contains(requestFile.getPath());
        } catch (Exception e) {
            // Any failure answers false, the opposite of isPendingReady, so an unverifiable state
            // never shows as a running job.
            return false;
        }
    }

    /**
     * Returns true only when a new worker thread was started. A false return means bad input, no
     * usable session, or a job already holding the same lock, and in those cases the callback is
     * not called.
     */
    public static boolean launch(android.content.Context context,
                                 @Nullable ExpressionStore store, String emotionKey,
                                 String label, @Nullable File staticPath, String petId,
                                 @Nullable File petRoot,
                                 @Nullable String extraPrompt,
                                 @Nullable Callback callback) {
        if (store == null || emotionKey == null || emotionKey.isEmpty()) return false;
        CoverGenerationClient.Session session;
        // The session is captured on the caller's thread before locking, so the worker keeps
        // working for the account that was current at launch time.
        try {
            session = CoverGenerationClient.capture(
                    UserSessionManager.getInstance().getSessionSnapshot());
        } catch (Exception e) {
            return false;
        }
        String key = lockKey(store, emotionKey);
        // Set.add is atomic, so of two simultaneous launches for the same store directory and
        // emotion only one gets true and starts a thread.
        if (!RUNNING.add(key)) {
            Log.i(TAG, "already running, ignore emotion=" + emotionKey);
            return false;
        }
        // The worker keeps only the application context, not the caller's own context.
        Context taskContext = context.getApplicationContext();
        new Thread(() -> {
                    try {
                        run(taskContext, store, emotionKey, label, staticPath,
                                petId, petRoot, extraPrompt, callback, session);
                    } finally {
                        // Releasing in finally frees the lock even when run throws, so a failed
                        // attempt can be launched again.
                        RUNNING.remove(key);
                    }
                },
                "expr-anim-" + emotionKey).start();
        return true;
    }

    public static boolean launchReady(@NonNull android.content.Context context,
                                      @NonNull StickerAssets.ReadySticker sticker,
                                      @NonNull String requestedPetId,
                                      @NonNull File petRoot,
                                      @Nullable String prompt,
                                      @Nullable Callback callback) {
        // Null checks kept despite the annotations, so a null from a caller returns false instead
        // of crashing.
        if (context == null || sticker == null || petRoot == null) return false;
        Context taskContext = context.getApplicationContext();
        CoverGenerationClient.Session session;
        AccountReadyResources.Scope scope;
        File normalizedRoot;
        File requestFile;
        // Session, ownership scope, normalized root and request path are all resolved before
        // locking; a failure here reports through the callback and returns false without taking
        // any lock.
        try {
            session = CoverGenerationClient.capture(
                    UserSessionManager.getInstance().getSessionSnapshot());
            scope = AccountReadyResources.capture(taskContext, session.account);
            normalizedRoot = scope.normalize(petRoot);
            // The lock key and the request file are keyed by the requested pet id, not by an id
            // derived from the normalized root.
            requestFile = readyRequestFile(taskContext, scope, session.account.name,
                    requestedPetId, sticker.entityId);
        } catch (Exception e) {
            if (callback != null) {
                callback.onDone(false, "账号或宠物资源尚未就绪，请重进页面后重试");
            }
            return false;
        }
        // A second launch for the same owner, pet and entity is rejected silently, without a
        // callback. The matching removal of this path is in runReadyLocked's finally block.
        if (!RUNNING.add(requestFile.getPath())) return false;
        new Thread(new ExpressionTask(taskContext, sticker, requestedPetId,
                normalizedRoot, prompt, callback, session, scope, requestFile),
                "ready-expression-anim").start();
        return true;
    }

    /**
     * Body of a ready-path job, expected to run with the request-file path already in RUNNING,
     * which it removes when it ends. Its steps are: check the parent, skip or resume when an
     * animation exists, load or create the request, start a job if none is recorded, poll,
     * validate, save, confirm the projection, then mark the request complete.
     */
    static void runReadyLocked(Context context,
                                 StickerAssets.ReadySticker parent, String requestedPetId,
                                 File petRoot, String extraPrompt, Callback callback,
                                 CoverGenerationClient.Session session,
                                 AccountReadyResources.Scope scope,
                                 File requestFile) {
        try {
            // Fails fast with ready_anim_source_conflict if the parent is no longer the proven
            // source, before any file is written or any job started.
            requireReadyParent(scope, petRoot, requestedPetId, parent);
            // Looks for an existing animation of this parent among the proven ready stickers.
            for (StickerAssets.ReadySticker known : StickerAssets.provenReady(petRoot)) {
                if (!parent.entityId.equals(known.entityId) || known.animated == null) continue;
                // An animation already exists; only an unfinished request with a job is resumed.
                session.requireCurrent();
                scope.requireOwned(petRoot, requestedPetId);
                // A request that is still unfinished and has a job id breaks out of the loop so
                // the code below resumes polling that job. Without a request file, or with a
                // complete one or one without a job, the existing animation counts as done.
                if (requestFile.isFile()) {
                    JSONObject pending = AccountResourceOriginals.read(requestFile);
                    ReadyExpressionAnimPolicy.request(pending, session.account.name,
                            requestedPetId, parent.entityId, parent.appearanceId,
                            petRoot.getPath(), session.base);
                    if (!"complete".equals(pending.optString("state"))
                            && !pending.optString("job_id").isEmpty()) {
                        break;
                    }
                }
                if (callback != null) callback.onDone(true, "");
                return;
            }
            JSONObject request;
            // A saved request is reused as it stands, keeping its request_id and any job_id, so a
            // retry continues the same task instead of creating a second one.
            if (requestFile.isFile()) {
                request = AccountResourceOriginals.read(requestFile);
            } else {
                // A new request is persisted in state "prepared" before the server call, so its
                // request_id survives if the job start fails or the process ends.
                request = new JSONObject()
                        .put("owner", session.account.name)
                        .put("pet_id", requestedPetId)
                        .put("parent_entity_id", parent.entityId)
                        .put("appearance_id", parent.appearanceId)
                        .put("root_path", petRoot.getPath())
                        .put("base_url", session.base)
                        .put("request_id", AssetIds.newRequestId("EXPRESSION_ANIM"))
                        .put("state", "prepared")
                        .put("prompt", extraPrompt == null || extraPrompt.trim().isEmpty()
                                ? "保持同一个角色和表情，做小幅自然循环动作"
                                : extraPrompt.trim())
                        .put("display_name", GeneratedActionLabel.fromTag(parent.label));
                persistReady(scope, petRoot, requestedPetId, parent, requestFile, request, session);
            }
            // Stored or new, the request is handed to ReadyExpressionAnimPolicy.request with the
            // current owner, pet, parent, appearance, root path and base URL before any job is
            // started or polled.
            ReadyExpressionAnimPolicy.request(request, session.account.name, requestedPetId,
                    parent.entityId, parent.appearanceId, petRoot.getPath(), session.base);
            StickerClient client = new StickerClient(session.account);
            String jobId = request.optString("job_id", "");
            // An empty job_id means no job was recorded, so one is started here. A resumed request
            // skips this and goes straight to polling.
            if (jobId.isEmpty()) {
                StickerDraft draft = new StickerDraft();
                draft.owner = session.account.name;
                draft.pet = requestedPetId;
                StickerDraft.Attempt attempt = new StickerDraft.Attempt("animated");
                attempt.requestId = request.getString("request_id");
                attempt.parentJobId = parent.entityId;
                attempt.appearanceId = parent.appearanceId;
                attempt.prompt = request.getString("prompt");
                // The parent is checked again just before client.start, since time may have passed
                // since the first check.
                requireReadyParent(scope, petRoot, requestedPetId, parent);
                attempt.apply(client.start(draft, attempt, null));
                jobId = attempt.jobId;
                if (jobId.isEmpty()) throw new IOException("ready_anim_job_missing");
                // job_id and state "running" are persisted right after the start, so a later
                // launch finds the job and polls it instead of starting another.
                request.put("job_id", jobId).put("state", "running");
                persistReady(scope, petRoot, requestedPetId, parent, requestFile, request, session);
            }
            session.requireCurrent();
            scope.requireOwned(petRoot, requestedPetId);
            if (callback != null) callback.onProgress("正在生成动图，可稍后恢复同一任务");
            // Blocks this thread for up to JOB_TIMEOUT_MS; a timeout or failed job goes to the
            // catch, and the request file keeps its job for a later resume.
            JSONObject completion = awaitComplete(client, jobId);
            JSONObject artifactSemantics = completion.getJSONObject("artifact_semantics");
            JSONObject artifactOriginals = completion.getJSONObject("artifact_originals");
            // The artifact is validated before ReadyExpressionAnimPolicy.completion derives the
            // animated entity id, and the parent is checked again before anything is saved.
            PrivateAssetSemantics.validateArtifact(artifactSemantics, artifactOriginals);
            String entityId = ReadyExpressionAnimPolicy.completion(completion,
                    requestedPetId, parent.entityId, parent.appearanceId);
            requireReadyParent(scope, petRoot, requestedPetId, parent);
            AccountResourceOriginals.saveReady(context, petRoot, completion, session.account);
            session.runCurrent(new ScopedTask(scope, petRoot, requestedPetId, parent, 3));
            if (request.has("display_name")) {
                GeneratedActionLabel.persist(session, scope, petRoot, requestedPetId,
                        entityId, request.getString("display_name"));
            }
            AccountResourceOriginals.restoreMissingDisplayCaches(
                    context, petRoot, session.account);
            boolean persisted = false;
            // Confirms that after saving, the proven ready list shows this parent with the new
            // animated entity and a file. Without this the request could be marked complete while
            // nothing is visible.
            for (StickerAssets.ReadySticker ready : StickerAssets.provenReady(petRoot)) {
                if (parent.entityId.equals(ready.entityId)
                        && entityId.equals(ready.animatedEntityId)
                        && ready.animated != null) {
                    persisted = true;
                    break;
                }
            }
            // Throwing here leaves the request unfinished, so a retry resumes the same job instead
            // of restarting it.
            if (!persisted) throw new IOException("ready_anim_projection_incomplete");
            // Only at this point is state set to "complete", which makes isPendingReady false and
            // makes a later launch end early through the loop above.
            request.put("state", "complete").put("entity_id", entityId);
            persistReady(scope, petRoot, requestedPetId, parent, requestFile, request, session);
            session.requireCurrent();
            scope.requireOwned(petRoot, requestedPetId);
            if (callback != null) callback.onDone(true, "");
        } catch (Exception e) {
            // For a StickerClient.Failure, the log line adds the service's code and message.
            Log.w(TAG, "Ready expression animation deferred: " + e.getClass().getSimpleName()
                    + (e instanceof StickerClient.Failure
                    ? " code=" + ((StickerClient.Failure) e).code
                    + " error=" + ((StickerClient.Failure) e).getMessage() : ""));
            // The user is told only if the same session and pet scope are still current; otherwise
            // requireCurrent or requireOwned throws and nothing is reported.
            try {
                session.requireCurrent();
                scope.requireOwned(petRoot, requestedPetId);
                // Message choice: a StickerClient.Failure gets the client's own text; otherwise an
                // existing request file means the task can be resumed, and a missing one means
                // nothing was submitted.
                String message = e instanceof StickerClient.Failure
                        ? StickerClient.userMessage(e)
                        : requestFile.isFile()
                        ? "动图尚未完成，请稍后重试恢复同一任务；请求已保留"
                        : "请求未提交，请检查宠物资源与本机存储后重试";
                if (callback != null) callback.onDone(false, message);
            } catch (Exception ignored) {
                // Account or pet scope changed; nothing is reported.
            }
        } finally {
            // Releases the lock taken by launchReady on every outcome, including early return and
            // failure.
            RUNNING.remove(requestFile.getPath());
        }
    }

    /** Blocking variant that runs on the caller's thread. */
    public static void run(@NonNull Context context, @Nullable ExpressionStore store,
                           @NonNull String emotion, @NonNull String emotionLabel,
                           @Nullable File staticPath, @Nullable String petId,
                           @Nullable File petRoot,
                           @Nullable String extraPrompt, @Nullable Callback callback) {
        // Captures the current session and runs the private run on the calling thread without
        // taking the RUNNING lock. If capture fails, the callback gets the account-changed
        // message.
        try {
            run(context, store, emotion, emotionLabel, staticPath, petId, petRoot,
                    extraPrompt, callback, CoverGenerationClient.capture(
                            UserSessionManager.getInstance().getSessionSnapshot()));
        } catch (Exception e) {
            if (callback != null) callback.onDone(false, "账号已变化");
        }
    }

    private static void run(@NonNull android.content.Context context,
                            @Nullable ExpressionStore store, @NonNull String emotionKey,
                            @NonNull String label, @Nullable File staticPath, @Nullable String petId,
                            @Nullable File petRoot,
                            @Nullable String extraPrompt, @Nullable Callback callback,
                            @NonNull CoverGenerationClient.Session session) {
        // Without a readable still file there is nothing to animate, so this fails before any
        // network or scope check.
        if (store == null || emotionKey == null || emotionKey.isEmpty()
                || staticPath == null || !staticPath.isFile()) {
            if (callback != null) callback.onDone(false, "表情图找不到了，先重新生成一张");
            return;
        }
        // An emotion that already has an animation reports success with no job.
        if (store.hasAnimated(emotionKey)) {
            if (callback != null) callback.onDone(true, "");
            return;
        }
        String userMessage;
        PetRecord account = session.account;
        StickerClient client = new StickerClient(account);
        try {
            // The session captured at launch must still be the active one, and petRoot must be
            // owned by that account under a valid server id.
            if (!UserSessionManager.getInstance().matchesSession(account)) {
                throw new IOException("account_changed");
            }
            AccountReadyResources.capture(context, account)
                    .requireOwned(petRoot, AssetIds.requireServerId(petId));
            // For owner key K and pet key P, as produced by ExpressionStore.key, the store must
            // sit at files/expressions/K/P after canonical resolution, otherwise the job is
            // refused.
            String workspaceKey = ExpressionStore.key(account.name) + "/"
                    + ExpressionStore.key(petId);
            if (!new File(context.getFilesDir(), "expressions/" + workspaceKey)
                    .getCanonicalFile().equals(store.directory.getCanonicalFile())) {
                throw new IOException("expression_workspace_scope_conflict");
            }
            StickerDraft draft = new StickerDraft();
            draft.owner = account.name;
            draft.pet = petId == null ? "" : petId;
            draft.emotion = label == null ? emotionKey : label;
            session.runCurrent(new DeferredTask(store, emotionKey, draft, 4));
            // Ids are backfilled only when the store has none for this emotion. A backfill failure
            // is ignored, and requireServerId then rejects an id that is still missing.
            String parentEntityId = store.assetId(emotionKey);
            if (parentEntityId.isEmpty()) {
                if (callback != null) callback.onProgress("正在同步");
                try {
                    ExpressionRecovery.backfillAssetIds(context, petRoot, draft.owner);
                } catch (Exception ignored) {
                    // Best effort; a still missing id is rejected below.
                }
                parentEntityId = store.assetId(emotionKey);
            }
            AssetIds.requireServerId(parentEntityId);
            JSONObject manifest = AccountResourceOriginals.validatedManifest(petRoot, petId);
            // The parent must appear in the validated manifest as an entity of kind "expression";
            // its appearance_id then becomes the draft's appearance.
            JSONObject parent = AccountResourceOriginals.find(
                    manifest.getJSONArray("entities"), parentEntityId);
            if (parent == null || !"expression".equals(parent.getString("kind"))) {
                throw new IOException("expression_parent_unproven");
            }
            draft.appearanceId = parent.getString("appearance_id");
            if (parentEntityId.isEmpty()) {
                store.clearAnimJobs(emotionKey);
                if (callback != null) callback.onDone(false, "这张表情还没同步好，稍后重进一次这个页面再试");
                return;
            }
            // A stored job id skips the start block and goes straight to polling, which resumes an
            // interrupted job.
            String jobId = store.animJob(emotionKey, "animated");
            StickerDraft.Attempt attempt;
            if (jobId.isEmpty()) {
                attempt = new StickerDraft.Attempt("animated");
                // Side file next to the store entry that holds the request id, so a retry sends
                // the same request_id for the same parent.
                File requestFile = new File(store.directory,
                        emotionKey + ".animated-request.json");
                if (requestFile.isFile()) {
                    JSONObject saved = AccountResourceOriginals.read(requestFile);
                    // A saved request made for another parent entity is refused rather than
                    // reused.
                    if (!parentEntityId.equals(saved.getString("parent_entity_id"))) {
                        throw new IOException("expression_request_parent_changed");
                    }
                    attempt.requestId = saved.getString("request_id");
                } else {
                    attempt.requestId = AssetIds.newRequestId("EXPRESSION_ANIM");
                    JSONObject request = new JSONObject()
                            .put("request_id", attempt.requestId)
                            .put("parent_entity_id", parentEntityId);
                    session.runCurrent(new MultiJob(requestFile, 2, request));
                }
                // Both a loaded and a new request id must pass AssetIds.isRequestId before the job
                // is started.
                if (!AssetIds.isRequestId(attempt.requestId)) {
                    throw new IOException("expression_request_invalid");
                }
                attempt.appearanceId = draft.appearanceId;
                attempt.parentJobId = parentEntityId;
                attempt.prompt = extraPrompt != null && !extraPrompt.trim().isEmpty()
                        ? extraPrompt.trim()
                        : "保持同一个角色和同一个表情，做一个小幅、自然的循环动作";
                if (callback != null) callback.onProgress("正在生成动图");
                // After the start, the job is recorded through a ScopedTask under
                // session.runCurrent, and its id is then polled.
                attempt.apply(client.start(draft, attempt, null));
                session.runCurrent(new ScopedTask(4, store, draft, attempt, emotionKey));
                jobId = attempt.jobId;
            }

            JSONObject status = awaitComplete(client, jobId);
            String animatedEntityId = AssetIds.requireServerId(status.getString("entity_id"));
            JSONObject artifactOriginals = status.getJSONObject("artifact_originals");
            JSONObject artifactSemantics = status.getJSONObject("artifact_semantics");
            JSONObject artifactManifest = PrivateAssetSemantics.validateArtifact(
                    artifactSemantics, artifactOriginals);
            JSONObject animated = AccountResourceOriginals.find(
                    artifactManifest.getJSONArray("entities"), animatedEntityId);
            // The finished entity must be a "sticker_animated" with the same parent and appearance
            // as the draft; anything else throws before saveReady writes it.
            if (animated == null || !"sticker_animated".equals(animated.getString("usage"))
                    || !parentEntityId.equals(animated.getString("parent_entity_id"))
                    || !draft.appearanceId.equals(animated.getString("appearance_id"))) {
                throw new IOException("expression_completion_parent_conflict");
            }
            AccountResourceOriginals.saveReady(context, petRoot, status, account);
            // The account is checked again after the save, before the export and store writes.
            if (!UserSessionManager.getInstance().matchesSession(account)) {
                throw new IOException("account_changed");
            }
            StickerDraft.Attempt completion = new StickerDraft.Attempt("animated");
            completion.jobId = jobId;
            completion.entityId = animatedEntityId;
            // Temporary GIF in the cache directory, named after the animated entity id.
            File animatedFile = new File(context.getCacheDir(),
                    "expr_anim_" + animatedEntityId + ".gif");
            client.export(completion, animatedFile);
            // The exported bytes must hash to the byte_sha256 of the first "export" file listed
            // for the entity in the freshly validated manifest.
            JSONObject exportFile = AccountResourceOriginals.find(
                            AccountResourceOriginals.validatedManifest(petRoot, petId)
                                    .getJSONArray("entities"), animatedEntityId)
                    .getJSONObject("files").getJSONArray("export").getJSONObject(0);
            if (!exportFile.getString("byte_sha256")
                    .equals(AccountResourceClient.sha256(animatedFile))) {
                throw new IOException("expression_export_hash_conflict");
            }
            // From here the still-current session runs the store write, the recovery rebuild, a
            // best-effort sync and a final task with code 0, and the temporary GIF is deleted
            // afterwards.
            session.runCurrent(new ScopedTask(store, emotionKey, draft, animatedFile));
            ExpressionRecovery.rebuild(context, petRoot, session);
            try {
                session.runCurrent(new DeferredTask(context, petRoot, store));
            } catch (Exception ignored) {
                // A failed sync does not undo the saved animation.
            }
            session.runCurrent(new ExpressionTask2(store, emotionKey, 0));
            animatedFile.delete();
            Log.i(TAG, "expression animated done emotion=" + emotionKey + " job=" + jobId);
            if (callback != null) callback.onDone(true, "");
            return;
        } catch (StickerClient.Failure e) {
            userMessage = StickerClient.userMessage(e);
            try {
                session.runCurrent(new ExpressionTask2(store, emotionKey, 1));
            } catch (Exception ignored) {
                // Session changed; the recovery snapshot must remain untouched.
            }
        } catch (Exception e) {
            userMessage = StickerClient.userMessage(e);
            Log.w(TAG, "expression animated uncertain emotion=" + emotionKey + " " + e);
            try {
                session.runCurrent(new ExpressionTask2(store, emotionKey, 2));
            } catch (Exception ignored) {
                // Account changed; recovery must remain scoped to the old account.
            }
        }
        if (callback != null) callback.onDone(false, userMessage);
    }

    /**
     * Polls until the reported status is "complete" and returns that status object. "failed" or
     * "interrupted" throws job_failed or job_interrupted, and any other value, including a missing
     * one, keeps waiting until job_timeout.
     */
    private static JSONObject awaitComplete(StickerClient client, String jobId) throws Exception {
        long deadline = System.currentTimeMillis() + JOB_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            JSONObject status = client.status(jobId);
            String state = status.optString("status", "");
            if ("complete".equals(state)) return status;
            if ("failed".equals(state) || "interrupted".equals(state)) {
                throw new IOException("job_" + state);
            }
            // The sleep can throw InterruptedException, which the caller catches like any other
            // failure.
            Thread.sleep(POLL_INTERVAL_MS);
        }
        throw new IOException("job_timeout");
    }

    private static String lockKey(ExpressionStore store, String emotionKey) {
        // For example a store in /x/expressions/K/P with emotion "happy" gives
        // "/x/expressions/K/P#happy", so equal emotion keys in different workspaces do not share a
        // lock.
        return store.directory.getAbsolutePath() + "#" + emotionKey;
    }

    /** Writes the request only while its parent is still the proven ready source. */
    private static void persistReady(@NonNull AccountReadyResources.Scope scope,
                                     @NonNull File petRoot, @NonNull String requestedPetId,
                                     @NonNull StickerAssets.ReadySticker parent,
                                     @NonNull File requestFile,
                                     @NonNull JSONObject request,
                                     @NonNull CoverGenerationClient.Session session)
            throws Exception {
        // Any exception from the task or from runCurrent propagates, so callers stop before acting
        // on an unsaved request.
        session.runCurrent(new ResourceTask(scope, petRoot, requestedPetId, parent, requestFile, request));
    }

    /**
     * Package-private writer of ready-request JSON. It checks the parent again, makes sure the
     * directory exists, and writes only when scope.normalize leaves the path unchanged.
     */
    static void writeReadyRequest(AccountReadyResources.Scope scope, File petRoot, String requestedPetId,
                                  StickerAssets.ReadySticker parent, File requestFile, JSONObject request) {
        try {
            requireReadyParent(scope, petRoot, requestedPetId, parent);
            if (!requestFile.getParentFile().isDirectory()
                    && !requestFile.getParentFile().mkdirs()) {
                throw new IOException("ready_anim_request_storage");
            }
            if (!requestFile.equals(scope.normalize(requestFile))) {
                throw new IOException("ready_anim_request_path_changed");
            }
            // atomicWrite from AiCoverStore replaces the whole file, written as UTF-8 JSON text.
            AiCoverStore.atomicWrite(requestFile,
                    request.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            // The original exception is rethrown unwrapped, so callers up the stack see its real
            // type.
            throw ExpressionAnimRunner.<RuntimeException>sneaky(error);
        }
    }

    /**
     * Rebuilds the semantic indexes of the pet root with its persisted exclusions, after the
     * parent has been checked again.
     */
    static void projectReadyIndexes(AccountReadyResources.Scope scope, File petRoot, String requestedPetId,
                                    StickerAssets.ReadySticker parent) {
        try {
            requireReadyParent(scope, petRoot, requestedPetId, parent);
            AccountResourceOriginals.projectSemanticIndexes(petRoot, requestedPetId,
                    AccountResourceOriginals.persistedExclusions(petRoot, requestedPetId));
        } catch (Exception error) {
            throw ExpressionAnimRunner.<RuntimeException>sneaky(error);
        }
    }

    /**
     * Writes any JSON object through the same atomic write, without scope or parent checks.
     */
    static void writeJsonAtomically(File file, JSONObject value) {
        try {
            AiCoverStore.atomicWrite(file, value.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw ExpressionAnimRunner.<RuntimeException>sneaky(error);
        }
    }

    /**
     * The package-private store helpers below each make one ExpressionStore call and rethrow
     * checked failures unchanged through sneaky, so they can be called from code that declares no
     * checked exceptions.
     */
    static void saveStickerDraft(ExpressionStore store, String emotionKey, StickerDraft draft) {
        try {
            store.markAnimStarting(emotionKey, draft.emotion);
        } catch (Exception error) {
            throw ExpressionAnimRunner.<RuntimeException>sneaky(error);
        }
    }

    static void setAnimJob(ExpressionStore store, String emotionKey, StickerDraft draft,
                           StickerDraft.Attempt attempt) {
        try {
            store.setAnimJob(emotionKey, draft.emotion, "animated", attempt.jobId);
        } catch (Exception error) {
            throw ExpressionAnimRunner.<RuntimeException>sneaky(error);
        }
    }

    static void saveAnimated(ExpressionStore store, String emotionKey, StickerDraft draft, File animatedFile) {
        try {
            // Reads the whole exported file into memory and saves it under the draft's emotion
            // label with source "generate".
            store.saveAnimated(emotionKey, draft.emotion, readAllBytes(animatedFile), "generate");
        } catch (Exception error) {
            throw ExpressionAnimRunner.<RuntimeException>sneaky(error);
        }
    }

    static void syncDifferentialRecords(Context context, File petRoot, ExpressionStore store) {
        try {
            StickerAssets.syncDifferentialRecords(context, petRoot, store);
        } catch (Exception error) {
            throw ExpressionAnimRunner.<RuntimeException>sneaky(error);
        }
    }

    /** Clears the job records once the animation is saved. */
    static void runPendingAction(ExpressionStore store, String emotionKey) {
        // Same store call as startFirstHalfAction.
        clearJobs(store, emotionKey);
    }

    /** Clears the job records after the sticker service refused the job. */
    static void startFirstHalfAction(ExpressionStore store, String emotionKey) {
        clearJobs(store, emotionKey);
    }

    /** Marks the animation interrupted, keeping its job for a later resume. */
    static void runFollowUpAction(ExpressionStore store, String emotionKey) {
        try {
            store.markAnimInterrupted(emotionKey);
        } catch (Exception error) {
            throw ExpressionAnimRunner.<RuntimeException>sneaky(error);
        }
    }

    /**
     * Removes all job records for the emotion, so the next run starts a new job instead of
     * resuming one.
     */
    private static void clearJobs(ExpressionStore store, String emotionKey) {
        try {
            store.clearAnimJobs(emotionKey);
        } catch (Exception error) {
            throw ExpressionAnimRunner.<RuntimeException>sneaky(error);
        }
    }

    /**
     * The unchecked cast to T is erased, so the original Throwable is thrown as it is; the
     * RuntimeException return type lets callers write throw in front of the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Both ids are checked with requireServerId before the entity id is used as a bare file name.
     * The path is files/expression_anim_requests/<owner key>/<pet key>/<entity id>.json and is
     * then passed through scope.normalize.
     */
    private static File readyRequestFile(@NonNull Context context,
                                         @NonNull AccountReadyResources.Scope scope,
                                         @NonNull String ownerId,
                                         @NonNull String requestedPetId,
                                         @NonNull String entityId) throws Exception {
        AssetIds.requireServerId(requestedPetId);
        AssetIds.requireServerId(entityId);
        File requestFile = new File(context.getFilesDir(),
                "expression_anim_requests/" + ExpressionStore.key(ownerId) + "/"
                        + ExpressionStore.key(requestedPetId) + "/" + entityId + ".json");
        return scope.normalize(requestFile);
    }

    /**
     * Throws unless the pet is still owned and the policy still selects this sticker's appearance.
     */
    private static void requireReadyParent(@NonNull AccountReadyResources.Scope scope,
                                           @NonNull File petRoot,
                                           @NonNull String requestedPetId,
                                           @NonNull StickerAssets.ReadySticker parent)
            throws Exception {
        scope.requireOwned(petRoot, requestedPetId);
        JSONObject manifest = AccountResourceOriginals.validatedManifest(
                petRoot, requestedPetId);
        JSONObject semantics = AccountResourceOriginals.originalSemantics(
                petRoot, manifest);
        String selectedParent = ReadyExpressionAnimPolicy.parent(manifest,
                semantics, requestedPetId, parent.entityId,
                AccountResourceOriginals.persistedExclusions(petRoot, requestedPetId));
        JSONObject entity = AccountResourceOriginals.find(
                manifest.getJSONArray("entities"), parent.entityId);
        // The first display file of the parent entity must resolve to the same canonical file as
        // the sticker's still. A moved or replaced still therefore counts as a conflict.
        File currentStill = new File(petRoot, entity.getJSONObject("files")
                .getJSONArray("display").getJSONObject(0).getString("path"));
        if (!selectedParent.equals(parent.appearanceId)
                || !currentStill.getCanonicalFile().equals(
                        parent.still.getCanonicalFile())) {
            throw new IOException("ready_anim_source_conflict");
        }
    }

    /**
     * Reads the file in 16 KiB chunks and returns the full contents in one array; both streams are
     * closed by try-with-resources.
     */
    private static byte[] readAllBytes(@NonNull File file) throws Exception {
        try (java.io.FileInputStream input = new java.io.FileInputStream(file);
             java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        }
    }
}
