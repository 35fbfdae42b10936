/*
 * Keeps the on-device record of AI cover generation jobs for each package directory, pet and user,
 * and turns a verified generated image into a published cover in the package's
 * co_create_manifest.json. A job's state.json lives under files/ai_cover_jobs/<SHA-256 of
 * canonical path|pet id|user id>. Its status goes from pending (begin or attachGeneratedJob) to
 * candidate (completeVerified, which also stores candidate.webp), then to confirmed (confirm) or
 * dismissed. Confirmation re-checks the candidate bytes against the validated originals manifest,
 * writes covers/<image id>.webp, records a cover_assets entry and points both covers sizes at it.
 * Manifest writes pair readManifest with writeManifest, which share a weak map of cover snapshots
 * so that a write crossing a concurrent cover change is merged or refused. read, update, dismiss,
 * begin, confirm and the manifest readers and writers are static synchronized, so their
 * read-check-write sequences do not interleave within the process.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import com.example.jishu_yanzheng.sync.PetCloudBackupWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiCoverStore {
    /**
     * Key in state.json holding the package directory's canonical path; newState writes it and
     * listPendingCovers reads it back to find the package without recomputing the directory
     * digest.
     */
    static final String KEY_PKG_DIR = "pkg_dir";
    /**
     * Maps each manifest object returned by readManifest, or last written by writeManifest, to a
     * copy of its covers and cover_assets fields at that moment; preserveConcurrentCover uses the
     * copy as its baseline. Weak keys let entries disappear once callers drop the manifest. The
     * map is only touched inside the class-synchronized readManifest and writeManifest.
     */
    private static final Map<JSONObject, JSONObject> MANIFEST_SNAPSHOTS = new WeakHashMap<>();

    /**
     * One job found by listPendingCovers: the package it belongs to, the server job id and the
     * state.json modification time used for ordering.
     */
    public static final class PendingCover {
        public final File packageDir;
        public final String jobId;
        public final long stateModifiedAtMs;

        public PendingCover(File packageDir, String jobId, long stateModifiedAtMs) {
            this.packageDir = packageDir;
            this.jobId = jobId;
            this.stateModifiedAtMs = stateModifiedAtMs;
        }
    }

    private AiCoverStore() {
    }

    /**
     * 枚举本地仍处于 pending 的 cover 状态：
     * - 仅 IO，不会触发网络调用
     * - 仅读该 user 的状态
     * - 时间过滤以 state.json 的 mtime 为准，超过 maxAge 直接跳过
     * 返回值按 mtime 从新到旧排序。
     */
    public static synchronized List<PendingCover> listPendingCovers(
        Context context, String userId, long maxAgeMs
    ) {
        // The empty list is the answer for a missing context, a blank user, an absent jobs
        // directory and, through the outer catch, an IO failure before anything was collected.
        ArrayList<PendingCover> result = new ArrayList<>();
        if (context == null || empty(userId)) {
            return result;
        }
        try {
            File root = new File(context.getFilesDir(), "ai_cover_jobs");
            File[] dirs = root.listFiles(File::isDirectory);
            if (dirs == null) {
                return result;
            }
            // Taken once so every directory is aged against the same instant.
            long now = System.currentTimeMillis();
            for (File dir : dirs) {
                File stateFile = new File(dir, "state.json");
                if (!stateFile.isFile()) {
                    continue;
                }
                long mtime = stateFile.lastModified();
                long age = now - mtime;
                // A negative age means the file is stamped in the future; it is skipped, as is
                // anything older than maxAgeMs. For example, with maxAgeMs 600000 a state written
                // 700000 ms ago is dropped.
                if (age < 0L || age > maxAgeMs) {
                    continue;
                }
                JSONObject state;
                try {
                    state = new JSONObject(new String(
                        new AtomicFile(stateFile).readFully(),
                        StandardCharsets.UTF_8
                    ));
                } catch (Exception parseError) {
                    // A corrupt or half-written state file is skipped instead of aborting the
                    // whole scan.
                    continue;
                }
                if (!"pending".equals(state.optString("status"))) {
                    continue;
                }
                if (!userId.equals(state.optString("user_id"))) {
                    continue;
                }
                String jobId = state.optString("job_id").trim();
                // Blank job ids and ids starting with inline_ are not listed, so only other job
                // ids reach the result.
                if (jobId.isEmpty() || jobId.startsWith("inline_")) {
                    continue;
                }
                String packageDirPath = state.optString(KEY_PKG_DIR).trim();
                if (packageDirPath.isEmpty()) {
                    continue;
                }
                // The stored path must still be an existing directory, so a deleted package drops
                // its job from the list.
                File packageDir = new File(packageDirPath);
                if (!packageDir.isDirectory()) {
                    continue;
                }
                // lastModified is read a second time here, so the stored value can differ from the
                // one used for the age filter if the file changed in between.
                result.add(new PendingCover(packageDir, jobId, stateFile.lastModified()));
            }
            Collections.sort(result, new SwitchComparator(0));
        } catch (Exception ignored) {
            // IO 异常时返回已收集部分结果即可
        }
        return result;
    }

    /**
     * Orders newest first because the arguments are swapped in Long.compare: a cover with mtime
     * 200 sorts before one with mtime 100.
     */
    static int comparePending(PendingCover a, PendingCover b) {
        return Long.compare(b.stateModifiedAtMs, a.stateModifiedAtMs);
    }

    /**
     * Six statuses count as failed end states, and both the cancelled and canceled spellings are
     * accepted; pending, candidate, confirmed, dismissed and any other value give false.
     */
    public static boolean isFailedTerminal(String status) {
        return "failed".equals(status)
            || "cancelled".equals(status)
            || "canceled".equals(status)
            || "interrupted".equals(status)
            || "expired".equals(status)
            || "discarded".equals(status);
    }

    /** 状态为 candidate 时重试自动应用封面 */
    public static boolean retryPendingCoverIfAny(Context context, File packageDir, String userId) {
        if (context == null || packageDir == null || !packageDir.isDirectory()) {
            return false;
        }
        try {
            // read throws cover_owner_changed when the stored pet or user differs; the catch turns
            // that, like any other failure, into false.
            JSONObject state = read(context, packageDir, userId);
            if (!"candidate".equals(state.optString("status"))) {
                return false;
            }
            // Goes through the userId overload, which captures a session and returns true only
            // once the cover was confirmed.
            boolean changed = autoApplyGeneratedCover(context, packageDir, userId);
            if (changed) {
                Log.i("AiCover", "pending cover applied on retry dir=" + packageDir.getName());
            }
            return changed;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Attaches the job for the session's user with an empty base version; checked exceptions are
     * rethrown unchanged through sneaky, because this method declares none.
     */
    static void attachGeneratedJobNow(
        Context context,
        File packageDir,
        CoverGenerationClient.Session session,
        String jobId
    ) {
        try {
            attachGeneratedJob(context, packageDir, session.account.userId, jobId, "");
        } catch (Exception error) {
            throw AiCoverStore.<RuntimeException>sneaky(error);
        }
    }

    /**
     * Calls the synchronized confirm directly on the caller's thread with the session's user id;
     * checked failures escape through sneaky.
     */
    static void confirmCoverAsync(
        Context context,
        File packageDir,
        CoverGenerationClient.Session session,
        String jobId,
        String baseVersion
    ) {
        try {
            confirm(context, packageDir, session.account.userId, jobId, baseVersion);
        } catch (Exception error) {
            throw AiCoverStore.<RuntimeException>sneaky(error);
        }
    }

    /**
     * Runs completeVerified, the only method that moves a pending state to candidate, and rethrows
     * its checked failures through sneaky.
     */
    static void completeVerifiedNow(Context context, File packageDir, String userId, String jobId,
                                    byte[] bytes, JSONObject proof) {
        try {
            completeVerified(context, packageDir, userId, jobId, bytes, proof);
        } catch (Exception error) {
            throw AiCoverStore.<RuntimeException>sneaky(error);
        }
    }

    /**
     * Runs the projection body directly, without the session.runCurrent wrapper that
     * projectPrivateCover uses.
     */
    static void projectPrivateCoverNow(File packageDir, CoverGenerationClient.Session session) {
        try {
            projectPrivateCoverBody(packageDir, session);
        } catch (Exception error) {
            throw AiCoverStore.<RuntimeException>sneaky(error);
        }
    }

    /**
     * Generic rethrow: at the call sites T is inferred as RuntimeException, so the compiler
     * accepts throwing a checked exception without a throws clause. The cast is unchecked and
     * erased, and the method never returns normally, so the callers' throw of its result is never
     * reached.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Starts a job with an empty prompt; the four-argument begin holds the logic.
     */
    public static synchronized JSONObject begin(Context context, File packageDir, String userId) throws Exception {
        return begin(context, packageDir, userId, "");
    }

    public static synchronized JSONObject read(Context context, File packageDir, String userId) throws Exception {
        // Resolving the file also enforces a logged-in user and creates the job directory if
        // needed.
        File file = stateFile(context, packageDir, userId);
        if (!file.exists()) {
            // With no state yet, an empty object is returned. Its status reads as empty, which
            // attachGeneratedJob treats as a free slot.
            return new JSONObject();
        }
        JSONObject state = new JSONObject(new String(
            new AtomicFile(file).readFully(),
            StandardCharsets.UTF_8
        ));
        // The state's own pet_id and user_id must match the manifest's current pet and the caller;
        // otherwise every reader and writer going through read fails with cover_owner_changed.
        if (!petId(packageDir).equals(state.optString("pet_id"))
            || !userId.equals(state.optString("user_id"))) {
            throw new IllegalStateException("cover_owner_changed");
        }
        return state;
    }

    public static synchronized void update(
        Context context,
        File packageDir,
        String userId,
        JSONObject state
    ) throws Exception {
        // Writes only while the stored state is still pending and carries the same request_id, so
        // a caller holding an older request cannot overwrite a newer job or a finished one. A
        // mismatch returns silently.
        JSONObject current = read(context, packageDir, userId);
        if (!current.optString("request_id").equals(state.optString("request_id"))
            || !"pending".equals(current.optString("status"))) {
            return;
        }
        save(context, packageDir, userId, state);
    }

    public static synchronized void dismiss(
        Context context,
        File packageDir,
        String userId,
        String jobId
    ) throws Exception {
        // The stored job id must match; apart from that, dismiss is allowed from any status.
        JSONObject state = read(context, packageDir, userId);
        if (!jobId.equals(state.optString("job_id"))) {
            throw new IllegalStateException("cover_candidate_changed");
        }
        state.put("status", "dismissed");
        save(context, packageDir, userId, state);
    }

    public static synchronized void attachGeneratedJob(
        Context context,
        File packageDir,
        String userId,
        String jobId,
        String baseVersion
    ) throws Exception {
        // A blank job id is ignored without reading state.
        if (empty(jobId)) {
            return;
        }
        JSONObject state = read(context, packageDir, userId);
        // For the same job, the state is re-saved only while still pending, which also re-checks
        // the pet id; a candidate, confirmed or other status is left alone.
        if (jobId.equals(state.optString("job_id"))) {
            if (!"pending".equals(state.optString("status"))) {
                return;
            }
        } else if (state.optString("status").isEmpty()) {
            // A different job on an empty state (no file, or no status) gets a fresh pending state
            // that carries no request_id or manual flag.
            state = newState(packageDir, userId)
                .put("job_id", jobId)
                .put("status", "pending");
        } else {
            // Any existing status for another job, finished or not, blocks the new job id.
            return;
        }
        save(context, packageDir, userId, state);
    }

    public static synchronized void complete(
        Context context,
        File packageDir,
        String userId,
        String jobId,
        String requestId,
        String baseVersion
    ) throws Exception {
        // Always throws, so state advances to candidate only through completeVerified, which takes
        // the image bytes and proof.
        throw new IllegalStateException("cover_originals_proof_required");
    }

    private static synchronized void completeVerified(
        Context context,
        File packageDir,
        String userId,
        String jobId,
        byte[] bytes,
        JSONObject proof
    ) throws Exception {
        JSONObject state = read(context, packageDir, userId);
        // Results for a job that is not the current pending one are dropped silently, for example
        // a late result after a dismiss or a new begin.
        if (!jobId.equals(state.optString("job_id"))
            || !"pending".equals(state.optString("status"))) {
            return;
        }
        // The proof's entity id must not be among the package's excluded ids.
        if (PrivateAssetSemantics.excludedIds(
            PrivateAssetSemantics.read(packageDir, petId(packageDir))
        ).contains(proof.getString("entity_id"))) {
            throw new IllegalStateException("cover_excluded");
        }
        // Only the RIFF/WEBP header is checked here; the decode check follows.
        if (!isWebp(bytes)) {
            throw new IllegalStateException("cover_not_webp");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeByteArray only fills outWidth and outHeight and
        // allocates no pixels; undecodable data leaves them at -1.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // The long cast keeps the product from overflowing int. For example, 8000 x 6000 =
        // 48,000,000 pixels exceeds the 40,000,000 cap and is rejected, while 6000 x 6000 =
        // 36,000,000 passes.
        if (bounds.outWidth <= 0
            || bounds.outHeight <= 0
            || ((long) bounds.outWidth * bounds.outHeight) > 40_000_000L) {
            throw new IllegalStateException("cover_image_invalid");
        }
        // The candidate file is written before the state says candidate, so the state never
        // reaches candidate without the file having been written first.
        atomicWrite(candidateFile(context, packageDir, userId), bytes);
        state.put("status", "candidate")
            .put("image_id", proof.getString("entity_id"))
            .put("proof", proof)
            .put("progress", 100);
        save(context, packageDir, userId, state);
    }

    public static synchronized void confirm(
        Context context,
        File packageDir,
        String userId,
        String jobId,
        String baseVersion
    ) throws Exception {
        JSONObject state = read(context, packageDir, userId);
        if (!"candidate".equals(state.optString("status"))
            || !jobId.equals(state.optString("job_id"))) {
            throw new IllegalStateException("cover_candidate_changed");
        }
        File manifestFile = new File(packageDir, "co_create_manifest.json");
        JSONObject manifest = readManifest(manifestFile);
        // Only the manifest's creator may publish a cover.
        if (!userId.equals(manifest.optString("creator_user_id"))) {
            throw new IllegalStateException("creator_only");
        }
        // baseVersion must equal the current covers signature, so a confirm built on a stale view
        // of the covers fails instead of replacing a newer selection.
        if (!coversVersion(manifest).equals(baseVersion)) {
            throw new IllegalStateException("cover_selection_changed");
        }
        String imageId = state.optString("image_id");
        AssetIds.requireServerId(imageId);
        // The stored proof must name this same image and have usage cover.
        JSONObject proof = state.getJSONObject("proof");
        if (!imageId.equals(proof.getString("entity_id"))
            || !"cover".equals(proof.getString("usage"))) {
            throw new IllegalStateException("cover_originals_proof_required");
        }
        JSONObject current = PrivateAssetSemantics.read(
            packageDir,
            petId(packageDir)
        );
        // If the private semantics already hold a private_cover, whether an object or an explicit
        // null, it must be this candidate; a missing key is accepted.
        if (current.has("private_cover")
            && !sameCandidateSelection(state, current)) {
            throw new IllegalStateException("cover_selection_changed");
        }
        if (PrivateAssetSemantics.excludedIds(current).contains(imageId)) {
            throw new IllegalStateException("cover_excluded");
        }
        JSONObject originals = AccountResourceOriginals.validatedManifest(
            packageDir,
            petId(packageDir)
        );
        // The stored candidate is reread and its size and SHA-256 re-verified against the
        // validated originals, so a file altered since completeVerified is refused.
        byte[] bytes = readBytes(candidateFile(context, packageDir, userId));
        verifyCandidateBytes(state, originals, bytes);
        File coversDir = new File(packageDir, "covers");
        // A mkdirs failure is an error only when the directory still does not exist.
        if (!coversDir.isDirectory() && !coversDir.mkdirs()) {
            throw new IllegalStateException("cover_write_failed");
        }
        // The image id becomes the file name under covers/; requireServerId has already accepted
        // it above.
        String relative = "covers/" + imageId + ".webp";
        atomicWrite(new File(packageDir, relative), bytes);
        long now = System.currentTimeMillis();
        // Existing cover_assets entries are kept; only the entry under this image id is replaced.
        JSONObject covers = manifest.optJSONObject("cover_assets");
        if (covers == null) {
            covers = new JSONObject();
        }
        // created_at and revision share one timestamp, large and thumbnail point to the same file,
        // and fidelity records the creator as confirming breed, color, pattern and identity.
        covers.put(imageId, new JSONObject()
            .put("cover_id", imageId)
            .put("source_asset_id", proof.getString("appearance_id"))
            .put("source", "ai_generated")
            .put("origin", "ai_generated")
            .put("status", "published")
            .put("created_by", userId)
            .put("created_at", now)
            .put("revision", now)
            .put("files", new JSONObject()
                .put("large_webp", relative)
                .put("thumbnail_webp", relative))
            .put("aigc", new JSONObject()
                .put("is_ai_generated", true)
                .put("visible_label_required", true)
                .put("metadata_label_required", true)
                .put("label_text", "AI封面"))
            .put("fidelity", new JSONObject()
                .put("same_breed", true)
                .put("same_color", true)
                .put("same_pattern", true)
                .put("same_identity", true)
                .put("confirmation_source", "creator_confirmation")
                .put("confirmed_by", userId)
                .put("confirmed_at", now)));
        manifest.put("cover_assets", covers);
        // Points covers.large and covers.small at the new asset in memory only. writeManifest then
        // persists it, and it may refuse if another writer changed covers since readManifest.
        selectPublished(manifest, imageId, userId);
        writeManifest(manifestFile, manifest);
        // The state becomes confirmed only after the manifest write succeeded; a failed write
        // leaves it at candidate.
        state.put("status", "confirmed");
        save(context, packageDir, userId, state);
    }

    /**
     * True only when private_cover is an object whose entity_id equals the state's non-empty
     * image_id; a missing or null private_cover gives false.
     */
    public static boolean sameCandidateSelection(JSONObject state, JSONObject semantics) {
        JSONObject cover = semantics.optJSONObject("private_cover");
        String imageId = state.optString("image_id");
        return !imageId.isEmpty()
            && cover != null
            && imageId.equals(cover.optString("entity_id"));
    }

    /**
     * Auto-apply needs a candidate, and then either the private cover already names it, or the job
     * was not started manually (begin sets manual) and no private_cover key exists. A
     * private_cover explicitly set to null still counts as present and blocks the second case.
     */
    public static boolean canAutoApply(JSONObject state, JSONObject semantics) {
        return "candidate".equals(state.optString("status"))
            && (sameCandidateSelection(state, semantics)
            || (!state.optBoolean("manual") && !semantics.has("private_cover")));
    }

    /** Returns {@code true} once the generated cover was confirmed. */
    public static boolean autoApplyGeneratedCover(
        Context context,
        File packageDir,
        String userId
    ) {
        try {
            return autoApplyGeneratedCover(
                context,
                packageDir,
                CoverGenerationClient.capture(userId)
            );
        } catch (Exception cause) {
            // Failures, including those from capturing the session, are logged with the exception
            // class and message and reported as false.
            Log.w("AiCover", "auto apply cover failed dir="
                + (packageDir == null ? "null" : packageDir.getName())
                + " reason=" + cause.getClass().getSimpleName()
                + ":" + cause.getMessage());
        }
        return false;
    }

    /** Applies a generated candidate cover when {@link #canAutoApply} allows it;
     *  a different existing private cover is left untouched. */
    public static boolean autoApplyGeneratedCover(
        Context context,
        File packageDir,
        CoverGenerationClient.Session session
    ) {
        try {
            // The checks before taking the lock are repeated inside it; this first pass lets a
            // state that cannot be applied return false without locking.
            session.requireCurrent();
            String serverPetId = AssetIds.requireServerId(petId(packageDir));
            AccountReadyResources.Scope accountScope = AccountReadyResources
                .capture(context, session.account);
            // The package must belong to the captured account scope for this server pet id.
            accountScope.requireOwned(packageDir, serverPetId);
            JSONObject state = read(context, packageDir, session.account.userId);
            JSONObject current = PrivateAssetSemantics.read(
                packageDir,
                serverPetId
            );
            if (!canAutoApply(state, current)) {
                return false;
            }
            // Filling an empty selection needs the account capability check. If a selection
            // existed at the start but is gone under the lock, nothing is applied, because that
            // check was skipped.
            boolean initialEmpty = !current.has("private_cover");
            if (initialEmpty) {
                PrivateAssetSemantics.requireCapability(
                    AccountReadyResources.capabilities(accountScope)
                );
            }
            AccountResourceClient.Store store = AccountResourceClient.store(
                context,
                session.account.userId,
                serverPetId
            );
            // Single-element arrays let the lambda report results, since captured locals must be
            // effectively final.
            boolean[] changed = {false};
            boolean[] applied = {false};
            session.runCurrent(() -> {
                synchronized (store.lock) {
                    // Under the store lock, ownership, state and semantics are all reread, so
                    // changes made after the unlocked checks are seen.
                    accountScope.requireOwned(packageDir, serverPetId);
                    JSONObject latestState = read(
                        context,
                        packageDir,
                        session.account.userId
                    );
                    JSONObject latest = PrivateAssetSemantics.read(
                        packageDir,
                        serverPetId
                    );
                    if (!canAutoApply(latestState, latest)) {
                        return;
                    }
                    if (!latest.has("private_cover")) {
                        if (!initialEmpty) {
                            return;
                        }
                        JSONObject originals = AccountResourceOriginals
                            .validatedManifest(packageDir, serverPetId);
                        // Builds full semantics from the latest ones, the semantics derived from
                        // originals and the current cover state. It then sets this candidate as
                        // private_cover and validates the result against the originals.
                        JSONObject semantics = PrivateAssetSemantics.merge(
                            latest,
                            AccountResourceOriginals.originalSemantics(
                                packageDir,
                                originals
                            ),
                            PrivateAssetSemantics.coverState(latest),
                            originals
                        );
                        semantics.put("private_cover", new JSONObject()
                            .put("entity_id", AssetIds.requireServerId(
                                latestState.getString("image_id")
                            )));
                        semantics = PrivateAssetSemantics.validate(
                            semantics,
                            originals
                        );
                        // Exclusions are checked on the validated semantics before anything is
                        // written.
                        if (PrivateAssetSemantics.isExcludedCover(
                            originals,
                            latestState.getString("image_id"),
                            PrivateAssetSemantics.excludedIds(semantics)
                        )) {
                            throw new IllegalStateException("cover_excluded");
                        }
                        // Only this branch writes private_asset_semantics.json and sets changed,
                        // which later starts a cloud backup.
                        AccountResourceClient.atomicWrite(
                            new File(packageDir, "private_asset_semantics.json"),
                            AccountResourceClient.canonical(semantics)
                                .getBytes(StandardCharsets.UTF_8)
                        );
                        changed[0] = true;
                    }
                    try {
                        // A staging failure is logged and does not stop the confirm below.
                        store.stage(packageDir);
                    } catch (Exception cause) {
                        Log.w(
                            "AiCoverStore",
                            "cover selection awaits committed sweep",
                            cause
                        );
                    }
                    // baseVersion comes from the manifest as it is now, so confirm's
                    // covers-version check runs against the current covers rather than an earlier
                    // view.
                    confirm(
                        context,
                        packageDir,
                        session.account.userId,
                        latestState.getString("job_id"),
                        coversVersion(readManifest(
                            new File(packageDir, "co_create_manifest.json")
                        ))
                    );
                    applied[0] = true;
                }
            });
            // The backup starts after the runCurrent block and only when semantics were written
            // here; a selection that was already in place starts none.
            if (changed[0]) {
                PetCloudBackupWorker.startBackup(
                    context,
                    session.account,
                    packageDir,
                    serverPetId
                );
            }
            // applied stays false when the locked recheck returned early.
            return applied[0];
        } catch (Exception cause) {
            Log.w("AiCover", "auto apply cover failed dir="
                + (packageDir == null ? "null" : packageDir.getName())
                + " reason=" + cause.getClass().getSimpleName()
                + ":" + cause.getMessage());
            return false;
        }
    }

    /** Projects the private cover selection into the manifest's covers. */
    public static void projectPrivateCover(
        File packageDir,
        CoverGenerationClient.Session session
    ) throws Exception {
        session.runCurrent(new MultiJob(packageDir, 5, session));
    }

    private static void projectPrivateCoverBody(
        File packageDir,
        CoverGenerationClient.Session session
    ) throws Exception {
        String petId = AssetIds.requireServerId(petId(packageDir));
        JSONObject current = PrivateAssetSemantics.read(packageDir, petId);
        // With no private_cover key, the manifest is neither read nor written.
        if (!current.has("private_cover")) {
            return;
        }
        File manifestFile = new File(packageDir, "co_create_manifest.json");
        JSONObject manifest = readManifest(manifestFile);
        JSONObject covers = manifest.optJSONObject("covers");
        if (covers == null) {
            covers = new JSONObject();
        }
        // An explicit null private_cover clears both sizes.
        if (current.isNull("private_cover")) {
            covers.remove("large");
            covers.remove("small");
        } else {
            String entityId = current.getJSONObject("private_cover")
                .getString("entity_id");
            JSONObject originals = AccountResourceOriginals
                .validatedManifest(packageDir, petId);
            // An excluded selection removes only the sizes that still reference it, by
            // cover_asset_id or asset_id, and leaves other covers alone.
            if (PrivateAssetSemantics.isExcludedCover(
                originals,
                entityId,
                AccountResourceOriginals.persistedExclusions(packageDir, petId)
            )) {
                for (String size : new String[]{"large", "small"}) {
                    JSONObject cover = covers.optJSONObject(size);
                    if (cover != null && (entityId.equals(
                        cover.optString("cover_asset_id")
                    ) || entityId.equals(cover.optString("asset_id")))) {
                        covers.remove(size);
                    }
                }
                manifest.put("covers", covers);
                writeManifest(manifestFile, manifest);
                return;
            }
            JSONObject entity = AccountResourceOriginals.find(
                originals.getJSONArray("entities"),
                entityId
            );
            JSONObject binding = AccountResourceOriginals.find(
                AccountResourceOriginals.bindings(originals),
                entityId
            );
            // The selection must be backed by both an entity and a binding in the validated
            // originals, or the projection fails.
            if (entity == null || binding == null) {
                throw new IllegalStateException("private_cover_unproven");
            }
            String publishedFile = binding.getJSONObject("files")
                .getString("display");
            // A size is rewritten only when it is missing or points at another entity or file.
            // Unchanged entries keep their updated_at, so coversVersion stays the same when the
            // projection is already in place.
            for (String size : new String[]{"large", "small"}) {
                JSONObject cover = covers.optJSONObject(size);
                if (cover == null
                    || !entityId.equals(cover.optString("cover_asset_id"))
                    || !publishedFile.equals(cover.optString("file"))) {
                    covers.put(size, new JSONObject()
                        .put("asset_id", entity.getString("appearance_id"))
                        .put("cover_asset_id", entityId)
                        .put("file_role", "display")
                        .put("file", publishedFile)
                        .put("updated_by", session.account.userId)
                        .put("updated_at", System.currentTimeMillis()));
                }
            }
        }
        // Goes through writeManifest, so a covers change made by another writer since readManifest
        // is merged or refused.
        manifest.put("covers", covers);
        writeManifest(manifestFile, manifest);
    }

    public static synchronized JSONObject begin(
        Context context,
        File packageDir,
        String userId,
        String prompt
    ) throws Exception {
        JSONObject current = read(context, packageDir, userId);
        // An active job (pending or candidate) is returned as is, so repeated begin calls share
        // one request and the prompt of later calls is ignored.
        if ("pending".equals(current.optString("status"))
            || "candidate".equals(current.optString("status"))) {
            return current;
        }
        // A new request replaces any finished state. manual marks a user-started job, which
        // canAutoApply applies only when the private cover already names it.
        JSONObject state = newState(packageDir, userId)
            .put("request_id", AssetIds.newRequestId("COVER"))
            .put("status", "pending")
            .put("manual", true)
            .put("prompt", prompt == null ? "" : prompt.trim());
        save(context, packageDir, userId, state);
        return state;
    }

    public static void complete(
        Context context,
        File packageDir,
        CoverGenerationClient.Session session,
        String jobId,
        JSONObject response
    ) throws Exception {
        // The session must still be current and the caller must be the manifest creator before
        // anything is decoded.
        session.requireCurrent();
        String userId = session.account.userId;
        String currentPetId = AssetIds.requireServerId(petId(packageDir));
        JSONObject manifest = readManifest(
            new File(packageDir, "co_create_manifest.json")
        );
        if (!userId.equals(manifest.optString("creator_user_id"))) {
            throw new IllegalStateException("creator_only");
        }
        String encoded = response.getString("image_base64");
        // The cap of 29,360,128 base64 characters decodes to at most 22,020,096 bytes (3 bytes per
        // 4 characters). That is below the 25,165,824-byte limit readBytes applies when the
        // candidate is read back in confirm.
        if (empty(encoded) || encoded.length() > 29360128) {
            throw new IllegalStateException("cover_image_invalid");
        }
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        // The bytes are checked against the response's originals before anything is saved.
        JSONObject proof = verifiedCover(response, currentPetId, bytes);
        AccountResourceOriginals.saveReady(
            context,
            packageDir,
            response,
            session.account
        );
        session.runCurrent(new ResourceTask(context, packageDir, userId, jobId, bytes, proof));
    }

    public static void attachGeneratedJob(
        Context context,
        File packageDir,
        CoverGenerationClient.Session session,
        String jobId,
        JSONObject response
    ) throws Exception {
        // The job is attached first; a non-null response is then completed with the same session
        // and job id.
        session.runCurrent(new ScopedTask(context, packageDir, session, jobId));
        if (response != null) {
            complete(context, packageDir, session, jobId, response);
        }
    }

    public static void confirm(
        Context context,
        File packageDir,
        CoverGenerationClient.Session session,
        String jobId,
        String baseVersion
    ) throws Exception {
        session.requireCurrent();
        // Status, job id and covers version are checked under the class lock before the private
        // semantics are pointed at this candidate, if they do not already name it.
        JSONObject state = candidateForConfirmation(
            context,
            packageDir,
            session.account.userId,
            jobId,
            baseVersion
        );
        if (!sameCandidateSelection(
            state,
            PrivateAssetSemantics.read(packageDir, petId(packageDir))
        )) {
            PrivateAssetSemantics.selectCover(
                AccountReadyResources.capture(context, session.account),
                packageDir,
                state.getString("image_id")
            );
        }
        session.runCurrent(new CoverJob(context, packageDir, session, jobId, baseVersion));
    }

    private static synchronized JSONObject candidateForConfirmation(
        Context context,
        File packageDir,
        String userId,
        String jobId,
        String baseVersion
    ) throws Exception {
        JSONObject state = read(context, packageDir, userId);
        // Repeats the opening checks of the synchronized confirm and returns the state for the
        // caller to use.
        if (!"candidate".equals(state.optString("status"))
            || !jobId.equals(state.optString("job_id"))
            || !baseVersion.equals(coversVersion(readManifest(
                new File(packageDir, "co_create_manifest.json")
            )))) {
            throw new IllegalStateException("cover_candidate_changed");
        }
        return state;
    }

    public static void selectPublished(
        JSONObject manifest,
        String coverId,
        String userId
    ) throws Exception {
        // Blank user ids are rejected explicitly, so an empty user cannot match a manifest whose
        // creator_user_id is missing and reads as empty.
        if (userId.isEmpty() || !userId.equals(
            manifest.optString("creator_user_id")
        )) {
            throw new IllegalStateException("creator_only");
        }
        // The chosen cover must exist in cover_assets with status published.
        JSONObject cover = manifest.optJSONObject("cover_assets") == null
            ? null : manifest.getJSONObject("cover_assets").optJSONObject(coverId);
        if (cover == null || !"published".equals(cover.optString("status"))) {
            throw new IllegalStateException("cover_unpublished");
        }
        JSONObject files = cover.getJSONObject("files");
        JSONObject covers = manifest.optJSONObject("covers");
        if (covers == null) {
            covers = new JSONObject();
        }
        long now = System.currentTimeMillis();
        // Both sizes share one timestamp. large uses large_webp, small uses thumbnail_webp, and
        // asset_id falls back to base when source_asset_id is missing.
        for (String size : new String[]{"large", "small"}) {
            covers.put(size, new JSONObject()
                .put("asset_id", cover.optString("source_asset_id", "base"))
                .put("cover_asset_id", coverId)
                .put("file_role", "display")
                .put("file", files.getString(
                    "large".equals(size) ? "large_webp" : "thumbnail_webp"
                ))
                .put("updated_by", userId)
                .put("updated_at", now));
        }
        // Only mutates the manifest object; callers persist it with writeManifest.
        manifest.put("covers", covers).put("updated_at", now);
    }

    public static String referenceAppearanceId(JSONObject reference)
        throws Exception {
        JSONObject entities = reference.getJSONObject("entity_ids");
        // The reference's top-level pet_id must equal entity_ids.pet_id; the base asset id is
        // returned only after requireServerId accepts it.
        if (!reference.getString("pet_id").equals(entities.getString("pet_id"))) {
            throw new IllegalStateException("cover_appearance_scope_conflict");
        }
        return AssetIds.requireServerId(entities.getString("base_asset_id"));
    }

    public static String petId(File packageDir) throws Exception {
        // A missing package directory is reported as pet_deleted.
        if (packageDir == null || !packageDir.isDirectory()) {
            throw new IllegalStateException("pet_deleted");
        }
        // Reads the manifest bytes directly, so no snapshot is registered for writeManifest; the
        // readBytes size limit still applies.
        String petId = new JSONObject(new String(
            readBytes(new File(packageDir, "co_create_manifest.json")),
            StandardCharsets.UTF_8
        )).optString("pet_id");
        if (petId.isEmpty()) {
            throw new IllegalStateException("pet_id_missing");
        }
        return petId;
    }

    public static synchronized void writeManifest(File file, JSONObject manifest)
        throws Exception {
        // The on-disk manifest is reread right before writing so that changes by other writers are
        // seen.
        JSONObject current = file.isFile()
            ? new JSONObject(new String(
                readBytes(file),
                StandardCharsets.UTF_8
            ))
            : new JSONObject();
        // May replace the covers fields of manifest with the on-disk ones, or throw
        // cover_selection_changed and write nothing.
        preserveConcurrentCover(
            manifest,
            MANIFEST_SNAPSHOTS.get(manifest),
            current
        );
        atomicWrite(file, manifest.toString().getBytes(StandardCharsets.UTF_8));
        // The snapshot is refreshed to what was just written, so a later write of the same object
        // compares against it instead of against the original read.
        MANIFEST_SNAPSHOTS.put(manifest, coverSnapshot(manifest));
    }

    public static void preserveConcurrentCover(
        JSONObject replacement,
        JSONObject baseline,
        JSONObject current
    ) throws Exception {
        JSONObject currentCover = coverSnapshot(current);
        JSONObject replacementCover = coverSnapshot(replacement);
        // With no baseline, the write is allowed only when it leaves the on-disk covers unchanged.
        if (baseline == null) {
            if (!currentCover.toString().equals(replacementCover.toString())) {
                throw new IllegalStateException("cover_selection_changed");
            }
        } else if (!currentCover.toString().equals(baseline.toString())) {
            if (!replacementCover.toString().equals(baseline.toString())
                && !replacementCover.toString().equals(currentCover.toString())) {
                throw new IllegalStateException("cover_selection_changed");
            }
            // Present fields are copied and absent ones removed, so the replacement ends with
            // exactly the disk's cover fields.
            for (String field : new String[]{"covers", "cover_assets"}) {
                if (currentCover.has(field)) {
                    replacement.put(field, currentCover.get(field));
                } else {
                    replacement.remove(field);
                }
            }
        }
    }

    private static JSONObject coverSnapshot(JSONObject manifest)
        throws Exception {
        JSONObject cover = new JSONObject();
        // Round-tripping each field through a string makes the snapshot independent of later edits
        // to the manifest.
        for (String field : new String[]{"covers", "cover_assets"}) {
            if (manifest.has(field)) {
                cover.put(field, new JSONObject(
                    manifest.getJSONObject(field).toString()
                ));
            }
        }
        return cover;
    }

    /**
     * Builds a signature from both sizes, e.g. cover_asset_id c1, file covers/c1.webp and
     * updated_at 42 give large|c1|covers/c1.webp|42;small|c1|covers/c1.webp|42; and no covers
     * gives an empty string. Because updated_at is included, any rewrite of a size changes the
     * version.
     */
    public static String coversVersion(JSONObject manifest) {
        JSONObject covers = manifest.optJSONObject("covers");
        if (covers == null) {
            return "";
        }
        StringBuilder version = new StringBuilder();
        for (String size : new String[]{"large", "small"}) {
            JSONObject cover = covers.optJSONObject(size);
            if (cover != null) {
                version.append(size).append('|')
                    .append(cover.optString("cover_asset_id")).append('|')
                    .append(cover.optString("file")).append('|')
                    .append(cover.optString("updated_at")).append(';');
            }
        }
        return version.toString();
    }

    public static File candidateFile(Context context, File packageDir, String userId)
        throws Exception {
        // candidate.webp sits next to state.json in the same job directory.
        return new File(stateFile(context, packageDir, userId).getParentFile(),
            "candidate.webp");
    }

    private static JSONObject newState(File packageDir, String userId)
        throws Exception {
        // Every new state records pet, user and canonical package path, which read, save and
        // listPendingCovers check or use later.
        return new JSONObject()
            .put("pet_id", petId(packageDir))
            .put("user_id", userId)
            .put(KEY_PKG_DIR, packageDir.getCanonicalPath());
    }

    private static void save(
        Context context,
        File packageDir,
        String userId,
        JSONObject state
    ) throws Exception {
        // Refuses to save a state whose pet_id no longer matches the manifest's pet.
        if (!petId(packageDir).equals(state.optString("pet_id"))) {
            throw new IllegalStateException("pet_changed");
        }
        atomicWrite(
            stateFile(context, packageDir, userId),
            state.toString().getBytes(StandardCharsets.UTF_8)
        );
    }

    private static File stateFile(Context context, File packageDir, String userId)
        throws Exception {
        // A blank user id means no job directory can be named, reported as login_required.
        if (empty(userId)) {
            throw new IllegalStateException("login_required");
        }
        // The directory name is the SHA-256 hex of canonicalPath|petId|userId, so each package,
        // pet and user combination gets one job slot that holds one state at a time.
        File directory = new File(context.getFilesDir(), "ai_cover_jobs/"
            + digest(packageDir.getCanonicalPath() + "|"
            + petId(packageDir) + "|" + userId));
        // A mkdirs failure counts only when the directory still does not exist.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("cover_store_unavailable");
        }
        return new File(directory, "state.json");
    }

    private static byte[] readBytes(File file) throws Exception {
        // The size is checked on the reported length and again while streaming, so a file over
        // 25,165,824 bytes (24 MiB) is refused even if it grows during the read.
        if (file.length() > 24 * 1024 * 1024) {
            throw new IllegalStateException("cover_file_too_large");
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 24 * 1024 * 1024) {
                    throw new IllegalStateException("cover_file_too_large");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    public static synchronized JSONObject readManifest(File file) throws Exception {
        // A missing file gives an empty manifest; either way its covers snapshot becomes the
        // writeManifest baseline for this object.
        JSONObject manifest = file.isFile()
            ? new JSONObject(new String(readBytes(file), StandardCharsets.UTF_8))
            : new JSONObject();
        MANIFEST_SNAPSHOTS.put(manifest, coverSnapshot(manifest));
        return manifest;
    }

    public static File resolveReference(File packageDir, JSONObject reference)
        throws Exception {
        JSONObject base = reference.optJSONObject("assets") == null
            ? null : reference.optJSONObject("assets").optJSONObject("base");
        JSONObject files = base == null ? null : base.optJSONObject("files");
        // Tried in order: the declared transparent file, two default transparent names, the
        // declared raw_green file, then the default raw green name; the first existing, allowed
        // file wins.
        for (String path : new String[]{
            files == null ? "" : files.optString("transparent"),
            "base_transparent.webp", "base_transparent.png",
            files == null ? "" : files.optString("raw_green"),
            "base_raw_green.png"
        }) {
            // Backslashes become slashes and checks are case-insensitive, so Covers\a.webp folds
            // to covers/a.webp and is skipped.
            String relative = path.trim().replace('\\', '/');
            String folded = relative.toLowerCase(Locale.ROOT);
            // Rejects blanks, absolute paths, anything with .. or :, files under covers/ or
            // actions/, and illustration.* files.
            if (relative.isEmpty()
                || relative.startsWith("/")
                || relative.contains("..")
                || relative.contains(":")
                || folded.startsWith("covers/")
                || folded.contains("/covers/")
                || folded.startsWith("actions/")
                || folded.contains("/actions/")
                || folded.startsWith("illustration.")
                || folded.contains("/illustration.")) {
                continue;
            }
            File file = new File(packageDir, relative);
            if (file.isFile()) {
                String canonical = file.getCanonicalPath();
                // Only files that resolve inside the package directory are accepted
                if (canonical.startsWith(packageDir.getCanonicalPath() + File.separator)) {
                    return file;
                }
            }
        }
        throw new IllegalStateException("base_image_missing");
    }

    public static JSONObject verifiedCover(
        JSONObject response,
        String expectedPetId,
        byte[] bytes
    ) throws Exception {
        // The response's image id must be a server id, and the originals must be schema 1, belong
        // to the expected pet and have content_authority server.
        String entityId = AssetIds.requireServerId(response.getString("image_id"));
        JSONObject originals = response.getJSONObject("artifact_originals");
        if (originals.optInt("schema_version") != 1
            || !expectedPetId.equals(originals.optString("pet_id"))
            || !"server".equals(originals.optString("content_authority"))) {
            throw new IllegalStateException("cover_originals_scope_conflict");
        }
        JSONArray semanticEntities = PrivateAssetSemantics.validateArtifact(
            response.getJSONObject("artifact_semantics"),
            originals
        ).getJSONArray("entities");
        JSONArray originalEntities = originals.getJSONArray("entities");
        JSONObject semantic = null;
        JSONObject original = null;
        // The loops do not break, so with duplicate ids the last matching entity is the one
        // checked.
        for (int index = 0; index < semanticEntities.length(); index++) {
            if (entityId.equals(
                semanticEntities.getJSONObject(index).optString("entity_id")
            )) {
                semantic = semanticEntities.getJSONObject(index);
            }
        }
        for (int index = 0; index < originalEntities.length(); index++) {
            if (entityId.equals(
                originalEntities.getJSONObject(index).optString("entity_id")
            )) {
                original = originalEntities.getJSONObject(index);
            }
        }
        // The entity must be in both lists, with usage cover in semantics and kind expression,
        // role cover in originals.
        if (semantic == null || original == null
            || !"cover".equals(semantic.optString("usage"))
            || !"expression".equals(original.optString("kind"))
            || !"cover".equals(original.optString("role"))) {
            throw new IllegalStateException("cover_entity_unproven");
        }
        JSONArray displays = original.getJSONObject("files")
            .getJSONArray("display");
        // Exactly one display file is allowed; it must be image/webp, with byte_length and
        // lowercase SHA-256 hex equal to the downloaded bytes.
        if (displays.length() != 1
            || !"image/webp".equals(displays.getJSONObject(0)
            .getString("mime_type"))
            || bytes.length != displays.getJSONObject(0)
            .getLong("byte_length")
            || !ByteString.of(bytes).sha256().hex().equals(
            displays.getJSONObject(0).getString("byte_sha256"))) {
            throw new IllegalStateException("cover_original_bytes_conflict");
        }
        // Returns a copy of the semantic entity. It becomes the proof stored in state, and confirm
        // later reads its entity_id, usage and appearance_id.
        return new JSONObject(semantic.toString());
    }

    /**
     * Runs the same display checks as verifiedCover against locally validated originals, but reads
     * the size from byte_size.
     */
    public static void verifyCandidateBytes(
        JSONObject state,
        JSONObject originals,
        byte[] bytes
    ) throws Exception {
        String entityId = AssetIds.requireServerId(state.getString("image_id"));
        JSONObject original = AccountResourceOriginals.find(
            originals.getJSONArray("entities"),
            entityId
        );
        if (original == null
            || !"expression".equals(original.optString("kind"))
            || !"cover".equals(original.optString("role"))) {
            throw new IllegalStateException("cover_originals_proof_required");
        }
        JSONArray displays = original.getJSONObject("files")
            .getJSONArray("display");
        if (displays.length() != 1
            || !"image/webp".equals(displays.getJSONObject(0)
            .getString("mime_type"))
            || bytes.length != displays.getJSONObject(0).getLong("byte_size")
            || !ByteString.of(bytes).sha256().hex().equals(
            displays.getJSONObject(0).getString("byte_sha256"))) {
            throw new IllegalStateException("cover_original_bytes_conflict");
        }
    }

    public static void atomicWrite(File file, byte[] bytes) throws Exception {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            // AtomicFile commits on finishWrite; failWrite discards the partial write so the
            // previous content remains, and the error is rethrown.
            output = atomic.startWrite();
            output.write(bytes);
            atomic.finishWrite(output);
        } catch (Exception error) {
            if (output != null) {
                atomic.failWrite(output);
            }
            throw error;
        }
    }

    public static boolean isWebp(byte[] data) {
        // Checks RIFF at bytes 0 to 3 and WEBP at 8 to 11; the size field in bytes 4 to 7 is not
        // checked.
        return data != null && data.length >= 12
            && data[0] == 'R' && data[1] == 'I' && data[2] == 'F'
            && data[3] == 'F' && data[8] == 'W' && data[9] == 'E'
            && data[10] == 'B' && data[11] == 'P';
    }

    private static boolean empty(String value) {
        // Null and whitespace-only strings count as empty.
        return value == null || value.trim().isEmpty();
    }

    private static String digest(String value) throws Exception {
        // Returns 64 lowercase hex characters; %02x on item & 0xff keeps negative bytes as two
        // digits.
        byte[] result = MessageDigest.getInstance("SHA-256")
            .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte item : result) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString();
    }
}
