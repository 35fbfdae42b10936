/*
 * Reads and writes single-item updates for a pet that is already public in the gallery. load
 * captures the account session and a frozen copy of the preview state on the calling thread, then
 * starts a background read thread. runItemUpdate checks the server snapshot, the public status and
 * any pending or running submission, and returns a Prepared whose canSubmit flag and status label
 * describe the item. submit hands a Prepared to a background write thread, and submitAsync runs
 * the guarded build, upload and confirm sequence. Per-account and per-pet scope keys tie together
 * the submission tracker, the cached public archives with their SHA-256 proofs, and the per-item
 * receipts, and every result is posted to the main looper.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.data.PetIdentity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.ByteString;

import org.json.JSONObject;

public final class PublicationItemUpdateCoordinator {
    /**
     * Both methods are reached only through ready/ActionDispatchRunnable2 or deliverFailure, which
     * post to the main looper.
     */
    public interface Callback { void onReady(Prepared prepared); void onFailure(String message); }

    private PublicationItemUpdateCoordinator() {}

    /**
     * Immutable result of a load or submit, passed back into submit; it carries the session and
     * the identifiers that the write sequence re-checks against the server.
     */
    public static final class Prepared {
        private final Context context; private final File root;
        private final InteractionPreviewState state;
        private final CoverGenerationClient.Session session;
        private final String coverId, pet, share;
        public final String selectedId, title, statusLabel;
        public final long revision;
        public final boolean canSubmit, addsParent;
        public final long lastSyncedAt;
        /**
         * Manifests kept as JSON text so baseline() and current() can hand out a fresh copy each
         * time, leaving the frozen values untouched by callers that mutate them.
         */
        private final String frozenBaseline, frozenCurrent;
        public final JSONObject publicManifest, currentManifest;

        private Prepared(Context context, File root, InteractionPreviewState state,
                 CoverGenerationClient.Session session, String coverId, String pet,
                 String share, String selectedId, long revision, String title,
                 JSONObject publicManifest, JSONObject currentManifest,
                 String statusLabel, boolean canSubmit, boolean addsParent,
                 long lastSyncedAt) throws Exception {
            this.context = context; this.root = root; this.state = state; this.session = session;
            this.coverId = coverId; this.pet = pet; this.share = share; this.selectedId = selectedId;
            this.revision = revision; this.title = title;
            this.statusLabel = statusLabel; this.canSubmit = canSubmit;
            this.addsParent = addsParent; this.lastSyncedAt = lastSyncedAt;
            // Serializing and reparsing here means the public manifest fields are new objects,
            // independent of the JSONObjects the caller passed in.
            frozenBaseline = publicManifest == null ? null : publicManifest.toString();
            frozenCurrent = currentManifest == null ? null : currentManifest.toString();
            this.publicManifest = publicManifest == null ? null : new JSONObject(frozenBaseline);
            this.currentManifest = currentManifest == null ? null : new JSONObject(frozenCurrent);
        }

        private JSONObject baseline() throws Exception {
            return frozenBaseline == null ? null : new JSONObject(frozenBaseline);
        }

        private JSONObject current() throws Exception {
            return frozenCurrent == null ? null : new JSONObject(frozenCurrent);
        }

        /**
         * Copies everything except the status label, canSubmit and sync time; submitAsync uses it
         * on failure to keep the loaded revision and manifests while disabling submission.
         */
        private Prepared with(String status, boolean enabled,
                               long syncedAt) throws Exception {
            return new Prepared(context, root, state, session, coverId, pet, share,
                    selectedId, revision, title, baseline(), current(), status,
                    enabled, addsParent, syncedAt);
        }
    }

    /**
     * The session snapshot and frozen state are taken before the thread starts, so later changes
     * by the caller do not affect the read; if either step throws, only a failure message is
     * posted.
     */
    public static void load(Context context, File root, InteractionPreviewState state,
                     String coverId, String selectedId, Callback callback) {
        CoverGenerationClient.Session session;
        InteractionPreviewState frozen;
        try {
            session = CoverGenerationClient.capture(UserSessionManager.getInstance().getSessionSnapshot());
            frozen = InteractionPublicationPackage.freeze(state);
        } catch (Exception error) {
            deliverFailure(callback, "无法确认当前账号或内容，请刷新后重试");
            return;
        }
        // The background task gets the application context, not the caller's context.
        Context applicationContext = context.getApplicationContext();
        new Thread(new CoverGenerationTask(root, selectedId, session, callback,
                applicationContext, frozen, coverId), "ami-item-publication-read").start();
    }

    /**
     * Each path ends in exactly one ready or deliverFailure call; any exception, including a
     * session change, becomes the generic failure message.
     */
    static void runItemUpdate(File root, String selectedId,
                                 CoverGenerationClient.Session session, Callback callback,
                                 Context context, InteractionPreviewState state,
                                 String coverId) {
        try {
            String pet = AssetIds.requireServerId(PetIdentity.of(root));
            AssetIds.requireServerId(selectedId);
            JSONObject current = snapshot(session, pet);
            GalleryRepository.Status status = GalleryRepository.readCurrentStatus(session, pet);
            long revision = current.getLong("publication_revision");
            JSONObject publicManifest = current.optJSONObject("publication");
            String title = current.getString("display_title");
            // Example: a pet whose status is public but whose publication_revision is 0 gets a
            // disabled Prepared with an empty share, a null current manifest and lastSyncedAt 0.
            if (!status.ownershipKnown || !status.canPublish
                    || !"public".equals(status.effectiveValue()) || revision <= 0
                    || publicManifest == null) {
                ready(session, callback, new Prepared(context, root, state, session, coverId, pet, "",
                        selectedId, revision, title, publicManifest, null,
                        "请先完成整宠发布，公开后可单项更新", false, false, 0));
                return;
            }
            // The share id is verified against the server metadata for this exact revision before
            // it is stored in Prepared and reused by submit.
            String share = verifiedShare(session, pet, revision);
            String scope = scope(session, pet);
            boolean pending; PublicationSubmissionTracker.Task active;
            // If reading the pending record fails, requireCurrent turns an account change into a
            // failure; otherwise the item is treated as pending, so submission stays blocked.
            try {
                pending = InteractionPublicationPackage.Pending.read(context, session, pet) != null;
            } catch (Exception error) { session.requireCurrent(); pending = true; }
            active = PublicationSubmissionTracker.current(scope);
            // When both apply, the pending message wins, and the receipt time is still read so the
            // UI can show the last confirmed sync.
            if (pending || active != null) {
                ready(session, callback, new Prepared(context, root, state, session, coverId, pet, share,
                        selectedId, revision, title, publicManifest, null,
                        pending ? "有待确认的发布请求，请先在编辑发布中处理" : "正在更新发布内容",
                        false, false, readReceipt(context, session, pet, selectedId)));
                return;
            }
            JSONObject currentManifest = InteractionPublicationPackage.describeBound(
                    context, root, state, session, coverId);
            // The reader is lazy, so the public archive is downloaded only if the policy asks for
            // the public media.
            PublicationSingleItemPolicy.PublicMediaReader reader =
                    () -> bindPublic(context, session, pet, share, revision, publicManifest);
            JSONObject baseline = PublicationSingleItemPolicy.publicComparisonBaseline(
                    publicManifest, currentManifest, selectedId, reader);
            PublicationSingleItemPolicy.Plan plan = PublicationSingleItemPolicy.merge(
                    baseline, currentManifest, selectedId);
            // canSubmit is the inverse of synced, so an item that already matches the public
            // baseline cannot be resubmitted.
            boolean synced = PublicationSingleItemPolicy.matches(
                    currentManifest, baseline, selectedId);
            String statusLabel = synced ? "已同步到发现" : "有更新待同步";
            long receipt = readReceipt(context, session, pet, selectedId);
            ready(session, callback, new Prepared(context, root, state, session, coverId, pet, share,
                    selectedId, revision, title, baseline, currentManifest, statusLabel,
                    !synced, plan.addsParent, receipt));
        } catch (Exception error) {
            deliverFailure(callback, "无法确认此项公开状态，请刷新后重试");
        }
    }

    /**
     * One key per server base, user and pet; it names the tracker task and prefixes both the
     * archive cache key and the receipt key, which keeps all three separate per account.
     */
    private static String scope(CoverGenerationClient.Session session, String pet) {
        return PublicationSubmissionTracker.key(
                session.base, session.account.userId, pet);
    }

    /**
     * Blocks for at most 35 seconds; API failures surface as ExecutionException and a slow server
     * as TimeoutException. The session is re-checked after the wait so data fetched for a replaced
     * account is not returned.
     */
    private static JSONObject snapshot(CoverGenerationClient.Session session,
                                       String pet) throws Exception {
        CompletableFuture<JSONObject> future = new CompletableFuture<>();
        GalleryRepository.getPublication(session, pet, response(future));
        JSONObject data = future.get(35, TimeUnit.SECONDS);
        session.requireCurrent();
        return data;
    }

    /**
     * Beyond the public status, the given revision must still be the current public one; otherwise
     * the write aborts with an IOException.
     */
    private static void requirePublic(CoverGenerationClient.Session session, String pet,
                                      long revision) throws Exception {
        GalleryRepository.Status status = GalleryRepository.readCurrentStatus(session, pet);
        if (!status.ownershipKnown || !status.canPublish
                || !"public".equals(status.effectiveValue())
                || !GalleryRepository.currentPublicRevision(session, pet, revision)) {
            throw new IOException("publication_not_current_public");
        }
    }

    /**
     * Adapts the repository callback to a future; string-only failures are replaced with a fixed
     * IOException so the message text is not passed on.
     */
    private static GalleryRepository.Callback<JSONObject> response(
            CompletableFuture<JSONObject> future) {
        return new GalleryRepository.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject data) { future.complete(data); }
            @Override public void onFailure(GalleryRepository.ApiFailure error) {
                future.completeExceptionally(error);
            }
            @Override public void onFailure(String message) {
                future.completeExceptionally(new IOException("publication_request_failed"));
            }
        };
    }

    public static void submit(Prepared prepared, Callback callback) {
        // A null or disabled Prepared is rejected before any thread starts; the message is still
        // posted on the main looper.
        if (prepared == null || !prepared.canSubmit) {
            deliverFailure(callback, "此项当前不能更新，请刷新状态");
            return;
        }
        new Thread(new MainActionRunnable(prepared, 4, callback), "ami-item-publication-write").start();
    }

    /**
     * The locals live outside the try so the catch can tell whether anything reached the server
     * and the finally can release the temp zip and the tracker claim.
     */
    static void submitAsync(Prepared prepared, Callback callback) {
        PublicationSubmissionTracker.Task active = null; JSONObject uploadResponse = null;
        InteractionPublicationPackage.Pending pending = null;
        boolean uploadAttempted = false; File zip = null;
        try {
            prepared.session.requireCurrent();
            String scope = scope(prepared.session, prepared.pet);
            // A null task or a failed claim means another submission holds this scope.
            active = PublicationSubmissionTracker.begin(scope);
            if (active == null || !active.claimSubmission()) throw new IOException("publication_busy");
            if (InteractionPublicationPackage.Pending.read(prepared.context, prepared.session,
                    prepared.pet) != null) throw new IOException("publication_pending");
            JSONObject current = snapshot(prepared.session, prepared.pet);
            // The server must still be at the loaded revision with the same publication and title
            // (media bindings ignored); otherwise the local baseline is stale and the build is not
            // started.
            if (current.getLong("publication_revision") != prepared.revision
                    || !PublicationChangePolicy.isUnchanged(
                    PublicationSingleItemPolicy.withoutMediaBindings(prepared.baseline()),
                    prepared.title, current.getJSONObject("publication"),
                    current.getString("display_title"))) throw new IOException("publication_changed");
            requirePublic(prepared.session, prepared.pet, prepared.revision);
            if (!prepared.share.equals(verifiedShare(prepared.session, prepared.pet, prepared.revision)))
                throw new IOException("publication_binding_changed");
            File baseline = publicArchive(prepared.context, prepared.session, prepared.pet,
                    prepared.share, prepared.revision, prepared.baseline());
            zip = InteractionPublicationPackage.buildSingleItem(
                    prepared.context, prepared.root, prepared.state, prepared.session,
                    prepared.coverId, prepared.baseline(), baseline, prepared.selectedId);
            // Building the package can take time, so public status and pending requests are
            // re-checked before anything is recorded.
            requirePublic(prepared.session, prepared.pet, prepared.revision);
            if (InteractionPublicationPackage.Pending.read(prepared.context, prepared.session,
                    prepared.pet) != null) throw new IOException("publication_pending");
            // Once Pending has recorded the zip, the local reference is cleared so the finally
            // block no longer deletes that file.
            pending = InteractionPublicationPackage.Pending.save(
                    prepared.context, prepared.session, prepared.pet, prepared.revision,
                    prepared.title, zip); zip = null;
            // uploadAttempted is set before the call, so a throw from upload is reported as
            // awaiting confirmation, not as unsubmitted.
            active.uploading(); uploadAttempted = true; uploadResponse = upload(
                    prepared.session, pending, prepared.pet);
            JSONObject after = snapshot(prepared.session, prepared.pet);
            long confirmedRevision = after.getLong("publication_revision");
            // Example: loaded revision 5 and the snapshot still reports 5, so the upload is not
            // yet visible and the pending request stays unacknowledged.
            if (confirmedRevision <= prepared.revision) throw new IOException("publication_confirmation_pending");
            requirePublic(prepared.session, prepared.pet, confirmedRevision);
            String confirmedShare = verifiedShare(prepared.session, prepared.pet, confirmedRevision);
            JSONObject confirmed = bindPublic(prepared.context, prepared.session, prepared.pet,
                    confirmedShare, confirmedRevision, after.getJSONObject("publication"));
            // Confirmation requires the newly published media for the selected item to match the
            // local manifest the user submitted.
            if (!PublicationSingleItemPolicy.matches(prepared.current(), confirmed, prepared.selectedId))
                throw new IOException("publication_confirmation_pending");
            // The pending request is acknowledged and the receipt saved only after the server
            // state has been confirmed.
            pending.acknowledge(prepared.session, uploadResponse);
            long now = System.currentTimeMillis(); saveReceipt(prepared, confirmedRevision, now);
            ready(prepared.session, callback, new Prepared(prepared.context, prepared.root, prepared.state,
                    prepared.session, prepared.coverId, prepared.pet, prepared.share,
                    prepared.selectedId, confirmedRevision,
                    after.getString("display_title"), confirmed, prepared.current(),
                    "已同步到发现", false, prepared.addsParent, now));
        } catch (Exception error) {
            // With a pending record saved or an upload attempted, the outcome is unknown, so the
            // user is sent to resolve the pending request; otherwise nothing was sent and a retry
            // is suggested. Both keep submission disabled.
            try {
                if (pending != null || uploadAttempted) {
                    ready(prepared.session, callback,
                            prepared.with("更新结果确认中，请在编辑发布中处理待确认请求", false,
                                    prepared.lastSyncedAt));
                } else {
                    ready(prepared.session, callback,
                            prepared.with("更新未提交，请刷新公开状态后重试", false, prepared.lastSyncedAt));
                }
            } catch (Exception failure) {
                // Reached only if rebuilding the Prepared throws.
                deliverFailure(callback, "当前账号已变化，请重新打开内容");
            }
        } finally {
            // The finally block always releases the tracker claim taken by begin, whichever way
            // the sequence ended.
            if (zip != null) zip.delete();
            if (active != null) active.finish();
        }
    }

    /**
     * Waits up to 180 seconds; the expected revision and request id stored in Pending go with the
     * upload.
     */
    private static JSONObject upload(CoverGenerationClient.Session session,
                                     InteractionPublicationPackage.Pending pending,
                                     String pet) throws Exception {
        CompletableFuture<JSONObject> future = new CompletableFuture<>();
        GalleryRepository.publishSnapshot(session, pending.zip, pet, pending.title,
                pending.expectedRevision, pending.requestId, response(future));
        return future.get(180, TimeUnit.SECONDS);
    }

    /**
     * 128L << 20 is 134,217,728 bytes (128 MiB), the limit for one downloaded public archive.
     */
    private static final long MAX_ARCHIVE = 128L << 20;

    /**
     * Synchronized on the class so downloads and cache replacement in the shared directory happen
     * one at a time. The cache key is the SHA-256 of scope|share|revision, and a cached zip is
     * reused only if its current hash equals the proof saved in SharedPreferences and bindArchive
     * accepts it against the baseline.
     */
    private static synchronized File publicArchive(Context context, CoverGenerationClient.Session session,
                                      String pet, String share, long revision,
                                      JSONObject baseline) throws Exception {
        session.requireCurrent();
        if (!share.equals(verifiedShare(session, pet, revision)))
            throw new IOException("publication_cache_binding_conflict");
        String key = ByteString.encodeUtf8(scope(session, pet) + "|" + share
                + "|" + revision).sha256().hex();
        File directory = new File(context.getCacheDir(), "publication_revision_media");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("publication_cache_unavailable");
        File cached = new File(directory, key + ".zip");
        SharedPreferences proofs = context.getSharedPreferences(
                "publication_revision_media_sha256", Context.MODE_PRIVATE);
        String proof = proofs.getString(key, "");
        if (cached.isFile() && proof.matches("[0-9a-f]{64}")
                && proof.equals(MainActivity.fileSha256(cached))) {
            InteractionPublicationPackage.bindArchive(cached, baseline);
            session.requireCurrent(); return cached;
        }
        String url = session.base.replaceAll("/+$", "")
                + "/v1/gallery/pet/" + share + "/package?revision=" + revision;
        // The temp file is created in the cache directory itself, so the later renameTo stays on
        // one filesystem.
        File temp = File.createTempFile("public-single-baseline-", ".zip", directory);
        boolean committed = false;
        try (Response response = HTTP.newCall(new Request.Builder().url(url)
                .header("Cache-Control", "no-cache").get().build()).execute()) {
            // contentLength() is -1 when the length is unknown, which passes this check; the
            // running total below then enforces the same limit while streaming.
            if (!response.isSuccessful() || response.body() == null
                    || response.body().contentLength() > MAX_ARCHIVE)
                throw new IOException("publication_archive_unavailable");
            try (InputStream input = response.body().byteStream();
                 FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[32768]; long total = 0; int read;
                while ((read = input.read(buffer)) != -1) {
                    // The session is checked on every chunk, so an account change stops a long
                    // download.
                    session.requireCurrent(); total += read;
                    if (total > MAX_ARCHIVE) throw new IOException("publication_archive_too_large");
                    output.write(buffer, 0, read);
                }
                if (total == 0) throw new IOException("publication_archive_empty");
            }
            InteractionPublicationPackage.bindArchive(temp, baseline);
            session.requireCurrent();
            // Replacement order: bind and re-check the session, delete the old file, rename the
            // temp file, then commit the new hash. If a step fails, committed stays false and the
            // temp file is deleted.
            if (cached.exists() && !cached.delete())
                throw new IOException("publication_cache_replace_failed");
            if (!temp.renameTo(cached)) throw new IOException("publication_cache_save_failed");
            if (!proofs.edit().putString(key, MainActivity.fileSha256(cached)).commit())
                throw new IOException("publication_cache_proof_failed");
            session.requireCurrent(); committed = true; return cached;
        } finally {
            if (!committed) temp.delete();
        }
    }

    public static String verifiedShare(CoverGenerationClient.Session session, String pet,
                                long revision) throws Exception {
        session.requireCurrent();
        String base = session.base.replaceAll("/+$", "");
        JSONObject metadata = readJson(new Request.Builder()
                .url(base + "/v1/gallery/pet/" + Uri.encode(pet) + "/metadata")
                .header("Cache-Control", "no-cache").get().build());
        session.requireCurrent();
        String share = metadata.getString("share_id");
        if (!share.matches("[A-Za-z0-9_-]+") || !share.equals(AssetIds.requireServerId(share))
                || !pet.equals(metadata.getString("package_id"))
                || metadata.getLong("publication_revision") != revision
                || !"public".equals(metadata.getString("status")))
            throw new IOException("publication_metadata_binding_conflict");
        String expected = base + "/v1/gallery/pet/" + share + "/package?revision=" + revision;
        HttpUrl baseUrl = HttpUrl.get(base);
        HttpUrl package_ = baseUrl.resolve(metadata.getString("package_url"));
        // An https base is also required, so archive downloads never use plain http.
        if (!"https".equals(baseUrl.scheme()) || package_ == null
                || !expected.equals(package_.toString()))
            throw new IOException("publication_metadata_url_conflict");
        return share;
    }

    /**
     * Gets or downloads the verified archive for this share and revision, then returns the
     * publication as described by that archive's media.
     */
    public static JSONObject bindPublic(Context context, CoverGenerationClient.Session session,
                                         String pet, String share, long revision,
                                         JSONObject publication) throws Exception {
        File archive = publicArchive(context, session, pet, share, revision, publication);
        JSONObject described = InteractionPublicationPackage.bindArchive(archive, publication);
        session.requireCurrent(); return described;
    }

    /**
     * Titles are passed as empty and media bindings are stripped, so only the manifest content is
     * compared; any difference throws rather than returning the local description.
     */
    public static JSONObject bindPrivate(Context context, File root,
                                          InteractionPreviewState state,
                                          CoverGenerationClient.Session session,
                                          String coverId, JSONObject publication) throws Exception {
        JSONObject described = InteractionPublicationPackage.describeBound(
                context, root, state, session, coverId);
        if (!PublicationChangePolicy.isUnchanged(
                PublicationSingleItemPolicy.withoutMediaBindings(described), "",
                PublicationSingleItemPolicy.withoutMediaBindings(publication), ""))
            throw new IOException("publication_private_comparison_changed");
        return described;
    }

    /**
     * The body may hold at most 2 << 20 = 2,097,152 bytes, and the envelope's code field must be
     * 200 (missing counts as 0) before its data object is returned.
     */
    private static JSONObject readJson(Request request) throws Exception {
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null)
                throw new IOException("publication_metadata_unavailable");
            JSONObject body = new JSONObject(limitedText(response, 2 << 20));
            if (body.optInt("code", 0) != 200)
                throw new IOException("publication_metadata_unavailable");
            return body.getJSONObject("data");
        }
    }

    /**
     * Redirects are disabled, so a 3xx reply fails isSuccessful and a request cannot be moved to
     * another URL.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build();

    /**
     * The size is checked before each write, so a body exactly at the limit is accepted. Example:
     * 2,090,000 bytes held plus an 8,192-byte read gives 2,098,192, which exceeds 2,097,152 and
     * throws.
     */
    private static String limitedText(Response response, int maximum) throws Exception {
        try (InputStream input = response.body().byteStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > maximum)
                    throw new IOException("publication_response_too_large");
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The record is built first, then the write goes through session.runCurrent. The timestamp
     * sits under the hashed key and the JSON record under key + ":receipt"; commit() is
     * synchronous, so a false return becomes an exception.
     */
    private static void saveReceipt(Prepared prepared, long revision, long now) throws Exception {
        JSONObject record = new JSONObject().put("base_url", prepared.session.base)
                .put("user_id", prepared.session.account.userId)
                .put("pet_id", prepared.pet).put("entity_id", prepared.selectedId)
                .put("publication_revision", revision).put("confirmed_at", now);
        prepared.session.runCurrent(() -> {
            String key = receiptKey(prepared.session, prepared.pet, prepared.selectedId);
            if (!prepared.context.getSharedPreferences("publication_item_receipts_v1",
                    Context.MODE_PRIVATE).edit().putLong(key, now)
                    .putString(key + ":receipt", record.toString()).commit())
                throw new IOException("publication_item_receipt_not_saved");
        });
    }

    /**
     * Returns 0 when no receipt exists, which the Prepared objects carry as lastSyncedAt.
     */
    private static long readReceipt(Context context, CoverGenerationClient.Session session,
                                    String pet, String itemId) {
        return context.getSharedPreferences("publication_item_receipts_v1", Context.MODE_PRIVATE)
                .getLong(receiptKey(session, pet, itemId), 0);
    }

    private static String receiptKey(CoverGenerationClient.Session session,
                                     String pet, String itemId) {
        return ByteString.encodeUtf8(scope(session, pet) + "|" + itemId).sha256().hex();
    }

    /**
     * Every Prepared is posted to the main looper through ActionDispatchRunnable2 rather than
     * handed to the callback on the worker thread.
     */
    private static void ready(CoverGenerationClient.Session session, Callback callback,
                              Prepared prepared) {
        new Handler(Looper.getMainLooper()).post(new ActionDispatchRunnable2(session, callback, prepared, 27));
    }

    /**
     * The session is re-checked at delivery time, so a result prepared for an account that has
     * since changed becomes a failure message instead.
     */
    static void deliverPrepared(CoverGenerationClient.Session session, Callback callback, Prepared prepared) {
            try { session.requireCurrent(); callback.onReady(prepared); }
            catch (IOException error) { callback.onFailure("当前账号已变化，请重新打开内容"); }
    }

    /**
     * Always posts, so worker threads and the UI thread can both report failures the same way.
     */
    static void deliverFailure(Callback callback, String message) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(message));
    }
}
