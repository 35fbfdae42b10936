/*
 * Keeps a journal on disk for each base URL, owner and pet. The journal records the last revision
 * the server accepted, with its hash and package fingerprint, and holds at most one pending and
 * one dirty snapshot of the local package. A snapshot is a zip archive built from the package's
 * originals plus canonical projected manifests. Upload takes the pending snapshot, checks its hash
 * and authority index, and PUTs it with its expected version; an acknowledgement then promotes the
 * dirty snapshot to pending. An unknown base or a version conflict instead fetches server
 * metadata, downloads, unpacks and merges the remote package through the Reconciler, and adopts
 * its revision. Work for one base/owner/pet is serialized by an upload lock and journal edits by a
 * lock per directory, and most steps recheck the session and ready scope so an account switch
 * stops them.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.util.Log;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.sync.PetCloudBackupWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account resource client: keeps a local Store/Forward journal of pending package uploads,
 * uploads the packages and reconciles server revisions with the local package.
 */
public final class AccountResourceClient {
    /**
     * 512 MiB (536,870,912 bytes) is the ceiling for a package's projected files, a download and
     * an unpacked archive. Fractions of it give the smaller limits: /4 is 128 MiB for a built
     * archive, /64 is 8 MiB for an authority index, and /128 is 4 MiB for each metadata file.
     */
    private static final long MAX_BYTES = 512L * 1024L * 1024L;
    /**
     * Journal locks keyed by the absolute journal directory path. Every Store built for the same
     * directory gets the same monitor from computeIfAbsent, so separate Store instances still
     * exclude each other.
     */
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();
    /**
     * Upload locks keyed by the length-prefixed base/owner/pet string built in serializedUpload,
     * so uploads and reconciles for one pet run one at a time while different pets proceed in
     * parallel.
     */
    private static final ConcurrentHashMap<String, Object> UPLOAD_LOCKS =
            new ConcurrentHashMap<>();
    /**
     * One shared client. The 180 second call timeout bounds a whole call, body reading included.
     * Because redirects are not followed, a 3xx reply comes back as a non-successful response, and
     * read() and download() treat it as a failure instead of fetching another location.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .callTimeout(180, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    private AccountResourceClient() {
    }

    /**
     * uploadSingle returns CLEAN when nothing is left pending, MORE when a pending snapshot
     * remains or a conflict was just reconciled and another pass is needed, and STALE when the
     * account no longer matches the current session.
     */
    public enum Outcome { CLEAN, MORE, CONFLICT, STALE }
    /**
     * Work run while the upload lock is held; any exception it throws passes unchanged out of
     * serializedUpload.
     */
    public interface UploadOperation<T> { T call() throws Exception; }

    /**
     * Carries the status used to decide failure: the HTTP code, or the body's code on a 2xx reply.
     * Callers can tell a 409 from other errors by this field rather than by the message text.
     */
    public static final class ApiFailure extends IOException {
        public final int status;

        public ApiFailure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** 按 base/owner/pet_id 串行化上传与合并。 */
    public static <T> T serializedUpload(
            String base, String owner, String petId, UploadOperation<T> action) throws Exception {
        // Each part is prefixed with its length so different splits cannot collide: base "ab" with
        // owner "c" gives "2:ab1:c…", while base "a" with owner "bc" gives "1:a2:bc…".
        String lockKey = new StringBuilder()
                .append(base.length()).append(':').append(base)
                .append(owner.length()).append(':').append(owner)
                .append(petId.length()).append(':').append(petId).toString();
        // computeIfAbsent returns the object already stored for the key, so every caller for the
        // same base/owner/pet synchronizes on one object. The lock is held for the whole action,
        // network calls included.
        Object lock = UPLOAD_LOCKS.computeIfAbsent(lockKey, new ValueMapper(1));
        synchronized (lock) {
            return action.call();
        }
    }

    public static Object newUploadLock(String key) {
        return new Object();
    }

    /**
     * Rejects ids that AssetIds.requireServerId refuses and ids that PetIdentity reports as
     * aliases. It returns the id unchanged so callers can validate and concatenate it into a URL
     * path in one expression.
     */
    private static String validPet(String petId) throws IOException {
        AssetIds.requireServerId(petId);
        if (PetIdentity.isAlias(petId)) {
            throw new IOException("alias_not_pet_identity");
        }
        return petId;
    }

    public static Outcome upload(
            Context context,
            PetRecord account,
            File localPackage,
            String authoritativePetId,
            Reconciler reconciler) throws Exception {
        // The scope is captured before taking the lock because its environment base is part of the
        // lock key.
        AccountReadyResources.Scope scope = AccountReadyResources.capture(context, account);
        // Whatever the task returns is cast to Outcome; a result of any other type would raise
        // ClassCastException here.
        return (Outcome) serializedUpload(scope.environmentBase, account.name, authoritativePetId,
                new ResourceTask(context, account, localPackage, authoritativePetId, reconciler, scope, 1));
    }

    /**
     * Lets uploadSingle be called where checked exceptions cannot be declared. sneaky rethrows the
     * original exception object, so callers that catch IOException or ApiFailure still see that
     * exact type.
     */
    public static Outcome uploadChecked(Context context, PetRecord account, File localPackage,
            String authoritativePetId, Reconciler reconciler, AccountReadyResources.Scope scope) {
        try {
            return uploadSingle(context, account, localPackage, authoritativePetId, reconciler, scope);
        } catch (Exception error) {
            throw AccountResourceClient.<RuntimeException>sneaky(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable error) throws T {
        throw (T) error;
    }

    /** 会话不匹配时不入队。 */
    public static boolean prepare(
            Context context, PetRecord account, File localPackage, String authoritativePetId)
            throws Exception {
        // A session mismatch returns false before any recovery or journal access, so nothing is
        // staged for an account that is no longer current.
        if (!UserSessionManager.getInstance().matchesSession(account)) return false;
        // Interrupted commits are replayed first so the fingerprint and snapshot see the committed
        // package, not a half-written one.
        File normalized = recoverLocal(context, account, localPackage);
        AccountReadyResources.Scope scope = AccountReadyResources.capture(context, account);
        // Throws when the package cannot be shown to belong to this account and pet; nothing is
        // staged in that case.
        scope.requireOwned(normalized, authoritativePetId);
        Store store = store(context, scope.environmentBase, account.name, authoritativePetId);
        // Returns true when the journal ends up with a pending or dirty snapshot, whether new or
        // already queued. Each ledger step runs through scope::run.
        return store.stagePrepared(normalized, scope::run);
    }

    /**
     * The publishing step stagePrepared calls twice: once to read the ledger and once to commit.
     * Callers pass scope::run so both steps go through the ready scope.
     */
    public interface StageCommit {
        void publish(Checked checkpoint) throws Exception;
    }

    /**
     * 下载云端版本并与本地包合并；同 revision 的 hash 分歧视为冲突。
     */
    public static boolean reconcile(
            Context context, PetRecord account, File localPackage,
            JSONObject metadata, Reconciler reconciler) throws Exception {
        AccountReadyResources.Scope scope = AccountReadyResources.capture(context, account);
        // getString throws when pet_id is missing; requireServerId rejects a malformed id before
        // it becomes part of the lock key.
        String petId = AssetIds.requireServerId(metadata.getString("pet_id"));
        // Boolean.TRUE.equals treats a null or non-Boolean task result as false.
        return Boolean.TRUE.equals(serializedUpload(scope.environmentBase, account.name, petId,
                new ResourceTask(context, account, localPackage, metadata, reconciler, scope, 0)));
    }

    /**
     * Same role as uploadChecked: runs reconcileSingle where checked exceptions cannot be declared
     * and rethrows any failure unchanged.
     */
    public static Boolean reconcileChecked(Context context, PetRecord account, File localPackage,
            JSONObject metadata, Reconciler reconciler, AccountReadyResources.Scope scope) {
        try {
            return reconcileSingle(context, account, localPackage, metadata, reconciler, scope);
        } catch (Exception error) {
            throw AccountResourceClient.<RuntimeException>sneaky(error);
        }
    }

    private static boolean reconcileSingle(
            Context context, PetRecord account, File localPackage,
            JSONObject metadata, Reconciler reconciler,
            AccountReadyResources.Scope scope) throws Exception {
        // Checking the scope first stops a reconcile for a scope that is no longer valid before
        // any network or disk work.
        scope.check();
        // optString with an empty default makes a missing pet_id fail inside requireServerId
        // instead of as a JSON lookup error.
        String controlPetId = AssetIds.requireServerId(metadata.optString("pet_id", ""));
        // allowEmpty is false, so revision 0 is rejected here: an empty server resource has
        // nothing to download or merge.
        validateMetadata(metadata, controlPetId, false);
        String petId = metadata.getString("pet_id");
        UserSessionManager authority = UserSessionManager.getInstance();
        // A changed session returns false, which callers read as nothing left pending.
        if (!authority.matchesSession(account)) return false;
        File normalized = recoverLocal(context, account, localPackage);
        scope.requireOwned(normalized, petId);
        Store store = store(context, account.name, petId);
        // A remote revision older than the accepted one is skipped without downloading: with
        // accepted 7 and metadata 5 this returns false. An equal revision still proceeds, and
        // checkRemote later compares the hashes.
        if (metadata.getLong("resource_revision") < store.acceptedRevision()) return false;
        // Each pull gets its own cache directory named with a new request id. mkdir fails if the
        // directory already exists or the cache is unusable, and the pull stops with
        // resource_workspace_unavailable.
        File workspace = new File(context.getCacheDir(),
                "resource-pull-" + AssetIds.newRequestId("DOWNLOAD"));
        if (!workspace.mkdir()) throw new IOException("resource_workspace_unavailable");
        try {
            File archive = new File(workspace, "remote.ami");
            // download() checks the file's SHA-256 against resource_hash before returning, so only
            // the exact package the metadata describes is unpacked.
            download(metadata, store.base, account, archive, scope);
            scope.check();
            File extracted = unpack(archive, new File(workspace, "verified"));
            // The reconciler validates the extracted remote package before anything in the local
            // package changes.
            reconciler.validate(extracted, petId);
            // The remote fingerprint and cover state are computed before the journal lock is
            // taken, so the slow hashing does not hold up other journal users.
            String extractedFingerprint = fingerprint(extracted);
            JSONObject extractedCover = PrivateAssetSemantics.coverState(
                    PrivateAssetSemantics.read(extracted, petId));
            // A remote package that carries private semantics can only be merged when the scope
            // has that capability.
            if (new File(extracted, "private_asset_semantics.json").isFile()) {
                PrivateAssetSemantics.requireCapability(AccountReadyResources.capabilities(scope));
            }
            // The commit runs through the scope and under the journal lock. The revision check is
            // repeated because another thread may have accepted a newer revision since the first
            // check; in that case nothing is merged.
            scope.run(() -> {
                        synchronized (store.lock) {
                            if (metadata.getLong("resource_revision") < store.acceptedRevision()) {
                                return;
                            }
                            // Throws when the remote revision equals the accepted one but its hash
                            // differs, which is treated as a conflict rather than a merge.
                            store.checkRemote(metadata);
                            // The merged semantics are computed before reconciler.merge rewrites
                            // the local package, so they combine the pre-merge local state with
                            // the remote state.
                            JSONObject semantics = store.privateMerge(extracted, normalized);
                            reconciler.merge(extracted, normalized, petId);
                            if (semantics != null) {
                                scope.check();
                                // After the merge the local package must still identify as the
                                // same pet; otherwise no semantics are written and the commit is
                                // aborted.
                                if (!petId.equals(PetIdentity.of(normalized))) {
                                    throw new IOException("private_merge_pet_changed");
                                }
                                atomicWrite(new File(normalized, "private_asset_semantics.json"),
                                        canonical(semantics).getBytes(StandardCharsets.UTF_8));
                            }
                            // Records the remote revision, hash and fingerprint. If the merged
                            // local package differs from the remote one, adoptMerged queues a new
                            // snapshot of it.
                            store.adoptMerged(metadata, extractedFingerprint, normalized, extractedCover);
                        }
                    });
            // True means local changes remain queued for upload after the merge.
            return store.pending() != null;
        } finally {
            // The download workspace is removed whether the merge succeeded or failed.
            deleteTemporary(workspace);
        }
    }

    /** Recover an interrupted commit of the package before it is read. */
    public static File recoverLocal(Context context, PetRecord account, File localFile)
            throws Exception {
        // The journal scope normalizes the path so recovery and the callers use the same file for
        // the package.
        AccountResourceCommitJournal.Scope scope =
                AccountResourceCommitJournal.accountScope(context, account);
        File normalized = scope.normalize(localFile);
        AccountResourceCommitJournal journal = new AccountResourceCommitJournal(scope);
        // Both the package root and its resource_originals directory can be targets of an
        // interrupted commit, so both are replayed before the package is read; the root goes
        // first.
        journal.recoverTarget(normalized);
        journal.recoverTarget(new File(normalized, "resource_originals"));
        return normalized;
    }

    /**
     * 恢复中断的原子提交，并把已证明归属的包放入本地 Store/Forward 队列。
     */
    public static List<File> recoverPendingCommits(Context context, PetRecord account)
            throws Exception {
        AccountReadyResources.Scope scope = AccountReadyResources.capture(context, account);
        AccountResourceCommitJournal.Scope journalScope =
                AccountResourceCommitJournal.accountScope(context, account);
        // recoverAll returns the targets whose commits it replayed; they join the directory
        // listing as candidates.
        List<File> targets = new AccountResourceCommitJournal(journalScope).recoverAll();
        ArrayList<File> packages = new ArrayList<>();
        File root = journalScope.normalize(new File(context.getFilesDir(), "custom_pets"));
        File[] children = root.listFiles();
        // listFiles returns null on an I/O error. An existing root that cannot be listed throws,
        // so a partial scan is never taken as a complete one.
        if (root.exists() && children == null) throw new IOException("committed_originals_scan_incomplete");
        // The LinkedHashSet removes duplicates and keeps recovered targets ahead of the plain
        // directory listing.
        LinkedHashSet<File> candidates = new LinkedHashSet<>(targets);
        if (children != null) candidates.addAll(Arrays.asList(children));
        for (File package_ : candidates) {
            // Only non-hidden directories directly under custom_pets count as packages; recovered
            // targets elsewhere, such as a resource_originals directory, are not staged here.
            if (package_.getParentFile().equals(root)
                    && !package_.getName().startsWith(".")
                    && package_.isDirectory()) {
                scope.check();
                // Packages without originals are left out because packageFiles cannot build an
                // archive for them.
                if (!AccountResourceOriginals.hasOriginals(package_)) continue;
                String authoritativePetId =
                        AssetIds.requireServerId(PetIdentity.of(package_));
                // A package whose ownership cannot be shown is logged and skipped, and the sweep
                // goes on with the other packages.
                try {
                    scope.requireOwned(package_, authoritativePetId);
                } catch (IOException error) {
                    Log.w("AccountResourceClient", "skip unproven committed package: "
                            + authoritativePetId, error);
                    continue;
                }
                AccountResourceOriginals.validatedManifest(package_, authoritativePetId);
                Store store = store(context, scope.environmentBase, account.name,
                        authoritativePetId);
                store.stagePrepared(package_, scope::run);
                packages.add(package_);
            }
        }
        // The final check ensures the list is not returned once the scope has lost validity during
        // the sweep.
        scope.check();
        return packages;
    }

    public static boolean refreshPrivateSemantics(
            AccountReadyResources.Scope scope, File localPackage,
            Set<String> controlExclusions) throws Exception {
        // The capability is required before any file is read, so a scope without it changes
        // nothing.
        PrivateAssetSemantics.requireCapability(AccountReadyResources.capabilities(scope));
        File normalized = scope.normalize(localPackage);
        String petId = AssetIds.requireServerId(PetIdentity.of(normalized));
        scope.requireOwned(normalized, petId);
        Store store = store(scope.context, scope.environmentBase, scope.account.name, petId);
        // Returns false without writing when the package has neither a semantics file nor a
        // semantics directory. This happens after the ownership check.
        if (!hasPrivateSemantics(normalized)) return false;
        // First source witness: metadata hashes plus the tree hash of the semantics directory,
        // taken before any input is read.
        String sourceWitness = store.stageSourceRevision(normalized);
        JSONObject manifest = AccountResourceOriginals.validatedManifest(normalized, petId);
        JSONObject semantics = projectedPrivateSemantics(normalized, petId);
        Set<String> exclusions = PrivateAssetSemantics.excludedIds(semantics);
        exclusions.addAll(controlExclusions);
        // Exclusions are the union of those in the projected semantics and those supplied by the
        // caller. The key is written when that union is non-empty, or when it was already present
        // so that a now-empty list is written as [].
        if (!exclusions.isEmpty() || semantics.has("excluded_entity_ids")) {
            semantics.put("excluded_entity_ids", PrivateAssetSemantics.sortedIds(
                    new JSONArray(exclusions), manifest));
        }
        byte[] bytes = canonical(PrivateAssetSemantics.validate(
                semantics, manifest)).getBytes(StandardCharsets.UTF_8);
        String files = store.stageMetadataRevision(normalized);
        Map<File, String> semanticWitness = Store.semanticWitness(normalized);
        // Every witness is taken again after the bytes are computed. Any change to the source
        // tree, the metadata files or the witnessed semantics entries aborts, so the bytes always
        // come from one consistent view.
        if (!sourceWitness.equals(store.stageSourceRevision(normalized))
                || !files.equals(store.stageMetadataRevision(normalized))
                || !Store.witnessCurrent(semanticWitness)) {
            throw new IOException("resource_semantics_source_changed");
        }
        // The prepared bytes and witnesses are handed to a job run through the scope.
        scope.run(new ResourceJob(store, scope, normalized, petId, files, semanticWitness, bytes));
        // A failure to stage is only logged: the semantics write has already happened, and the log
        // message defers the package to a later committed sweep.
        try {
            store.stagePrepared(normalized, scope::run);
        } catch (Exception error) {
            Log.w("AccountResourceClient", "durable semantics await committed sweep", error);
        }
        PetCloudBackupWorker.startBackup(scope.context, scope.account, normalized, petId);
        return true;
    }

    /**
     * Runs under the journal lock. It rechecks ownership and the witnesses taken by
     * refreshPrivateSemantics, so a package edited since then throws
     * resource_semantics_source_changed instead of being overwritten.
     */
    public static void writeRefreshedSemantics(Store store, AccountReadyResources.Scope scope,
            File normalized, String petId, String files, Map<File, String> semanticWitness, byte[] bytes) {
        try { synchronized (store.lock) {
            scope.requireOwned(normalized, petId);
            if (!files.equals(store.stageMetadataRevision(normalized))
                    || !Store.witnessCurrent(semanticWitness)) {
                throw new IOException("resource_semantics_source_changed");
            }
            File target = new File(normalized, "private_asset_semantics.json");
            // The file is rewritten only when it is missing or its bytes differ, so identical
            // content leaves the file untouched.
            if (!target.isFile() || !Arrays.equals(readBytes(target), bytes)) {
                atomicWrite(target, bytes);
            }
        } } catch (Exception error) {
            throw AccountResourceClient.<RuntimeException>sneaky(error);
        }
    }

    /** Runs the step only while the account session is current and rethrows its failure. */
    private static void guarded(UserSessionManager authority, PetRecord account, Checked checked)
            throws Exception {
        // A one-element array holds the step's failure, because the callback passed to
        // runIfCurrent cannot throw checked exceptions itself.
        Exception[] errors = {null};
        // false from runIfCurrent means the account is no longer current; that is reported as
        // resource_account_changed. Otherwise any stored failure is rethrown below.
        if (!authority.runIfCurrent(account, new CallbackDispatcher(checked, 0, errors))) {
            throw new IOException("resource_account_changed");
        }
        Exception error = errors[0];
        if (error != null) {
            throw error;
        }
    }

    /**
     * Stores the step's exception in errors[0] instead of throwing it, so a caller that cannot
     * throw checked exceptions can rethrow it afterwards, as guarded does.
     */
    public static void runCapturing(Checked checked, Exception[] errors) {
        try {
            checked.run();
        } catch (Exception error) {
            errors[0] = error;
        }
    }

    /**
     * Checks a built archive before upload. It must hold resource_assets_manifest.json with
     * schema_version 1, the expected pet_id and a non-empty entity list. Entity ids must be
     * unique, every component must list at least one path, and each path must be allowed by
     * resource() and exist as a file entry in the zip.
     */
    public static void requireAuthorityIndex(File archive, String petId) throws Exception {
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry manifestEntry = zip.getEntry("resource_assets_manifest.json");
            if (manifestEntry == null) throw new IOException(
                    "resource_authority_file_contract_pending");
            JSONObject index;
            try (InputStream in = zip.getInputStream(manifestEntry);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192]; int read;
                while ((read = in.read(chunk)) != -1) {
                    // The limit is MAX_BYTES/64, which is 8,388,608 bytes. It is checked before
                    // each write, so the buffer never grows past it.
                    if (out.size() + read > MAX_BYTES / 64) {
                        throw new IOException("authority_index_too_large");
                    }
                    out.write(chunk, 0, read);
                }
                index = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
            if (index.optInt("schema_version") != 1
                    || !petId.equals(index.optString("pet_id"))) {
                throw new IOException("invalid_resource_authority_index");
            }
            JSONArray entities = index.getJSONArray("entities");
            if (entities.length() == 0) throw new IOException("empty_resource_authority_index");
            HashSet<String> entityIds = new HashSet<>();
            HashSet<String> paths = new HashSet<>();
            for (int i = 0; i < entities.length(); i++) {
                JSONObject entity = entities.getJSONObject(i);
                String entityId = AssetIds.requireServerId(entity.getString("entity_id"));
                if (!entityIds.add(entityId)) throw new IOException("duplicate_resource_entity");
                JSONObject files = entity.getJSONObject("files");
                if (files.length() == 0) throw new IOException("empty_resource_components");
                Iterator<String> components = files.keys();
                while (components.hasNext()) {
                    Object value = files.get(components.next());
                    // A component may be a single string or an array; a string is wrapped as a
                    // one-element array so both shapes are checked the same way.
                    JSONArray values = value instanceof JSONArray
                            ? (JSONArray) value
                            : new JSONArray().put(value);
                    if (values.length() == 0) {
                        throw new IOException("empty_resource_component");
                    }
                    for (int index_ = 0; index_ < values.length(); index_++) {
                        String relative = values.getString(index_);
                        // The paths set spans all entities, so two entities that both name
                        // "assets/a.png" fail on the second one. A path containing "..", a
                        // backslash or a colon, a path not allowed by resource(), a path missing
                        // from the zip, or one that names a directory entry fails too.
                        if (!resource(relative) || relative.contains("..")
                                || relative.contains("\\") || relative.contains(":")
                                || !paths.add(relative) || zip.getEntry(relative) == null
                                || zip.getEntry(relative).isDirectory()) {
                            throw new IOException("invalid_resource_component_path");
                        }
                    }
                }
            }
        }
    }

    /** 从归档读取 private_asset_semantics.json；不存在时返回 null。 */
    private static JSONObject frozenPrivateSemantics(File root, String petId) throws Exception {
        // root is an archive file, not a directory. A missing semantics entry returns null, which
        // snapshot() uses to set its private_semantics flag.
        try (ZipFile zip = new ZipFile(root)) {
            ZipEntry entry = zip.getEntry("private_asset_semantics.json");
            if (entry == null) return null;
            try (InputStream in = zip.getInputStream(entry);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192]; int read;
                while ((read = in.read(chunk)) != -1) {
                    // Capped at 8 MiB (8,388,608 bytes) and checked before each write.
                    if (out.size() + read > 8388608) {
                        throw new IOException("private_semantics_too_large");
                    }
                    out.write(chunk, 0, read);
                }
                JSONObject value = new JSONObject(
                        new String(out.toByteArray(), StandardCharsets.UTF_8));
                // A semantics entry that names another pet throws rather than being treated as
                // absent.
                if (!petId.equals(value.optString("pet_id"))) {
                    throw new IOException("private_snapshot_pet_conflict");
                }
                return value;
            }
        }
    }

    private static Outcome uploadSingle(
            Context context, PetRecord account, File localPackage, String authoritativePetId,
            Reconciler reconciler, AccountReadyResources.Scope scope)
            throws Exception {
        UserSessionManager authority = UserSessionManager.getInstance();
        // The scope and session are checked before any disk or network work; a session mismatch
        // gives STALE.
        scope.check();
        if (!authority.matchesSession(account)) return Outcome.STALE;
        // Recovery and the ownership check come before reading the journal, so the snapshot
        // compared later matches a committed, owned package.
        File normalized = recoverLocal(context, account, localPackage);
        scope.requireOwned(normalized, authoritativePetId);
        String owner = account.name;
        String credential = account.appSessionToken;
        String petId = authoritativePetId;
        // With no pending snapshot there is nothing to send, so the result is CLEAN.
        Store store = store(context, owner, petId); JSONObject pending = store.pending();
        if (pending == null) return Outcome.CLEAN;
        // A snapshot containing private semantics can only be uploaded when the scope has that
        // capability.
        if (pending.optBoolean("private_semantics")) {
            PrivateAssetSemantics.requireCapability(AccountReadyResources.capabilities(scope));
        }
        // The control credential is only sent when the app session token is empty; see
        // authenticated().
        String controlCredential = scope.bmobToken();
        if (!authority.matchesSession(account)) return Outcome.STALE;
        // A negative expected_version (a snapshot taken before any accepted revision) or a
        // conflict state means the server's current revision must be known before uploading, so
        // metadata is fetched first.
        if (pending.getLong("expected_version") < 0
                || "conflict".equals(pending.optString("state"))) {
            JSONObject metadata = read(metadataRequest(
                            store.base, petId, credential, controlCredential).newBuilder()
                    .header("X-AMI-USER-ID", owner).build());
            validateMetadata(metadata, petId, true);
            scope.check();
            if (!authority.matchesSession(account)) return Outcome.STALE;
            // Revision 0 means the server holds no package yet; with allowEmpty true,
            // validateMetadata has already required an empty hash and package_url. Any later
            // revision is downloaded and merged into the local package first.
            if (metadata.getLong("resource_revision") == 0L) {
                String id = pending.getString("request_id");
                scope.run(new MultiJob(store, 0, id));
            } else {
                reconcileSingle(context, account, localPackage, metadata, reconciler, scope);
            }
            if (!authority.matchesSession(account)) return Outcome.STALE;
            // Reconciling may have cleared the pending snapshot, for example when the merged local
            // package already matches the remote fingerprint, so it is read again.
            pending = store.pending();
            if (pending == null) return Outcome.CLEAN;
        }
        // A deep copy made through toString, so later journal edits do not change what is sent and
        // later checked against the receipt.
        JSONObject captured = new JSONObject(pending.toString());
        File archive = store.archive(captured);
        // The archive must still hash to the value recorded when it was snapshotted; a damaged or
        // replaced archive throws here.
        if (!sha256(archive).equals(captured.getString("resource_hash"))) {
            throw new IOException("pending_package_hash_mismatch");
        }
        requireAuthorityIndex(archive, petId);
        Request request = uploadRequest(store.base, account.appSessionToken,
                        controlCredential, petId, captured, archive).newBuilder()
                .header("X-AMI-USER-ID", owner)
                .build();
        // The session is checked again before the journal is touched and the request goes out.
        if (!authority.matchesSession(account)) return Outcome.STALE;
        scope.run(new StoreJob(store, captured, 0));
        try (Response response = HTTP.newCall(request).execute()) {
            scope.check();
            // An absent body is read as an empty object; a body that is not JSON throws
            // JSONException.
            JSONObject body = new JSONObject(response.body() == null
                    ? "{}" : response.body().string());
            // On a 2xx reply the body's "code" wins, falling back to the HTTP code; otherwise the
            // HTTP code is used. An HTTP 200 whose body has code 409 is therefore handled as a
            // conflict.
            int status = response.isSuccessful()
                    ? body.optInt("code", response.code()) : response.code();
            if (!authority.matchesSession(account)) return Outcome.STALE;
            // Only a 409 whose message is resource_version_conflict is reconciled. Any other 409
            // is raised as ApiFailure carrying the server message or
            // resource_conflict_requires_review.
            if (status == 409) {
                if (!"resource_version_conflict".equals(body.optString("message"))) {
                    throw new ApiFailure(status, body.optString(
                            "message", "resource_conflict_requires_review"));
                }
                // The current server metadata is fetched and merged into the local package. MORE
                // tells the caller to run another pass and upload the merged result.
                scope.run(new StoreJob(store, captured, 1));
                JSONObject metadata = read(metadataRequest(store.base, petId, credential,
                        controlCredential).newBuilder().header("X-AMI-USER-ID", owner).build());
                validateMetadata(metadata, petId, true);
                scope.check();
                reconcileSingle(context, account, localPackage, metadata, reconciler, scope);
                return Outcome.MORE;
            }
            if (status != 200)
                throw new ApiFailure(status, body.optString("message", "resource_upload_failed"));
            JSONObject receipt = body.getJSONObject("data");
            // The receipt must repeat the request id and hash and carry the revision
            // expected_version + 1; anything else throws before the journal changes.
            validateReceipt(receipt, petId, captured);
            scope.run(new DeferredTask(store, receipt, captured, 1));
            // Edits made while the upload was in flight are snapshotted now, so CLEAN is returned
            // only when the journal has nothing left to send.
            store.stagePrepared(normalized, scope::run);
            return store.pending() == null ? Outcome.CLEAN : Outcome.MORE;
        }
    }

    /**
     * The four wrappers below run one Store method and rethrow any checked failure through sneaky,
     * so they can be used where checked exceptions cannot be declared.
     */
    public static void bindEmptyPending(Store store, String requestId) {
        try {
            store.bindEmpty(requestId);
        } catch (Exception error) {
            throw AccountResourceClient.<RuntimeException>sneaky(error);
        }
    }

    public static void markInFlightChecked(Store store, JSONObject captured) {
        try {
            store.markInFlight(captured.getString("request_id"));
        } catch (Exception error) {
            throw AccountResourceClient.<RuntimeException>sneaky(error);
        }
    }

    public static void markConflict(Store store, JSONObject captured) {
        try {
            store.conflict(captured.getString("request_id"));
        } catch (Exception error) {
            throw AccountResourceClient.<RuntimeException>sneaky(error);
        }
    }

    public static void applyStoreUpdate(Store store, JSONObject receipt, JSONObject captured) {
        try {
            store.acknowledge(receipt, captured);
        } catch (Exception error) {
            throw AccountResourceClient.<RuntimeException>sneaky(error);
        }
    }

    /**
     * The journal directory and its lock also depend on the base. This uses the ready scope's
     * environment base, so it reads the same journal that prepare and the other stagers write.
     */
    public static Store store(Context context, String owner, String authoritativePetId)
            throws IOException {
        return store(context, "https://api.service.example", owner, authoritativePetId);
    }

    private static Store store(
            Context context, String base, String owner, String petId)
            throws IOException {
        // Every journal lives under the canonical files directory in account_resource_pending_v1;
        // Store adds a hashed subdirectory for each scope.
        return new Store(new File(context.getFilesDir().getCanonicalFile(),
                "account_resource_pending_v1"), base, owner, petId);
    }

    /**
     * Builds the resource_assets_manifest JSON from caller bindings. Every bound entity must be
     * declared by the package, every bound file must be a safe regular file, no file may be bound
     * twice, and every image file in the scanned tree must be bound.
     */
    public static JSONObject produceResourceAssetsManifest(
            File packageRoot, String authoritativePetId, JSONArray localBindings) throws Exception {
        validPet(authoritativePetId);
        // The root must be a directory reached without symlinks (its canonical and absolute paths
        // agree) whose PetIdentity matches the given pet id.
        if (!packageRoot.isDirectory() || !packageRoot.getCanonicalPath().equals(
                packageRoot.getAbsolutePath())
                || !authoritativePetId.equals(PetIdentity.of(packageRoot))) {
            throw new IOException("resource_producer_identity_conflict");
        }
        // readBytes caps the manifest at 8 MiB, and a missing file throws from FileInputStream.
        JSONObject co = new JSONObject(new String(readBytes(new File(packageRoot,
                "co_create_manifest.json")), StandardCharsets.UTF_8));
        JSONObject declaredIds = co.getJSONObject("entity_ids");
        if (declaredIds.optInt("schema_version") != 1
                || !authoritativePetId.equals(declaredIds.optString("pet_id"))) {
            throw new IOException("resource_producer_identity_incomplete");
        }
        // The declared set collects the base asset id, each action id, ids found under assets,
        // actions and image_assets, and entity ids from the originals manifest when there is one.
        HashSet<String> declared = new HashSet<>();
        declared.add(AssetIds.requireServerId(declaredIds.getString("base_asset_id")));
        JSONObject actionIds = declaredIds.getJSONObject("action_ids");
        Iterator<String> actionKeys = actionIds.keys();
        while (actionKeys.hasNext()) {
            declared.add(AssetIds.requireServerId(actionIds.getString(actionKeys.next())));
        }
        for (String section : new String[]{"assets", "actions", "image_assets"}) {
            collectDeclaredEntities(co.opt(section), declared);
        }
        if (AccountResourceOriginals.hasOriginals(packageRoot)) {
            JSONArray entities = AccountResourceOriginals.validatedManifest(
                    packageRoot, authoritativePetId).getJSONArray("entities");
            for (int index = 0; index < entities.length(); index++) {
                declared.add(AssetIds.requireServerId(
                        entities.getJSONObject(index).getString("entity_id")));
            }
        }
        if (localBindings == null || localBindings.length() == 0) {
            throw new IOException("resource_producer_bindings_missing");
        }
        // A TreeMap keeps entities sorted by id, so the same bindings always produce the same
        // manifest bytes and the same fingerprint.
        TreeMap<String, JSONObject> byEntity = new TreeMap<>();
        HashSet<String> consumed = new HashSet<>();
        for (int index = 0; index < localBindings.length(); index++) {
            JSONObject binding = localBindings.getJSONObject(index);
            // A binding must have exactly the two keys entity_id and files; any extra key is
            // rejected.
            if (binding.length() != 2 || !binding.has("entity_id") || !binding.has("files")) {
                throw new IOException("invalid_resource_producer_binding");
            }
            String entityId = AssetIds.requireServerId(binding.getString("entity_id"));
            // An entity must be declared, must not be the pet id itself, and may be bound only
            // once.
            if (!declared.contains(entityId) || entityId.equals(authoritativePetId)
                    || byEntity.containsKey(entityId)) {
                throw new IOException("unknown_or_duplicate_resource_entity");
            }
            JSONObject files = binding.getJSONObject("files");
            JSONObject normalized = new JSONObject();
            if (files.length() == 0) throw new IOException("empty_resource_components");
            Iterator<String> components = files.keys();
            while (components.hasNext()) {
                String slot = components.next();
                if (!Arrays.asList("display", "frames", "raw_green", "model_raw",
                        "export").contains(slot)) {
                    throw new IOException("unagreed_resource_component");
                }
                Object value = files.get(slot);
                JSONArray input = value instanceof JSONArray ? (JSONArray) value
                        : new JSONArray().put(value);
                if (input.length() == 0) throw new IOException("empty_resource_component");
                JSONArray paths = new JSONArray();
                for (int pathIndex = 0; pathIndex < input.length(); pathIndex++) {
                    Object rawPath = input.get(pathIndex);
                    if (!(rawPath instanceof String)) {
                        throw new IOException("invalid_resource_component_path");
                    }
                    String path = (String) rawPath; validateProducerFile(packageRoot, path);
                    // Files are compared in lower case: binding "a.PNG" and "A.png" counts as
                    // binding one file twice and throws ambiguous_resource_file.
                    if (!consumed.add(path.toLowerCase(Locale.US))) {
                        throw new IOException("ambiguous_resource_file");
                    }
                    paths.put(path);
                }
                normalized.put(slot, value instanceof JSONArray ? paths : paths.getString(0));
            }
            // Each entity needs at least one primary slot: display, frames or export.
            if (!normalized.has("display") && !normalized.has("frames")
                    && !normalized.has("export")) {
                throw new IOException("primary_resource_missing");
            }
            byEntity.put(entityId, new JSONObject()
                    .put("entity_id", entityId)
                    .put("files", normalized));
        }
        // With originals, coverage is checked under resource_originals using relative paths that
        // start with "resource_originals"; without them the whole package root is scanned.
        if (AccountResourceOriginals.hasOriginals(packageRoot)) {
            validateProducerCoverage(packageRoot, new File(packageRoot,
                    "resource_originals"), "resource_originals", consumed);
        } else {
            validateProducerCoverage(packageRoot, packageRoot, "", consumed);
        }
        JSONArray entities = new JSONArray();
        for (JSONObject entity : byEntity.values()) entities.put(entity);
        return new JSONObject()
                .put("schema_version", 1)
                .put("pet_id", authoritativePetId)
                .put("entities", entities);
    }

    /**
     * Walks the co-create manifest. An object with an "id" adds it and descends only into its
     * "actions" and "assets"; an object without one descends into every nested container. For
     * {"group":{"id":"A","actions":[{"id":"B"}]}} this declares A and B.
     */
    private static void collectDeclaredEntities(Object value, Set<String> declared)
            throws Exception {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                collectDeclaredEntities(array.get(index), declared);
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.has("id")) {
                declared.add(AssetIds.requireServerId(object.getString("id")));
            }
            for (String field : new String[]{"actions", "assets"}) {
                collectDeclaredEntities(object.opt(field), declared);
            }
            if (!object.has("id")) {
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    Object nested = object.get(keys.next());
                    if (nested instanceof JSONObject || nested instanceof JSONArray) {
                        collectDeclaredEntities(nested, declared);
                    }
                }
            }
        }
    }

    private static void validateProducerCoverage(
            File root, File node, String relative, Set<String> consumed) throws IOException {
        // A canonical path that differs from the absolute path means a symlink somewhere on the
        // path, which throws.
        if (!node.getCanonicalPath().equals(node.getAbsolutePath())) {
            throw new IOException("resource_symlink_rejected");
        }
        if (node.isDirectory()) {
            // Directories whose relative path starts with "private" or "draft", or contains
            // "playback", are skipped whole.
            if (relative.startsWith("private") || relative.startsWith("draft")
                    || relative.contains("playback")) return;
            File[] children = node.listFiles();
            if (children == null) throw new IOException("resource_scan_incomplete");
            for (File child : children) {
                validateProducerCoverage(root, child, relative.isEmpty() ? child.getName()
                        : relative + "/" + child.getName(), consumed);
            }
        } else if (relative.matches("(?i).*\\.(png|webp|jpg|jpeg|gif)$")
                && !consumed.contains(relative.toLowerCase(Locale.US))) {
            throw new IOException("unindexed_resource_file");
        }
    }

    private static void validateProducerFile(File root, String relative) throws IOException {
        // Rejects empty and absolute paths, backslashes, colons, "playback" in any case, and paths
        // under private/ or drafts/.
        if (relative.isEmpty() || relative.startsWith("/") || relative.contains("\\")
                || relative.contains(":") || relative.toLowerCase(Locale.US).contains("playback")
                || relative.startsWith("private/") || relative.startsWith("drafts/")) {
            throw new IOException("invalid_resource_component_path");
        }
        // The -1 limit keeps trailing empty parts, so "a/" and "a//b" are rejected along with "."
        // and ".." segments.
        for (String part : relative.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IOException("invalid_resource_component_path");
            }
        }
        File file = new File(root, relative);
        // The file must be a regular file reached without symlinks and lie strictly inside the
        // root; adding the separator means a sibling such as "root2" does not count as inside
        // "root".
        if (!file.isFile() || !file.getCanonicalPath().equals(file.getAbsolutePath())
                || !file.getCanonicalPath().startsWith(root.getCanonicalPath()
                + File.separator)) {
            throw new IOException("resource_file_missing_or_unsafe");
        }
    }

    public static Request metadataRequest(
            String baseUrl, String authoritativePetId, String sessionToken,
            String bmobSessionToken) throws IOException {
        // The pet id is validated before it is placed in the path.
        return authenticated(baseUrl, "/v1/account/pets/" + validPet(authoritativePetId)
                + "/resources", sessionToken, bmobSessionToken).get().build();
    }

    /**
     * Builds the sorted map of entries that make up both the archive and the fingerprint. Original
     * files are streamed from disk; the originals manifest, co-create manifest, assets index,
     * optional private semantics and pet.json are generated as canonical JSON. A package without
     * originals throws.
     */
    private static SortedMap<String, ResourceEntry> packageFiles(File root) throws Exception {
        String petId = AssetIds.requireServerId(PetIdentity.of(root));
        if (!AccountResourceOriginals.hasOriginals(root)) {
            throw new IOException("legacy_originals_missing_read_only");
        }
        JSONObject authority = AccountResourceOriginals.validatedManifest(root, petId);
        JSONObject canonical = AccountResourceOriginals.projectedCoManifest(root, petId);
        JSONObject assetsIndex = produceResourceAssetsManifest(
                root, petId, AccountResourceOriginals.bindings(authority));
        TreeMap<String, ResourceEntry> files = new TreeMap<>();
        for (Map.Entry<String, File> original
                : AccountResourceOriginals.originalFiles(root, petId).entrySet()) {
            files.put(original.getKey(), new ResourceEntry(original.getValue(), null));
        }
        // TreeMap.put replaces any entry of the same name from originalFiles, so the normalized
        // manifest bytes are what get archived.
        files.put("resource_originals/manifest.json", new ResourceEntry(null, canonical(
                AccountResourceOriginals.normalizedManifest(authority)).getBytes(StandardCharsets.UTF_8)));
        files.put("co_create_manifest.json",
                new ResourceEntry(null, canonical(canonical).getBytes(StandardCharsets.UTF_8)));
        files.put("resource_assets_manifest.json",
                new ResourceEntry(null, canonical(assetsIndex).getBytes(StandardCharsets.UTF_8)));
        if (hasPrivateSemantics(root)) {
            files.put("private_asset_semantics.json", new ResourceEntry(null,
                    canonical(projectedPrivateSemantics(root, petId)).getBytes(StandardCharsets.UTF_8)));
        }
        // pet.json is generated from the projected co-create manifest, not copied from disk, so
        // the pointer always agrees with the archived manifest.
        JSONObject pointer = new JSONObject()
                .put("id", petId).put("pet_id", petId).put("schema_version", 1)
                .put("entity_ids", canonical.getJSONObject("entity_ids"))
                .put("default_asset_id", canonical.getString("default_asset_id"));
        files.put("pet.json", new ResourceEntry(null, canonical(pointer).getBytes(StandardCharsets.UTF_8)));
        // A running total throws as soon as the sum of entry sizes passes 512 MiB.
        long total = 0L;
        for (ResourceEntry entry : files.values()) {
            total += entry.length();
            if (total > MAX_BYTES) throw new IOException("resource_too_large");
        }
        return files;
    }

    public static void createArchive(File root, File target) throws Exception {
        try (FileOutputStream fd = new FileOutputStream(target);
             ZipOutputStream zip = new ZipOutputStream(fd)) {
            for (Map.Entry<String, ResourceEntry> item : packageFiles(root).entrySet()) {
                // Entries are written in sorted key order with a fixed zero timestamp, so the
                // archive does not depend on file modification times.
                ZipEntry entry = new ZipEntry(item.getKey()); entry.setTime(0); zip.putNextEntry(entry);
                try (InputStream in = item.getValue().open()) {
                    byte[] chunk = new byte[8192]; int read;
                    while ((read = in.read(chunk)) != -1) zip.write(chunk, 0, read);
                }
                zip.closeEntry();
            }
            // finish writes the central directory and sync flushes the file to disk before it is
            // closed and hashed.
            zip.finish(); fd.getFD().sync();
        }
        // A finished archive larger than MAX_BYTES/4 (134,217,728 bytes) throws.
        if (target.length() > MAX_BYTES / 4) throw new IOException("resource_archive_too_large");
    }

    public static JSONObject projectedPrivateSemantics(
            File root, String petId) throws Exception {
        JSONObject authority = AccountResourceOriginals.validatedManifest(root, petId);
        JSONObject local = PrivateAssetSemantics.read(root, petId);
        // Merges the package's own semantics with the semantics stored among the originals, using
        // the local cover state.
        JSONObject result = PrivateAssetSemantics.merge(local,
                AccountResourceOriginals.originalSemantics(root, authority),
                PrivateAssetSemantics.coverState(local), authority);
        Set<String> persisted = AccountResourceOriginals.persistedExclusions(root, petId);
        // The persisted exclusions replace any list the merge produced; the key is written when
        // they are non-empty or when the merge result already had it.
        if (!persisted.isEmpty() || result.has("excluded_entity_ids")) {
            result.put("excluded_entity_ids", PrivateAssetSemantics.sortedIds(
                    new JSONArray(persisted), authority));
        }
        return PrivateAssetSemantics.validate(result, authority);
    }

    /**
     * Either the top-level semantics file or a semantics directory under the originals counts.
     */
    public static boolean hasPrivateSemantics(File root) {
        return new File(root, "private_asset_semantics.json").isFile()
                || new File(root, "resource_originals/semantics").isDirectory();
    }

    /**
     * Hashes the projected entries rather than raw files, so files left out of the projection,
     * such as drafts, do not change the fingerprint.
     */
    public static String fingerprint(File root) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Map.Entry<String, ResourceEntry> item : packageFiles(root).entrySet()) {
            // Each entry is framed by its name length, name and size. pet.json with 120 bytes adds
            // "8:pet.json:120:" before its content, so entry boundaries cannot shift between
            // entries.
            digest.update((item.getKey().length() + ":" + item.getKey() + ":"
                    + item.getValue().length() + ":").getBytes(StandardCharsets.UTF_8));
            try (InputStream in = item.getValue().open()) {
                byte[] chunk = new byte[8192]; int read;
                while ((read = in.read(chunk)) != -1) digest.update(chunk, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * One journal per base/owner/pet: state.json holds the accepted revision, hash and fingerprint
     * plus optional pending and dirty snapshots, and the snapshot archives sit beside it. Methods
     * that read or change state hold the lock shared through LOCKS.
     */
    public static final class Store {
        final String base; final String owner; final String petId; final File directory;
        final Object lock;

        public Store(File journalRoot, String baseUrl, String douyinOpenId,
                     String authoritativePetId) throws IOException {
            this.base = baseUrl; this.owner = douyinOpenId;
            // The pet id is validated before the owner check, so an invalid id is reported even
            // when the owner is also missing.
            this.petId = validPet(authoritativePetId);
            if (douyinOpenId == null || douyinOpenId.isEmpty()) {
                throw new IOException("resource_owner_missing");
            }
            // The journal directory is named by a hash of the length-prefixed scope.
            String identity = digest((base.length() + ":" + base
                    + owner.length() + ":" + owner + authoritativePetId.length() + ":"
                    + authoritativePetId).getBytes(StandardCharsets.UTF_8));
            // The directory name is the SHA-256 hex of the length-prefixed base, owner and pet, so
            // each scope gets its own journal.
            directory = new File(journalRoot, identity);
            lock = LOCKS.computeIfAbsent(directory.getAbsolutePath(), new ValueMapper(2));
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("resource_journal_unavailable");
            }
        }

        public static Object newLockToken(String directory) {
            return new Object();
        }

        /**
         * Reads the state under the journal lock and returns it through ledger[0]; a failure is
         * rethrown unchanged through sneaky.
         */
        public static void captureState(Store store, JSONObject[] ledger) {
            synchronized (store.lock) {
                try {
                    ledger[0] = store.state();
                } catch (Exception error) {
                    throw AccountResourceClient.<RuntimeException>sneaky(error);
                }
            }
        }

        /** Checkpoint between the first witness of a package and reading the ledger; no wait here. */
        public static void awaitPrepared() {
        }

        /** Checkpoint between the metadata and semantics witnesses; no wait here. */
        public static void awaitSourceRevision() {
        }

        public File archive(JSONObject pending) throws Exception {
            String archiveName = pending.getString("archive");
            // The pattern allows only letters, digits, underscores and hyphens after the prefix,
            // so a journal entry cannot name a file outside the journal directory.
            if (!archiveName.matches("REQ_BACKUP_[A-Za-z0-9_-]+\\.ami")) {
                throw new IOException("invalid_pending_archive");
            }
            File archive = new File(directory, archiveName);
            if (!archive.isFile()) throw new IOException("pending_archive_missing");
            return archive;
        }

        /**
         * A fresh journal reports -1.
         */
        public long acceptedRevision() throws Exception {
            synchronized (lock) { return state().getLong("accepted_revision"); }
        }
        /**
         * Defaults to {"known":false} when nothing has been recorded; the result is always a new
         * object.
         */
        public JSONObject acceptedCoverState() throws Exception {
            synchronized (lock) {
                return new JSONObject(state().optJSONObject("accepted_private_cover") == null
                        ? "{\"known\":false}" : state().getJSONObject("accepted_private_cover").toString());
            }
        }
        /**
         * True when either a pending or a dirty snapshot exists.
         */
        public boolean hasPending() throws Exception {
            synchronized (lock) { return state().optJSONObject("pending") != null
                    || state().optJSONObject("dirty") != null; }
        }
        /**
         * The state is parsed from disk on each call, so changes to the returned object are not
         * kept unless passed to save.
         */
        public JSONObject pending() throws Exception { synchronized (lock) {
            return state().optJSONObject("pending");
        } }

        /**
         * Snapshots the package while holding the journal lock. The fingerprint is compared with
         * the dirty snapshot, else the pending one, else the accepted one. A match returns whether
         * anything is queued. Otherwise a new snapshot fills "pending" when it is empty, or
         * replaces "dirty": with pending at fingerprint F1 and the package now at F2, F2 becomes
         * dirty.
         */
        public boolean stage(File localPackage) throws Exception {
            synchronized (lock) {
                if (!petId.equals(PetIdentity.of(localPackage))) {
                    throw new IOException("local_pet_identity_conflict");
                }
                JSONObject state = state();
                String fingerprint = AccountResourceClient.fingerprint(localPackage);
                JSONObject pending = state.optJSONObject("pending"); JSONObject dirty = state.optJSONObject("dirty");
                String comparison = dirty != null ? dirty.optString("fingerprint")
                        : pending != null ? pending.optString("fingerprint"
                        ) : state.optString("accepted_fingerprint");
                if (fingerprint.equals(comparison)) return pending != null || dirty != null;
                state.put(pending == null ? "pending" : "dirty", snapshot(
                        localPackage, state.getLong("accepted_revision")));
                save(state);
                return true;
            }
        }

        public boolean stagePrepared(File localPackage, StageCommit publish) throws Exception {
            return stagePrepared(localPackage, publish, new TransportAdapter(2));
        }
        /**
         * Does the costly fingerprinting and archiving outside the journal lock, then commits only
         * if neither the journal nor the package changed in between. The checkpoint runs inside
         * the first witness.
         */
        public boolean stagePrepared(
                File localPackage, StageCommit publish, Checked checkpoint)
                throws Exception {
            if (!petId.equals(PetIdentity.of(localPackage))) {
                throw new IOException("local_pet_identity_conflict");
            }
            String preWitness = stageSourceRevision(localPackage, checkpoint);
            JSONObject[] ledger = {null};
            // The first publish reads the ledger into the array; a null afterwards means the step
            // did not run and is reported as resource_prepare_scope_changed.
            publish.publish(new MultiJob(this, 1, ledger));
            JSONObject preLedger = ledger[0];
            if (preLedger == null) throw new IOException("resource_prepare_scope_changed");
            // The canonical form lets the commit step detect any change to the journal since this
            // read.
            String preLedgerCanonical = canonical(preLedger);
            JSONObject pending = preLedger.optJSONObject("pending");
            JSONObject dirty = preLedger.optJSONObject("dirty");
            String comparison = dirty != null ? dirty.optString("fingerprint")
                    : pending != null ? pending.optString("fingerprint"
                    ) : preLedger.optString("accepted_fingerprint");
            // A snapshot is built only when the package fingerprint differs from the latest queued
            // or accepted one; otherwise prepared stays null.
            JSONObject prepared = !AccountResourceClient.fingerprint(localPackage).equals(comparison)
                    ? snapshot(localPackage, preLedger.getLong("accepted_revision")) : null;
            boolean[] success = {false};
            boolean[] publishedEffect = {false};
            try {
                String metadataWitness = stageMetadataRevision(localPackage);
                Map<File, String> semanticWitness = semanticWitness(localPackage);
                // Witnessing the package again after the snapshot catches edits made while the
                // archive was being built.
                if (!preWitness.equals(stageSourceRevision(localPackage, checkpoint))
                        || !metadataWitness.equals(stageMetadataRevision(localPackage))
                        || !witnessCurrent(semanticWitness)) {
                    throw new IOException("resource_changed_during_snapshot");
                }
                // The commit step runs under the lock and repeats both checks: the journal must be
                // unchanged and the package metadata, semantics entries and identity must still
                // match.
                publish.publish(() -> { synchronized (lock) {
                    if (!preLedgerCanonical.equals(canonical(state()))) {
                        throw new IOException("resource_journal_changed_during_prepare");
                    }
                    if (!metadataWitness.equals(stageMetadataRevision(localPackage))
                            || !witnessCurrent(semanticWitness)
                            || !petId.equals(PetIdentity.of(localPackage))) {
                        throw new IOException("resource_changed_during_snapshot");
                    }
                    if (prepared != null) {
                        // The snapshot becomes "pending" when none was queued, otherwise it
                        // replaces "dirty".
                        preLedger.put(pending == null ? "pending" : "dirty", prepared);
                        save(preLedger);
                        publishedEffect[0] = true;
                        success[0] = true;
                        return;
                    }
                    // With nothing new prepared, the result says whether something was already
                    // queued. If publish never runs this step, false is returned.
                    success[0] = pending != null || dirty != null;
                } }); return success[0];
            } finally {
                // A snapshot that was built but never published has its archive deleted, unless
                // state.json names it as the pending or dirty archive. Cleanup errors are ignored
                // so they do not hide the original outcome.
                if (prepared != null && !publishedEffect[0]) {
                    // Drop the unpublished archive unless the journal references it.
                    synchronized (lock) {
                        try {
                            File current = new File(directory, "state.json");
                            if (current.isFile()) {
                                String prepared_ = prepared.getString("archive");
                                JSONObject reloaded = new JSONObject(new String(
                                        readBytes(current), StandardCharsets.UTF_8));
                                JSONObject publishedPending = reloaded.optJSONObject("pending");
                                JSONObject publishedDirty = reloaded.optJSONObject("dirty");
                                if ((publishedPending == null
                                        || !prepared_.equals(publishedPending.optString("archive")))
                                        && (publishedDirty == null
                                        || !prepared_.equals(publishedDirty.optString("archive")))) {
                                    new File(directory, prepared_).delete(); }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        public void adoptMerged(JSONObject accepted, String fingerprint, File localPackage)
                throws Exception {
            // Without a known cover state, the accepted cover recorded in the journal is left as
            // it was.
            adoptMerged(accepted, fingerprint, localPackage, new JSONObject().put("known", false));
        }

        public void adoptMerged(
                JSONObject accepted, String fingerprint, File localPackage,
                JSONObject privateCoverState)
                throws Exception {
            synchronized (lock) {
                // allowEmpty is false, so only revisions 1 and above can be adopted.
                validateMetadata(accepted, petId, false);
                JSONObject state = state();
                long revision = accepted.getLong("resource_revision");
                long current = state.getLong("accepted_revision");
                // An older revision changes nothing; an equal revision with a different hash is a
                // conflict.
                if (revision < current) return;
                if (revision == current && !state.optString("accepted_hash")
                        .equals(accepted.getString("resource_hash"))) {
                    throw new IOException("same_resource_revision_hash_conflict");
                }
                state.put("accepted_revision", revision)
                        .put("accepted_hash", accepted.getString("resource_hash"))
                        .put("accepted_fingerprint", fingerprint);
                if (privateCoverState.optBoolean("known")) {
                    state.put("accepted_private_cover", privateCoverState);
                }
                JSONObject pending = state.optJSONObject("pending");
                String currentFingerprint = AccountResourceClient.fingerprint(localPackage);
                // A based pending snapshot that is not in conflict is kept, and the local package
                // is snapshotted as dirty only if it differs from that pending. Otherwise pending
                // and dirty are dropped and a new pending is made only when the package differs
                // from the merged fingerprint. For an unbased, never-sent pending whose package
                // now equals the remote one, nothing stays queued.
                if (pending != null && !("unbased".equals(pending.optString("state"))
                        && "never_sent".equals(pending.optString("delivery_state")))
                        && !"conflict".equals(pending.optString("state"))) {
                    if (!currentFingerprint.equals(pending.optString("fingerprint"))) {
                        state.put("dirty", snapshot(localPackage, revision));
                    }
                } else {
                    state.remove("pending"); state.remove("dirty");
                    if (!currentFingerprint.equals(fingerprint)) {
                        state.put("pending", snapshot(localPackage, revision));
                    }
                }
                save(state);
            }
        }
        /**
         * Binds the pending request to an empty server, which requires the current pending to
         * carry this request id. expected_version 0 means the receipt must come back with revision
         * 1.
         */
        public void bindEmpty(String requestId) throws Exception {
            synchronized (lock) { JSONObject state = state();
                JSONObject pending = state.getJSONObject("pending");
                if (!requestId.equals(pending.getString("request_id"))) {
                    throw new IOException("pending_request_changed");
                }
                pending.put("expected_version", 0).put("state", "queued");
                save(state);
            }
        }

        /**
         * The conflict state makes the next uploadSingle fetch server metadata and reconcile
         * before sending.
         */
        public void conflict(String requestId) throws Exception {
            synchronized (lock) { JSONObject state = state();
                JSONObject pending = state.getJSONObject("pending");
                if (!requestId.equals(pending.getString("request_id"))) {
                    throw new IOException("pending_request_changed");
                }
                pending.put("state", "conflict");
                save(state);
            }
        }

        public void acknowledge(JSONObject receipt, JSONObject expectedPending) throws Exception {
            synchronized (lock) {
                // The receipt is validated again while the lock is held, against the snapshot that
                // was actually sent.
                validateReceipt(receipt, petId, expectedPending);
                JSONObject state = state(); JSONObject pending = state.getJSONObject("pending");
                if (!expectedPending.getString("request_id").equals(pending.getString("request_id"))) {
                    throw new IOException("pending_receipt_stale");
                }
                long accepted = receipt.getLong("resource_revision");
                long currentRevision = state.getLong("accepted_revision");
                // Equal revisions with different hashes throw; the check is skipped while the
                // accepted revision is still the initial -1.
                if (accepted == currentRevision && currentRevision >= 0
                        && !receipt.getString("resource_hash")
                        .equals(state.optString("accepted_hash"))) {
                    throw new IOException("same_resource_revision_hash_conflict");
                }
                // The accepted fields only move forward. An older receipt leaves them alone, but
                // the pending snapshot is still cleared below.
                if (accepted >= currentRevision) {
                    state.put("accepted_revision", accepted)
                            .put("accepted_hash", receipt.getString("resource_hash"))
                            .put("accepted_fingerprint", expectedPending.getString("fingerprint"));
                    if (expectedPending.has("private_cover_state")
                            && expectedPending.getJSONObject("private_cover_state").optBoolean("known")) {
                        state.put("accepted_private_cover", expectedPending.getJSONObject("private_cover_state"));
                    }
                }
                // A dirty snapshot becomes the new pending, based on the accepted revision. With
                // accepted 4 and receipt 5, dirty becomes pending with expected_version 5, so its
                // own receipt must carry 6.
                state.remove("pending"); JSONObject dirty = state.optJSONObject("dirty");
                if (dirty != null) {
                    dirty.put("expected_version", state.getLong("accepted_revision"))
                            .put("state", "queued");
                    state.put("pending", dirty); state.remove("dirty");
                }
                save(state);
            }
        }

        /**
         * Marks the current pending as in flight; the request id must still match.
         */
        public void markInFlight(String requestId) throws Exception {
            synchronized (lock) { JSONObject state = state(); JSONObject pending = state.getJSONObject("pending");
                if (!requestId.equals(pending.getString("request_id"))) {
                    throw new IOException("pending_request_changed");
                }
                pending.put("delivery_state", "in_flight");
                save(state);
            }
        }
        public void checkRemote(JSONObject metadata) throws Exception {
            synchronized (lock) { validateMetadata(metadata, petId, false);
                JSONObject state = state();
                // Same-revision check used by reconcileSingle before merging: equal revisions must
                // have equal hashes.
                if (metadata.getLong("resource_revision") == state.getLong("accepted_revision")
                        && !metadata.getString("resource_hash").equals(state.optString("accepted_hash"))) {
                    throw new IOException("same_resource_revision_hash_conflict");
                }
            }
        }
        public JSONObject privateMerge(File incoming, File local) throws Exception {
            synchronized (lock) {
            // Returns null when neither package has private semantics, and the caller then writes
            // no semantics file.
            if (!hasPrivateSemantics(incoming) && !hasPrivateSemantics(local)) return null;
            JSONObject authority = AccountResourceOriginals.validatedManifest(local, petId);
            JSONArray entities = authority.getJSONArray("entities");
            JSONArray incomingEntities = AccountResourceOriginals.validatedManifest(incoming, petId)
                    .getJSONArray("entities");
            // Incoming entities missing from the local authority manifest are added as copies, so
            // the merge can validate ids from both sides. Taking acceptedCoverState below
            // re-enters the lock already held, which Java monitors allow.
            for (int i = 0; i < incomingEntities.length(); i++) {
                if (AccountResourceOriginals.find(entities, incomingEntities.getJSONObject(i)
                        .getString("entity_id")) == null) {
                    entities.put(new JSONObject(incomingEntities.getJSONObject(i).toString()));
                }
            }
            return PrivateAssetSemantics.merge(projectedPrivateSemantics(local, petId),
                    projectedPrivateSemantics(incoming, petId),
                    acceptedCoverState(), authority);
            }
        }

        public JSONObject state() throws Exception {
            File current = new File(directory, "state.json");
            File previous = new File(directory, "state.json.previous");
            // state.json missing while state.json.previous exists means atomicWrite stopped after
            // moving the old file aside, so the previous copy is restored first.
            if (!current.exists() && previous.isFile() && !previous.renameTo(current)) {
                throw new IOException("resource_journal_recovery_failed");
            }
            // A new journal starts at accepted_revision -1 with an empty fingerprint and hash.
            JSONObject state = current.isFile() ? new JSONObject(new String(
                    readBytes(current), StandardCharsets.UTF_8)) : new JSONObject()
                    .put("schema_version", 1).put("owner", owner).put("pet_id", petId)
                    .put("base_url", base).put("accepted_revision", -1)
                    .put("accepted_fingerprint", "").put("accepted_hash", "");
            // A journal whose schema, owner, pet or base differs from this Store throws rather
            // than being used.
            if (state.getInt("schema_version") != 1 || !owner.equals(state.getString("owner"))
                    || !petId.equals(state.getString("pet_id"))
                    || !base.equals(state.getString("base_url"))) {
                throw new IOException("resource_journal_scope_conflict");
            }
            return state;
        }

        private JSONObject snapshot(File root, long baseRevision) throws Exception {
            String fingerprint = AccountResourceClient.fingerprint(root);
            String requestId = AssetIds.newRequestId("BACKUP");
            File archive = new File(directory, requestId + ".ami");
            createArchive(root, archive);
            // The fingerprint is taken again after archiving; any change means the package was
            // edited while the archive was being built.
            if (!fingerprint.equals(AccountResourceClient.fingerprint(root))) {
                throw new IOException("resource_changed_during_snapshot");
            }
            JSONObject privateSemantics = frozenPrivateSemantics(archive, petId);
            // The snapshot's state is "unbased" when no revision had been accepted (base -1), else
            // "queued". Its cover state comes from the archived semantics, or from empty semantics
            // when there are none.
            return new JSONObject()
                    .put("request_id", requestId)
                    .put("expected_version", baseRevision)
                    .put("archive", archive.getName())
                    .put("resource_hash", sha256(archive))
                    .put("fingerprint", fingerprint)
                    .put("state", baseRevision < 0 ? "unbased" : "queued")
                    .put("delivery_state", "never_sent")
                    .put("originals_schema_version", 1)
                    .put("private_semantics", privateSemantics != null)
                    .put("private_cover_state", PrivateAssetSemantics.coverState(privateSemantics == null
                            ? PrivateAssetSemantics.empty(petId) : privateSemantics));
        }

        private String stageSourceRevision(File localPackage) throws Exception {
            return stageSourceRevision(localPackage, new TransportAdapter(3));
        }
        /**
         * Combines the metadata hashes with a tree hash of the semantics directory, or "ABSENT".
         * The checkpoint runs between the two reads, as awaitSourceRevision describes. The
         * canonical form makes equal inputs give equal strings.
         */
        private String stageSourceRevision(File localPackage, Checked checkpoint)
                throws Exception {
            JSONObject value = new JSONObject().put("metadata", stageMetadataRevision(localPackage));
            File semantics = AccountResourceOriginals.safe(
                    localPackage, "resource_originals/semantics");
            checkpoint.run();
            value.put("resource_originals/semantics", semantics.exists()
                    ? AccountResourceCommitJournal.treeHash(semantics) : "ABSENT");
            return canonical(value);
        }
        /**
         * Records the type, size and modification time of the semantics directory and of each
         * entry below it. A directory that does not exist gives a single "ABSENT" entry.
         */
        public static Map<File, String> semanticWitness(File root) throws Exception {
            LinkedHashMap<File, String> values = new LinkedHashMap<>();
            collectSemanticWitness(AccountResourceOriginals.safe(
                    root, "resource_originals/semantics"), values, 0); return values;
        }

        private static void collectSemanticWitness(
                File node, Map<File, String> witness, int depth) throws Exception {
            // Walks at most four levels below the semantics directory and records fewer than 8192
            // entries; anything larger throws.
            if (depth > 4 || witness.size() >= 8192) {
                throw new IOException("resource_semantics_witness_oversized");
            }
            witness.put(node, witnessValue(node));
            if (node.isDirectory()) {
                File[] children = node.listFiles();
                if (children == null) throw new IOException("resource_semantics_unreadable");
                for (File child : children) {
                    collectSemanticWitness(child, witness, depth + 1);
                }
            }
        }

        /**
         * Only the recorded entries are compared, so a file added later shows up only through its
         * parent directory's recorded size or time.
         */
        public static boolean witnessCurrent(Map<File, String> values) throws Exception {
            for (Map.Entry<File, String> item : values.entrySet()) {
                if (!item.getValue().equals(witnessValue(item.getKey()))) return false;
            }
            return true;
        }

        /**
         * Symlinks throw. A file of 120 bytes yields "F:120:" followed by its modification time; a
         * directory yields the same with "D:".
         */
        private static String witnessValue(File file) throws Exception {
            if (!file.getAbsoluteFile().equals(file.getCanonicalFile())) {
                throw new IOException("resource_semantics_symlink_rejected");
            }
            return file.exists() ? (file.isDirectory() ? "D:" : "F:") + file.length() + ":"
                    + file.lastModified() : "ABSENT";
        }

        /**
         * Hashes six metadata files, each of which may be at most MAX_BYTES/128 (4,194,304 bytes);
         * an absent file is recorded as "ABSENT".
         */
        private String stageMetadataRevision(File localPackage) throws Exception {
            JSONObject value = new JSONObject();
            for (String path : new String[]{"pet.json", "co_create_manifest.json",
                    "resource_originals/manifest.json",
                    "private_asset_semantics.json", "resource_originals/account_scope.json",
                    "app_idle_metadata.json"}) {
                File file = AccountResourceOriginals.safe(localPackage, path);
                if (file.isFile() && file.length() > MAX_BYTES / 128) {
                    throw new IOException("resource_metadata_oversized");
                }
                value.put(path, file.isFile() ? sha256(file) : "ABSENT");
            }      return canonical(value);
        }
        public void save(JSONObject state) throws IOException {
            // Written through atomicWrite, so the previous state stays as state.json.previous for
            // state() to recover.
            AccountResourceClient.atomicWrite(new File(directory, "state.json"), state.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes the bytes to .tmp and syncs them, reads them back and compares, then swaps the files.
     * The old file is renamed to .previous and the temporary file renamed into place; if that last
     * rename fails, the old file is moved back. A successful write leaves the prior version in
     * .previous.
     */
    public static void atomicWrite(File file, byte[] bytes) throws IOException {
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(bytes); out.getFD().sync();
        }
        if (!Arrays.equals(bytes, readBytes(temporary))) {
            throw new IOException("resource_journal_verification_failed");
        }
        File previous = new File(file.getParentFile(), file.getName() + ".previous");
        // A .previous file with no current file means an earlier write was interrupted; the write
        // refuses until state() has restored it.
        if (!file.exists() && previous.exists()) {
            throw new IOException("resource_journal_requires_recovery");
        }
        if (previous.exists() && !previous.delete()) {
            throw new IOException("resource_previous_journal_retained");
        }
        boolean hadFile = file.exists();
        if (hadFile && !file.renameTo(previous)) {
            throw new IOException("resource_journal_retention_failed");
        }
        if (!temporary.renameTo(file)) {
            if (hadFile && !previous.renameTo(file)) {
                throw new IOException("resource_commit_failed_previous_retained");
            }
            throw new IOException("resource_journal_commit_failed");
        }
    }

    public static void validateMetadata(
            JSONObject data, String expectedPetId, boolean allowEmpty) throws Exception {
        // The data must name the expected pet, use resource_cas_schema_version 1 and have
        // content_authority "server".
        if (!validPet(expectedPetId).equals(data.optString("pet_id"))
                || data.optInt("resource_cas_schema_version") != 1
                || !"server".equals(data.optString("content_authority"))) {
            throw new IOException("resource_authority_or_identity_invalid");
        }
        long revision = data.getLong("resource_revision");
        // Negative revisions always fail, and 0 passes only when allowEmpty is set. An empty
        // revision must have an empty hash and no package_url; any other revision needs a
        // 64-character lowercase hex hash.
        if (revision < 0 || !allowEmpty && revision == 0) {
            throw new IOException("invalid_resource_revision");
        }
        String hash = data.getString("resource_hash");
        if (revision == 0) {
            if (!hash.isEmpty() || !data.optString("package_url", "").isEmpty()) {
                throw new IOException("invalid_empty_resource");
            }
        } else if (!hash.matches("[a-f0-9]{64}")) {
            throw new IOException("invalid_resource_hash");
        }
    }

    public static Request uploadRequest(
            String baseUrl, String sessionToken, String bmobSessionToken, String bmobPetId,
            JSONObject pending, File archive) throws Exception {
        // A multipart form holding the archive as part "package" plus expected_version, request_id
        // and resource_hash from the pending snapshot, sent with PUT.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("package", "pet.ami",
                        RequestBody.create(MediaType.parse("application/octet-stream"), archive))
                .addFormDataPart("expected_version", String.valueOf(pending.getLong("expected_version")))
                .addFormDataPart("request_id", pending.getString("request_id"))
                .addFormDataPart("resource_hash", pending.getString("resource_hash"))
                .build();
        return authenticated(baseUrl,
                "/v1/account/pets/" + validPet(bmobPetId) + "/resources",
                sessionToken, bmobSessionToken)
                .put(body).build();
    }

    public static void validateReceipt(
            JSONObject receipt, String expectedPetId, JSONObject pending) throws Exception {
        validateMetadata(receipt, expectedPetId, false);
        // The receipt must echo the request id and hash, and its revision must be exactly
        // expected_version + 1: a snapshot based on 4 must come back as 5.
        if (!pending.getString("request_id").equals(receipt.optString("request_id"))
                || !pending.getString("resource_hash").equals(receipt.getString("resource_hash"))
                || receipt.getLong("resource_revision") != pending.getLong("expected_version") + 1) {
            throw new IOException("resource_receipt_mismatch");
        }
    }

    private static void download(
            JSONObject metadata, String baseUrl,
            PetRecord account, File target,
            AccountReadyResources.Scope scope) throws Exception {
        UserSessionManager authority = UserSessionManager.getInstance();
        // The session is checked before the request is built, after it is built, and again for
        // each chunk read below.
        if (!authority.matchesSession(account)) throw new IOException("resource_account_changed");
        HttpUrl urlValue = downloadUrl(baseUrl, metadata);
        // Only the validated path and query are reused, joined to baseUrl. downloadUrl guarantees
        // a version parameter, so the encoded query is never null here.
        Request request = authenticated(baseUrl,
                urlValue.encodedPath() + "?" + urlValue.encodedQuery(),
                account.appSessionToken, scope.bmobToken())
                .header("X-AMI-USER-ID", account.name)
                .get().build();
        if (!authority.matchesSession(account)) throw new IOException("resource_account_changed");
        // Redirects are never followed for package downloads.
        OkHttpClient noFollow = HTTP.newBuilder().followRedirects(false)
                .followSslRedirects(false).build();
        try (Response response = noFollow.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new ApiFailure(response.code(), "resource_download_failed");
            }
            try (InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long total = 0; int read;
                // Each chunk rechecks the scope and session and stops once more than 512 MiB has
                // arrived.
                while ((read = in.read(buffer)) != -1) {
                    scope.check();
                    if (!authority.matchesSession(account)) throw new IOException("resource_download_cancelled");
                    total += read;
                    if (total > MAX_BYTES) throw new IOException("resource_download_cancelled");
                    out.write(buffer, 0, read);
                }
            }
        }
        // The saved file must hash to resource_hash, or the download throws.
        if (!metadata.getString("resource_hash").equals(sha256(target))) {
            throw new IOException("resource_download_hash_mismatch");
        }
    }

    public static HttpUrl downloadUrl(String baseUrl, JSONObject metadata) throws Exception {
        HttpUrl base = HttpUrl.get(baseUrl);
        // package_url may be relative and is resolved against the base. The result must keep the
        // base's scheme, host and port, carry no user info, have the exact package path for this
        // pet, and hold exactly one version parameter equal to the revision. A path ending
        // "?version=7" with revision 7 passes; adding "&version=8" fails.
        HttpUrl target = base.resolve(metadata.getString("package_url"));
        String expectedPath = "/v1/account/pets/"
                + validPet(metadata.getString("pet_id")) + "/resources/package";
        if (target == null || !target.scheme().equals(base.scheme())
                || !target.host().equals(base.host()) || target.port() != base.port()
                || !target.username().isEmpty() || !target.password().isEmpty()
                || !expectedPath.equals(target.encodedPath())
                || target.queryParameterValues("version").size() != 1
                || !String.valueOf(metadata.getLong("resource_revision"))
                .equals(target.queryParameter("version"))) {
            throw new IOException("unsafe_resource_download_url");
        }
        return target;
    }

    private static Request.Builder authenticated(
            String baseUrl, String path, String sessionToken, String bmobSessionToken)
            throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(baseUrl.replaceAll("/+$", "") + path)
                .header("Cache-Control", "no-cache");
        // The app session token is sent when present; the fallback token is used only when it is
        // null or empty, and having neither throws resource_auth_unavailable.
        if (sessionToken != null && !sessionToken.isEmpty()) {
            builder.header("X-AMI-APP-SESSION-TOKEN", sessionToken);
            return builder;
        }
        if (bmobSessionToken == null || bmobSessionToken.isEmpty()) {
            throw new IOException("resource_auth_unavailable");
        }
        return builder.header("X-AMI-BMOB-SESSION-TOKEN",
                bmobSessionToken);
    }

    public static JSONObject read(Request request) throws Exception {
        try (Response response = HTTP.newCall(request).execute()) {
            JSONObject body = new JSONObject(response.body() == null ? "{}" : response.body().string());
            // Same status rule as uploadSingle: a 2xx body's code wins. Only status 200 returns
            // the "data" object, and a missing "data" throws.
            int status = response.isSuccessful() ? body.optInt("code", response.code()) : response.code();
            if (status != 200) {
                throw new ApiFailure(status, body.optString("message", "resource_read_failed"));
            }
            return body.getJSONObject("data");
        }
    }

    private static byte[] readBytes(File file) throws IOException {
        // The 8 MiB limit (8,388,608 bytes) is checked against the file length and again while
        // reading, in case the file grows meanwhile.
        if (file.length() > 8388608L) {
            throw new IOException("resource_json_too_large");
        }
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192]; int read;
            while ((read = in.read(chunk)) != -1) {
                if (out.size() + read > 8388608) {
                    throw new IOException("resource_json_too_large");
                }
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static void deleteTemporary(File file) throws IOException {
        // Deletes depth-first so directories are empty when removed. A directory that cannot be
        // listed is skipped and then fails its own delete, which throws.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTemporary(child);
                }
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("resource_temporary_cleanup_failed");
        }
    }

    private static void collect(
            File root, File node, String relative,
            SortedMap<String, ResourceEntry> files) throws Exception {
        if (!node.getCanonicalPath().equals(node.getAbsolutePath())) {
            throw new IOException("resource_symlink_rejected");
        }
        if (node.isDirectory()) {
            if (relative.isEmpty() || relative.equals("actions")
                    || relative.startsWith("actions/") || relative.equals("assets")
                    || relative.startsWith("assets/") || relative.equals("expressions")
                    || relative.startsWith("expressions/") || relative.equals("images")
                    || relative.startsWith("images/")) {
                File[] children = node.listFiles();
                if (children == null) throw new IOException("resource_scan_incomplete");
                for (File child : children) {
                    collect(root, child, relative.isEmpty() ? child.getName()
                            : relative + "/" + child.getName(), files);
                }
            }
            return;
        }
        if (!resource(relative) || relative.contains("playback") || relative.contains("private")
                || relative.contains("draft")) return;
        if (node.length() > MAX_BYTES) throw new IOException("resource_too_large");
        byte[] transportBytes = null;
        if (relative.equals("co_create_manifest.json")) {
            JSONObject co = new JSONObject(new String(
                    readBytes(node), StandardCharsets.UTF_8));
            JSONObject transport = new JSONObject();
            for (String field : new String[]{
                    "schema_version", "pet_id", "package_id", "entity_ids",
                    "default_asset_id", "assets", "actions", "image_assets"
            }) {
                if (co.has(field)) transport.put(field, co.get(field));
            }
            transportBytes = canonical(transport).getBytes(StandardCharsets.UTF_8);
        }
        files.put(relative, new ResourceEntry(node, transportBytes));
    }

    /**
     * Archive paths allowed in an authority index: three fixed JSON files, anything under
     * resource_originals, actions, assets, expressions or images, and preview or illustration
     * png/webp images at the top level in any case.
     */
    private static boolean resource(String path) {
        return path.equals("pet.json") || path.equals("co_create_manifest.json")
                || path.equals("resource_assets_manifest.json")
                || path.startsWith("resource_originals/")
                || path.startsWith("actions/") || path.startsWith("assets/")
                || path.startsWith("expressions/") || path.startsWith("images/")
                || path.matches("(?i)(preview|illustration)\\.(png|webp)");
    }

    /**
     * Produces JSON with sorted keys and no whitespace, recursively, so equal content gives equal
     * strings: {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}. Values of any other type
     * throw.
     */
    public static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add); Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) {
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(key)).append(':')
                        .append(canonical(object.get(key)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) out.append(',');
                out.append(canonical(array.get(index)));
            }
            return out.append(']').toString();
        }
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Number) return JSONObject.numberToString((Number) value);
        if (value instanceof Boolean) return value.toString();
        throw new IOException("unsupported_canonical_json_value");
    }

    private static File unpack(File archive, File folder) throws Exception {
        // The target folder must not exist yet; mkdirs returns false for an existing folder, which
        // throws.
        if (!folder.mkdirs()) throw new IOException("resource_extract_failed");
        long total = 0; int count = 0;
        HashSet<String> seen = new HashSet<>();
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // At most 100,000 entries. Names with backslashes, colons or a leading slash
                // throw, and so do names that repeat another ignoring case.
                if (++count > 100000 || name.contains("\\") || name.contains(":")
                        || name.startsWith("/") || !seen.add(name.toLowerCase(Locale.US))) {
                    throw new IOException("unsafe_resource_archive");
                }
                File output = new File(folder, name);
                // The resolved path must lie inside the folder, so an entry such as "../x" throws
                // before anything is written.
                if (!output.getCanonicalPath().startsWith(
                        folder.getCanonicalPath() + File.separator)) {
                    throw new IOException("unsafe_resource_archive");
                }
                if (entry.isDirectory()) {
                    if (!output.isDirectory() && !output.mkdirs()) throw new IOException("resource_extract_failed");
                } else {
                    if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) {
                        throw new IOException("resource_extract_failed");
                    }
                    try (InputStream in = zip.getInputStream(entry);
                         FileOutputStream out = new FileOutputStream(output)) {
                        byte[] buffer = new byte[8192]; int read;
                        while ((read = in.read(buffer)) != -1) {
                            // Bytes are counted across all entries, so the whole extraction stops
                            // once it passes 512 MiB.
                            total += read;
                            if (total > MAX_BYTES) throw new IOException("resource_archive_too_large");
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
        }
        return folder;
    }

    /**
     * Returns lowercase hex; any failure, including a missing file, is wrapped as
     * resource_hash_failed.
     */
    public static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            return hex(digest.digest());
        } catch (Exception error) {
            throw new IOException("resource_hash_failed", error);
        }
    }

    private static String digest(byte[] data) throws IOException {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (Exception error) { throw new IOException(error); }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff turns the byte into an int from 0 to 255, so -1 prints as "ff" rather
        // than "ffffffff".
        for (byte value : bytes) out.append(String.format(Locale.US, "%02x", value & 0xff));
        return out.toString();
    }

    public interface Checked {
        void run() throws Exception;
    }

    /**
     * validate is called on the extracted remote package before anything local changes; merge then
     * rewrites the local package from the remote one while the journal lock is held.
     */
    public interface Reconciler {
        void validate(File extracted, String petId) throws Exception;
        void merge(File remote, File local, String petId) throws Exception;
    }

    /**
     * An entry is either a file streamed from disk or projected bytes; projected bytes win when
     * present. length() always matches what open() yields, which the fingerprint's size framing
     * relies on.
     */
    public static final class ResourceEntry {
        final File file; final byte[] projected;
        public ResourceEntry(File file, byte[] projected) {
            this.file = file; this.projected = projected;
        }
        public long length() { return projected == null ? file.length()
                : projected.length; }
        public InputStream open() throws IOException {
            return projected == null ? new FileInputStream(file)
                    : new ByteArrayInputStream(projected);
        }
    }
}
