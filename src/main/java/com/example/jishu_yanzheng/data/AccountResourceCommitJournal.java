/*
 * Carries out a crash-recoverable replacement of a pet package directory, or of its
 * resource_originals subdirectory, by a staged sibling directory, journalled as JSON records in a
 * ledger directory. commit validates the paths and both trees, writes a PREPARED record holding
 * the old and new tree hashes, and then calls finish. finish renames target to retained and stage
 * to target, writes phase markers, and finally deletes the record and its markers. recoverTarget
 * and recoverAll rerun finish on leftover records, and finish compares on-disk hashes to decide
 * whether to roll forward or back. Every path goes through Scope.normalize, work is serialized on
 * the scope's account lock and then a per-ledger lock, and the Guard is checked before each write,
 * rename and sync.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountResourceCommitJournal {
    /**
     * Upper size limit for any JSON file read here: 4 * 1024 * 1024 = 4194304 bytes. read rejects
     * larger files before loading them.
     */
    private static final long MAX_RECORD_BYTES = 4L * 1024L * 1024L;
    /**
     * Keyed by the canonical ledger path, so every journal instance on the same ledger shares one
     * monitor, however its path was spelled. Entries are not removed here.
     */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    /**
     * Called with fixed point names such as BEFORE_PREPARED or AFTER_OLD_RENAME between steps. An
     * exception thrown here aborts the commit at that exact point, leaving the ledger for recovery
     * to settle.
     */
    public interface Injection {
        void at(String point) throws Exception;
    }

    /**
     * Checked before each ledger write, rename, delete and sync. Throwing stops the step before it
     * touches the disk.
     */
    public interface Guard {
        void check() throws Exception;
    }

    /**
     * Makes directory entries durable after a file is created, renamed or deleted inside the
     * directory.
     */
    public interface DirectorySync {
        void sync(File directory) throws Exception;
    }

    public static final class Scope {
        /**
         * aliases and roots are parallel lists: index i holds the absolute and the canonical form
         * of the same root, so a path under either spelling maps to the same canonical root.
         */
        final List<File> aliases = new ArrayList<>();
        final List<File> roots = new ArrayList<>();
        final File ledger;
        final String base;
        final String owner;
        final Object accountLock;
        final Guard guard;
        final DirectorySync sync;

        public Scope(File ledger, List<File> roots, String base, String owner,
              Object accountLock, Guard guard, DirectorySync sync) throws Exception {
            // Roots must be filled before the ledger is normalized, because normalize reads them.
            // The ledger therefore has to lie under one of the roots.
            for (File root : roots) {
                this.aliases.add(root.getAbsoluteFile());
                this.roots.add(root.getCanonicalFile());
            }
            this.ledger = normalize(ledger);
            this.base = base;
            this.owner = owner;
            this.accountLock = accountLock;
            this.guard = guard;
            this.sync = sync;
            // Runs after the fields are set, so an empty base or owner still fails construction.
            // For example, accountScope passes an empty owner when pet is null, and that scope is
            // rejected here.
            if (base.isEmpty() || owner.isEmpty()) throw new IOException("commit_scope_missing");
        }

        /**
         * Rebuilds a path under the canonical root one segment at a time and checks each prefix is
         * canonical, so any symlink along the way throws. Example: alias /a/files with canonical
         * root /b/files, and request /a/files/p/x. The relative part is "p/x", giving /b/files/p
         * and then /b/files/p/x. A root path itself has no trailing separator, so it never matches
         * and is reported as outside scope.
         */
        public File normalize(File file) throws IOException {
            String requested = file.getAbsolutePath();
            for (int index = 0; index < roots.size(); index++) {
                // The absolute alias is tried before the canonical root for each index. The first
                // root whose prefix matches decides the result.
                for (File alias : Arrays.asList(aliases.get(index), roots.get(index))) {
                    String aliasPath = alias.getPath();
                    String prefix = aliasPath + File.separator;
                    if (!requested.startsWith(prefix)) continue;
                    String relative = requested.substring(prefix.length());
                    File current = roots.get(index);
                    // The -1 limit keeps trailing empty segments, so "p//x" or a trailing
                    // separator yields an empty part and is rejected, like "." and "..".
                    for (String part : relative.split(java.util.regex.Pattern.quote(File.separator), -1)) {
                        if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("commit_relative_path_invalid");
                        current = new File(current, part);
                        requireCanonical(current);
                    }
                    return current;
                }
            }
            throw new IOException("commit_path_outside_scope");
        }
    }

    private final Scope scope;
    private final Injection injection;
    private final Object lock;

    public AccountResourceCommitJournal(Scope scope) throws Exception {
        this(scope, new TransportAdapter(0));
    }

    /** The default injection: no fault is injected at any point. */
    public static void checkpoint(String point) {
    }

    public AccountResourceCommitJournal(Scope scope, Injection injection) throws Exception {
        this.scope = scope;
        this.injection = injection;
        // Two journals whose ledgers resolve to the same canonical path receive the same lock
        // object from LOCKS.
        this.lock = LOCKS.computeIfAbsent(scope.ledger.getCanonicalPath(), new ValueMapper(3));
    }

    public static Object createLock(String ledger) {
        return new Object();
    }

    /**
     * Builds a scope whose ledger lives in the app files directory and whose roots are the files
     * and cache directories. The session object serves as the account lock, so all scopes for the
     * session serialize on it.
     */
    public static Scope accountScope(Context context, PetRecord pet) throws Exception {
        UserSessionManager session = UserSessionManager.getInstance();
        return new Scope(new File(context.getFilesDir(), "account_resource_commits_v1"),
            Arrays.asList(context.getFilesDir(), context.getCacheDir()),
            "https://service.example", pet == null ? "" : pet.name, session,
            new MultiJob(session, 0, pet), new TransportAdapter(4));
    }

    public static void requireAccountUnchanged(UserSessionManager session, PetRecord pet) {
        if (!session.isCurrentAccount(pet)) {
            // sneaky rethrows the checked IOException without a throws clause, so this method fits
            // the no-argument, no-checked-exception shape used for checkpoint hooks.
            throw AccountResourceCommitJournal.<RuntimeException>sneaky(new IOException("commit_account_changed"));
        }
    }

    public static void fsyncDirectory(File directory) {
        try {
            // Checked failures are rethrown unchanged through sneaky, so callers still see the
            // original IOException type.
            fsyncDirectoryChecked(directory);
        } catch (Exception error) {
            throw AccountResourceCommitJournal.<RuntimeException>sneaky(error);
        }
    }

    /** The fixture guard: a fixture scope never changes account. */
    public static void fixtureCheckpoint() {
    }

    /** The fixture directory sync: fixtures are not synced. */
    public static void fixtureFileCheckpoint(File directory) {
    }

    public static boolean isRecordFile(File file) {
        // Phase markers end in ".state_<phase>" and temp files in ".tmp", so only prepared records
        // pass this test.
        return file.getName().endsWith(".json");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable error) throws T {
        throw (T) error;
    }

    public static Scope fixtureScope(File cacheRoot, String base, String owner) throws Exception {
        return fixtureScope(cacheRoot, base, owner, new TransportAdapter(0));
    }

    public static Scope fixtureScope(File cacheRoot, String base, String owner, Guard guard) throws Exception {
        // strict requires cacheRoot to be canonical already. Each call creates a fresh account
        // lock object, so only the per-ledger lock serializes fixture journals.
        return new Scope(new File(cacheRoot, ".fixture-commit-journal"), Collections.singletonList(strict(cacheRoot)),
            base, owner, new Object(), guard, new TransportAdapter(0));
    }

    public void commit(String operation, String petId, File package0, File target0, File stage0,
                File retained0, String oldHash) throws Exception {
        // Locks are always taken account first, then ledger, as in recoverTarget and recoverAll.
        // Preconditions: stage is an existing directory, retained does not exist, and the target's
        // tree hash equals oldHash, which is "ABSENT" when there is no target.
        synchronized (scope.accountLock) {
            synchronized (lock) {
                File packageDir = allowed(package0);
                File target = allowed(target0);
                File stage = allowed(stage0);
                File retained = allowed(retained0);
                scope.guard.check();
                AssetIds.requireServerId(petId);
                // The request id is fresh for each commit. It becomes the record file name, and
                // record() later requires the name to match it.
                JSONObject payload = new JSONObject().put("schema_version", 1)
                    .put("request_id", AssetIds.newRequestId("COMMIT")).put("operation", operation)
                    .put("pet_id", petId).put("base", scope.base).put("owner", scope.owner)
                    .put("package", allowed(packageDir).getPath()).put("target", allowed(target).getPath())
                    .put("stage", allowed(stage).getPath()).put("retained", allowed(retained).getPath())
                    .put("state", "PREPARED");
                // Validates that target, stage, retained and package are bound together correctly
                // before anything on disk changes.
                paths(payload);
                boolean originals = operation.equals("ORIGINALS");
                if (!originals && !operation.equals("PACKAGE") && !operation.equals("LEGACY_PACKAGE")) {
                    throw new IOException("commit_operation_invalid");
                }
                // Settles any leftover record for the same target first, so the old-hash
                // comparison below sees a tree that is no longer mid-swap.
                recoverTargetLocked(target);
                if (retained.exists() || !stage.isDirectory()) throw new IOException("commit_paths_occupied");
                String currentOld = target.exists() ? treeHash(target) : "ABSENT";
                if (!currentOld.equals(oldHash)) throw new IOException("commit_old_target_changed");
                validateTree(stage, petId, originals);
                if (target.exists()) {
                    validateTree(target, petId, originals);
                    // The staged tree must keep every file and entry of the current target, and
                    // may only add to it.
                    preserved(target, stage);
                }
                if (originals && !petId.equals(PetIdentity.of(packageDir))) {
                    throw new IOException("commit_package_identity_conflict");
                }
                // The recorded hashes let finish tell, after a crash, which side of each rename
                // the disk is on.
                payload.put("old_hash", currentOld).put("new_hash", treeHash(stage))
                    .put("old_originals_hash", target.exists() ? originalsHash(target, originals) : "ABSENT")
                    .put("new_originals_hash", originalsHash(stage, originals));
                // For ORIGINALS, this snapshots the rest of the package, which excludes the three
                // commit paths, so finish can detect changes made to the package outside this
                // commit.
                if (originals) payload.put("guard_hash", guardHash(payload));
                File record = new File(scope.ledger, payload.getString("request_id") + ".json");
                // Stage contents are fsynced before the record is saved, so a durable record never
                // points at stage data that is not yet on disk.
                syncTree(stage);
                injection.at("BEFORE_PREPARED");
                save(record, payload);
                injection.at("AFTER_PREPARED");
                // The renames happen in the same locked call. A failure leaves the record for
                // recoverTarget or recoverAll.
                finish(record, payload);
            }
        }
    }

    public void recoverTarget(File target0) throws Exception {
        synchronized (scope.accountLock) {
            synchronized (lock) {
                scope.guard.check();
                recoverTargetLocked(target0);
            }
        }
    }

    /**
     * Only records whose target matches are touched. A match that belongs to another base or owner
     * aborts instead of being finished.
     */
    private void recoverTargetLocked(File target0) throws Exception {
        for (File record : records()) {
            JSONObject payload = record(record);
            if (allowed(target0).getPath().equals(payload.getString("target"))) {
                if (!sameScope(payload)) throw new IOException("commit_path_owned_by_other_scope");
                finish(record, payload);
            }
        }
    }

    /**
     * Returns true while any record names this stage, so cleanup code must leave the stage alone.
     * It takes only the ledger lock and skips the guard. Any invalid record in the ledger makes
     * the call throw.
     */
    public boolean protectsStage(File stage0) throws Exception {
        synchronized (lock) {
            for (File record : records()) {
                if (allowed(stage0).getPath().equals(record(record).getString("stage"))) return true;
            }
            return false;
        }
    }

    /**
     * Finishes every record stamped with this scope's base and owner, and silently skips the
     * others. It returns the package directory of each finished record, one per record, so
     * duplicates are possible.
     */
    public List<File> recoverAll() throws Exception {
        synchronized (scope.accountLock) {
            synchronized (lock) {
                scope.guard.check();
                List<File> protectedPackages = new ArrayList<>();
                for (File record : records()) {
                    JSONObject payload = record(record);
                    if (sameScope(payload)) {
                        finish(record, payload);
                        protectedPackages.add(new File(payload.getString("package")));
                    }
                }
                return protectedPackages;
            }
        }
    }

    private boolean sameScope(JSONObject payload) throws Exception {
        return scope.base.equals(payload.getString("base")) && scope.owner.equals(payload.getString("owner"));
    }

    private File[] records() throws Exception {
        // A missing ledger means nothing is pending. An existing ledger must be canonical before
        // it is listed.
        if (!scope.ledger.exists()) return new File[0];
        strict(scope.ledger);
        File[] records = scope.ledger.listFiles(new FileSelector(0));
        if (records == null) throw new IOException("commit_ledger_unreadable");
        return records;
    }

    /**
     * An envelope is {"payload", "sha256"}, where the checksum covers the canonical payload. The
     * state is then raised to the last phase marker present, in the order OLD_RETAINED, COMMITTED,
     * ROLLED_BACK. Example: when OLD_RETAINED and COMMITTED both exist, the returned state is
     * COMMITTED.
     */
    private JSONObject record(File record) throws Exception {
        strict(record);
        JSONObject envelope = read(record);
        JSONObject payload = envelope.getJSONObject("payload");
        if (!digest(AccountResourceClient.canonical(payload).getBytes(StandardCharsets.UTF_8))
            .equals(envelope.getString("sha256")) || payload.getInt("schema_version") != 1
            || !record.getName().equals(payload.getString("request_id") + ".json")
            || !payload.getString("request_id").startsWith("REQ_COMMIT_")) {
            throw new IOException("commit_record_invalid");
        }
        AssetIds.requireServerId(payload.getString("pet_id"));
        if (!"PREPARED".equals(payload.getString("state"))
            || !Arrays.asList("ORIGINALS", "PACKAGE", "LEGACY_PACKAGE").contains(payload.getString("operation"))
            || !payload.getString("new_hash").matches("[a-f0-9]{64}")
            || (!payload.getString("old_hash").equals("ABSENT")
            && !payload.getString("old_hash").matches("[a-f0-9]{64}"))) {
            throw new IOException("commit_record_invalid");
        }
        // A commit ends in exactly one final phase, so finding both final markers cannot be
        // resolved.
        if (new File(scope.ledger, record.getName() + ".state_COMMITTED").exists()
            && new File(scope.ledger, record.getName() + ".state_ROLLED_BACK").exists()) {
            throw new IOException("commit_phase_ambiguous");
        }
        // Phase markers must carry the same payload as the prepared record, apart from the state.
        String committedPrepared = AccountResourceClient.canonical(new JSONObject(payload.toString())
            .put("state", "PREPARED"));
        for (String phase : new String[]{"OLD_RETAINED", "COMMITTED", "ROLLED_BACK"}) {
            File phaseFile = new File(scope.ledger, record.getName() + ".state_" + phase);
            if (!phaseFile.exists()) continue;
            strict(phaseFile);
            JSONObject phaseEnvelope = read(phaseFile);
            JSONObject phasePayload = phaseEnvelope.getJSONObject("payload");
            if (!digest(AccountResourceClient.canonical(phasePayload).getBytes(StandardCharsets.UTF_8))
                    .equals(phaseEnvelope.getString("sha256"))
                    || !phase.equals(phasePayload.getString("state"))
                    || !committedPrepared.equals(AccountResourceClient.canonical(new JSONObject(phasePayload.toString())
                    .put("state", "PREPARED")))) {
                throw new IOException("commit_phase_invalid");
            }
            // payload is updated in place, so a later phase in the loop order overrides an earlier
            // one.
            payload.put("state", phase);
        }
        // Rechecks the path binding on data read back from disk, not just on data written by
        // commit.
        paths(payload);
        return payload;
    }

    // Drives a recorded commit forward to COMMITTED or back to ROLLED_BACK from whatever state it was left in.
    private void finish(File record, JSONObject payload) throws Exception {
        scope.guard.check();
        File[] paths = paths(payload);
        File target = paths[0];
        File stage = paths[1];
        File retained = paths[2];
        boolean originals = payload.getString("operation").equals("ORIGINALS");
        String petId = payload.getString("pet_id");
        String oldHash = payload.getString("old_hash");
        String newHash = payload.getString("new_hash");
        // Recomputes the package identity and the guard hash now. Any change to the package
        // outside the three commit paths since preparation stops recovery.
        if (originals && (!petId.equals(PetIdentity.of(new File(payload.getString("package"))))
            || !payload.getString("guard_hash").equals(guardHash(payload)))) {
            throw new IOException("commit_package_guard_changed");
        }

        // A recorded rollback only needs the old tree back in place and retained gone. matches is
        // false for "ABSENT", so this only settles records that had an old tree.
        if ("ROLLED_BACK".equals(payload.getString("state"))) {
            if (!matches(target, oldHash) || retained.exists()) throw new IOException("commit_rollback_state_ambiguous");
            validateTree(target, petId, originals);
            clear(record, payload, "ROLLED_BACK");
            return;
        }

        // Publication already happened: stage must be gone, and retained must hold the old tree,
        // or be absent when there was none. Only then is COMMITTED written.
        if (target.exists() && matches(target, newHash)) {
            if (stage.exists() || (oldHash.equals("ABSENT") ? retained.exists() : !matches(retained, oldHash))) {
                throw new IOException("commit_state_ambiguous");
            }
            validateTree(target, petId, originals);
            if (!originalsHash(target, originals).equals(payload.getString("new_originals_hash"))) {
                throw new IOException("commit_originals_hash_changed");
            }
            clear(record, payload, "COMMITTED");
            return;
        }

        // Target still holds the old tree. If stage no longer matches the new hash, the commit is
        // rolled back by leaving the target as it is. Otherwise the old tree is moved aside to
        // retained and OLD_RETAINED is recorded.
        if (target.exists()) {
            if (!matches(target, oldHash) || retained.exists()) throw new IOException("commit_state_ambiguous");
            if (!matches(stage, newHash)) {
                validateTree(target, petId, originals);
                clear(record, payload, "ROLLED_BACK");
                return;
            }
            validateTree(target, petId, originals);
            validateTree(stage, petId, originals);
            preserved(target, stage);
            injection.at("BEFORE_OLD_RENAME");
            // Hashes are rechecked after the injection point and right before the rename, so
            // changes made during the earlier validation are caught.
            if (!matches(target, oldHash) || !matches(stage, newHash)) throw new IOException("commit_old_target_changed");
            move(target, retained);
            injection.at("AFTER_OLD_RENAME");
            payload.put("state", "OLD_RETAINED");
            save(record, payload);
        } else if (!oldHash.equals("ABSENT") && !matches(retained, oldHash)) {
            throw new IOException("commit_previous_missing_or_changed");
        }

        // Trace: a crash after AFTER_OLD_RENAME leaves target absent, retained old and stage new.
        // The check above passes, this check is false, and the publication below moves stage to
        // target and records COMMITTED.
        if (!matches(stage, newHash)) {
            if (oldHash.equals("ABSENT") || !matches(retained, oldHash)) {
                throw new IOException("commit_new_and_previous_invalid");
            }
            validateTree(retained, petId, originals);
            if (!matches(retained, oldHash)) throw new IOException("commit_previous_changed_before_rollback");
            // Rolling back restores the retained old tree as the target. An absent old tree cannot
            // be restored, which is why it throws above.
            move(retained, target);
            if (!matches(target, oldHash)) throw new IOException("commit_rollback_target_changed");
            clear(record, payload, "ROLLED_BACK");
            return;
        }

        validateTree(stage, petId, originals);
        if (!oldHash.equals("ABSENT")) {
            validateTree(retained, petId, originals);
            // Recheck against retained, because after the first rename it holds the old contents
            // that the new tree must preserve.
            preserved(retained, stage);
        }
        injection.at("BEFORE_NEW_RENAME");
        if (!matches(stage, newHash) || (!oldHash.equals("ABSENT") && !matches(retained, oldHash))) {
            throw new IOException("commit_tree_changed_before_publication");
        }
        move(stage, target);
        injection.at("AFTER_NEW_RENAME");
        if (!matches(target, newHash)) throw new IOException("commit_new_target_changed");
        clear(record, payload, "COMMITTED");
    }

    /**
     * The final marker is written first. The record is deleted before the markers, so a crash in
     * between leaves only markers, which records() does not list because they lack the .json
     * suffix.
     */
    private void clear(File record, JSONObject payload, String state) throws Exception {
        payload.put("state", state);
        save(record, payload);
        // The same point name fires for both COMMITTED and ROLLED_BACK.
        injection.at("AFTER_COMMITTED");
        scope.guard.check();
        if (!record.delete()) throw new IOException("commit_record_clear_failed");
        sync(scope.ledger);
        for (String phase : new String[]{"OLD_RETAINED", "COMMITTED", "ROLLED_BACK"}) {
            File marker = new File(scope.ledger, record.getName() + ".state_" + phase);
            if (marker.exists() && !marker.delete()) throw new IOException("commit_phase_clear_failed");
        }
        sync(scope.ledger);
    }

    private void move(File source, File destination) throws Exception {
        scope.guard.check();
        // An existing destination is refused rather than overwritten. paths keeps all three
        // directories in one parent, so each rename stays inside one directory.
        if (destination.exists() || !source.renameTo(destination)) throw new IOException("commit_directory_rename_failed");
        // Syncing the parent makes the renamed entry durable before the next phase is recorded.
        sync(destination.getParentFile());
    }

    /**
     * Writes the envelope durably: temp file, fsync, rename, then ledger sync. The first call
     * creates the record, and later calls write markers for the current state.
     */
    private void save(File record, JSONObject payload) throws Exception {
        scope.guard.check();
        JSONObject envelope = new JSONObject().put("payload", payload).put("sha256",
            digest(AccountResourceClient.canonical(payload).getBytes(StandardCharsets.UTF_8)));
        // The ledger is created lazily on the first save, and its parent is synced so the new
        // directory survives a crash.
        if (!scope.ledger.isDirectory()) {
            if (!scope.ledger.mkdir()) throw new IOException("commit_ledger_unavailable");
            sync(scope.ledger.getParentFile());
        }
        // Once the prepared record exists, later states are written as separate phase markers.
        if (record.exists()) record = new File(scope.ledger, record.getName() + ".state_" + payload.getString("state"));
        byte[] bytes = AccountResourceClient.canonical(envelope).getBytes(StandardCharsets.UTF_8);
        // Repeating a save with identical content is a no-op, which lets recovery rerun finish.
        // Different content under the same phase is a conflict.
        if (record.exists()) {
            if (!AccountResourceClient.canonical(read(record)).equals(AccountResourceClient.canonical(envelope))) {
                throw new IOException("commit_phase_conflict");
            }
            return;
        }
        File temp = new File(scope.ledger, record.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            stream.write(bytes);
            stream.getFD().sync();
        }
        scope.guard.check();
        if (!temp.renameTo(record)) throw new IOException("commit_record_rename_failed");
        sync(scope.ledger);
    }

    private static JSONObject read(File record) throws Exception {
        // Directories, missing files and files over MAX_RECORD_BYTES are all rejected with the
        // same error.
        if (!record.isFile() || record.length() > MAX_RECORD_BYTES) throw new IOException("commit_record_missing_or_oversized");
        try (InputStream stream = new FileInputStream(record); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = stream.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns {target, stage, retained} in that order. The three must be distinct siblings, stage
     * and retained names must start with ".", and the ledger must not lie inside target or stage.
     * The target must be the package itself, or for ORIGINALS the package's resource_originals
     * directory.
     */
    private File[] paths(JSONObject payload) throws Exception {
        File target = allowed(new File(payload.getString("target")));
        File stage = allowed(new File(payload.getString("stage")));
        File retained = allowed(new File(payload.getString("retained")));
        if (!target.getParentFile().equals(stage.getParentFile())
            || !target.getParentFile().equals(retained.getParentFile())
            || target.equals(stage) || target.equals(retained) || stage.equals(retained)
            || !stage.getName().startsWith(".")
            || !retained.getName().startsWith(".")
            || scope.ledger.getPath().startsWith(target.getPath() + File.separator)
            || scope.ledger.getPath().startsWith(stage.getPath() + File.separator)) {
            throw new IOException("commit_path_binding_invalid");
        }
        File packageDir = allowed(new File(payload.getString("package")));
        boolean originals = payload.getString("operation").equals("ORIGINALS");
        if (originals ? !target.equals(new File(packageDir, "resource_originals"))
            : !target.equals(packageDir)) {
            throw new IOException("commit_package_path_binding_invalid");
        }
        return new File[]{target, stage, retained};
    }

    private boolean matches(File actual, String hash) throws Exception {
        // A plain file or a missing path never matches, and "ABSENT" never matches any directory.
        return actual.isDirectory() && !hash.equals("ABSENT") && hash.equals(treeHash(actual));
    }

    private static String originalsHash(File directory, boolean originals) throws Exception {
        // For ORIGINALS the tree root is resource_originals itself, so its manifest is at the top.
        // For package operations it sits under resource_originals/.
        File manifest = new File(directory, originals ? "manifest.json" : "resource_originals/manifest.json");
        return manifest.isFile() ? AccountResourceClient.sha256(manifest) : "ABSENT";
    }

    private File allowed(File file) throws Exception {
        return scope.normalize(file);
    }

    /**
     * Hashes the package tree the same way treeHash does, but skips target, stage and retained
     * with their subtrees, so the commit's own renames never change the result.
     */
    private String guardHash(JSONObject payload) throws Exception {
        File packageDir = allowed(new File(payload.getString("package")));
        TreeMap<String, String> entries = new TreeMap<>();
        HashSet<String> excluded = new HashSet<>();
        for (File path : paths(payload)) excluded.add(path.getCanonicalPath());
        collect(packageDir, packageDir, entries, excluded);
        return digest(AccountResourceClient.canonical(new JSONObject(entries)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * For ORIGINALS, root is the resource_originals directory. Each manifest entity needs a unique
     * entity_id and only display, frames or export file groups, and every listed file must lie
     * under resource_originals/<entity>/<group>/ with matching size and sha256. For packages, the
     * package identity and any id keys in the metadata files must equal petId.
     */
    private void validateTree(File root, String petId, boolean originals) throws Exception {
        if (originals) {
            JSONObject manifest = read(new File(root, "manifest.json"));
            if (manifest.getInt("schema_version") != 1 || !petId.equals(manifest.getString("pet_id"))) {
                throw new IOException("commit_originals_identity_conflict");
            }
            JSONArray entities = manifest.getJSONArray("entities");
            HashSet<String> entityIds = new HashSet<>();
            for (int entityIndex = 0; entityIndex < entities.length(); entityIndex++) {
                JSONObject entity = entities.getJSONObject(entityIndex);
                String entityId = AssetIds.requireServerId(entity.getString("entity_id"));
                if (!entityIds.add(entityId)) throw new IOException("commit_originals_identity_conflict");
                AssetIds.requireServerId(entity.getString("appearance_id"));
                String parent = entity.getString("parent_entity_id");
                if (!parent.isEmpty()) AssetIds.requireServerId(parent);
                JSONObject fileGroups = entity.getJSONObject("files");
                for (java.util.Iterator<String> groupNames = fileGroups.keys(); groupNames.hasNext(); ) {
                    String groupName = groupNames.next();
                    if (!Arrays.asList("display", "frames", "export").contains(groupName)) {
                        throw new IOException("commit_originals_component_invalid");
                    }
                    JSONArray files = fileGroups.getJSONArray(groupName);
                    for (int fileIndex = 0; fileIndex < files.length(); fileIndex++) {
                        JSONObject file = files.getJSONObject(fileIndex);
                        String relative = file.getString("path");
                        if (!relative.startsWith("resource_originals/" + entityId + "/" + groupName + "/")) {
                            throw new IOException("commit_originals_path_invalid");
                        }
                        // The path is resolved relative to root with the "resource_originals/"
                        // prefix removed, because root already is that directory.
                        File actual = AccountResourceOriginals.safe(root, relative.substring("resource_originals/".length()));
                        if (!actual.isFile() || actual.length() != file.getLong("byte_size")
                            || !AccountResourceClient.sha256(actual).equals(file.getString("byte_sha256"))) {
                            throw new IOException("commit_originals_hash_invalid");
                        }
                    }
                }
            }
            return;
        }
        if (!petId.equals(PetIdentity.of(root))) throw new IOException("commit_package_identity_conflict");
        for (String name : new String[]{"pet.json", "co_create_manifest.json", "share_manifest.json"}) {
            File file = new File(root, name);
            if (!file.exists()) continue;
            JSONObject json = read(file);
            for (String key : new String[]{"pet_id", "package_id", "canonical_package_id"}) {
                if (json.has(key) && !petId.equals(json.getString(key))) {
                    throw new IOException("commit_package_identity_conflict");
                }
            }
            if (name.equals("pet.json") && json.has("id") && !petId.equals(json.getString("id"))) {
                throw new IOException("commit_package_identity_conflict");
            }
        }
        File manifest = new File(root, "resource_originals/manifest.json");
        // A nested originals manifest is validated only when one exists.
        if (manifest.isFile()) AccountResourceOriginals.validatedManifest(root, petId);
    }

    private void preserved(File root, File replacement) throws Exception {
        preserved(root, replacement, true);
    }

    // Checks that everything in the old tree is still present, unchanged or only extended, in the replacement.
    private void preserved(File root, File replacement, boolean packageRoot) throws Exception {
        File[] children = root.listFiles();
        if (children == null) throw new IOException("commit_previous_unreadable");
        for (File old : children) {
            // Both sides pass strict, so a symlink on either side aborts. A missing replacement
            // file passes strict and then fails the type checks below.
            File actual = strict(new File(replacement, old.getName()));
            strict(old);
            if (old.isDirectory()) {
                if (!actual.isDirectory()) throw new IOException("commit_existing_directory_lost");
                preserved(old, actual, false);
            } else {
                boolean metadata = Arrays.asList("pet.json", "co_create_manifest.json").contains(old.getName());
                // packageRoot is true only in the top-level call, so metadata files with these
                // names deeper in the tree are compared by bytes.
                if (packageRoot && metadata) {
                    if (!actual.isFile() || !subset(read(old), read(actual))) {
                        throw new IOException("commit_existing_metadata_changed");
                    }
                } else if (old.getName().equals("manifest.json")
                    && (root.getName().equals("resource_originals") || (packageRoot && read(old).has("entities")
                    && read(old).has("pet_id")))) {
                    JSONObject oldManifest = read(old);
                    JSONObject actualManifest = read(actual);
                    JSONArray oldEntities = oldManifest.getJSONArray("entities");
                    JSONArray actualEntities = actualManifest.getJSONArray("entities");
                    if (!oldManifest.getString("pet_id").equals(actualManifest.getString("pet_id"))) {
                        throw new IOException("commit_originals_identity_conflict");
                    }
                    for (int oldIndex = 0; oldIndex < oldEntities.length(); oldIndex++) {
                        JSONObject oldEntity = oldEntities.getJSONObject(oldIndex);
                        boolean matched = false;
                        for (int actualIndex = 0; actualIndex < actualEntities.length(); actualIndex++) {
                            if (oldEntity.getString("entity_id").equals(actualEntities.getJSONObject(actualIndex)
                                .getString("entity_id"))) {
                                if (!subset(oldEntity, actualEntities.getJSONObject(actualIndex))) {
                                    throw new IOException("commit_existing_original_changed");
                                }
                                matched = true;
                                break;
                            }
                        }
                        if (!matched) throw new IOException("commit_existing_original_lost");
                    }
                } else if (!actual.isFile() || !AccountResourceClient.sha256(old)
                    .equals(AccountResourceClient.sha256(actual))) {
                    throw new IOException("commit_existing_bytes_changed");
                }
            }
        }
    }

    /**
     * Checks that actual contains expected. Object keys must all be present with subset values.
     * Array elements with an "id" are found by id anywhere in the new array, and other elements
     * must match at the same index. Scalars are compared by canonical form. Example: {"t":["a"]}
     * is within {"t":["a","b"],"x":1}, but ["a","b"] is not within ["b","a"].
     */
    private static boolean subset(Object expected, Object actual) throws Exception {
        if (expected instanceof JSONObject && actual instanceof JSONObject) {
            JSONObject oldObject = (JSONObject) expected;
            for (java.util.Iterator<String> names = oldObject.keys(); names.hasNext(); ) {
                String name = names.next();
                if (!((JSONObject) actual).has(name) || !subset(oldObject.get(name), ((JSONObject) actual).get(name))) {
                    return false;
                }
            }
            return true;
        }
        if (expected instanceof JSONArray && actual instanceof JSONArray) {
            JSONArray oldArray = (JSONArray) expected;
            JSONArray actualArray = (JSONArray) actual;
            for (int oldIndex = 0; oldIndex < oldArray.length(); oldIndex++) {
                Object oldValue = oldArray.get(oldIndex);
                boolean matched = false;
                // Elements with an "id" are matched by id, the rest by position.
                if (oldValue instanceof JSONObject && ((JSONObject) oldValue).has("id")) {
                    for (int actualIndex = 0; actualIndex < actualArray.length(); actualIndex++) {
                        Object actualValue = actualArray.get(actualIndex);
                        if (actualValue instanceof JSONObject
                            && ((JSONObject) oldValue).getString("id").equals(((JSONObject) actualValue).optString("id"))) {
                            if (!subset(oldValue, actualValue)) return false;
                            matched = true;
                            break;
                        }
                    }
                } else if (oldIndex < actualArray.length()) {
                    matched = subset(oldValue, actualArray.get(oldIndex));
                }
                if (!matched) return false;
            }
            return true;
        }
        // Wrapping each value in an object lets canonical compare scalars and nulls the same way
        // it compares whole documents.
        return AccountResourceClient.canonical(new JSONObject().put("v", expected))
            .equals(AccountResourceClient.canonical(new JSONObject().put("v", actual)));
    }

    /**
     * Records one entry per path relative to root, using "/" separators, with root itself as "".
     * Directories map to "D" and files to "F:<length>:<sha256>", e.g. "img/a.png" ->
     * "F:1024:<hash>". Excluded canonical paths are skipped together with their subtrees, and
     * anything that is neither a file nor a directory throws.
     */
    private static void collect(File root, File absolute, Map<String, String> entries, Set<String> excluded) throws Exception {
        strict(absolute);
        if (excluded.contains(absolute.getCanonicalPath())) return;
        String relative = root.equals(absolute)
            ? "" : absolute.getCanonicalPath().substring(root.getCanonicalPath().length() + 1)
            .replace(File.separatorChar, '/');
        if (absolute.isDirectory()) {
            entries.put(relative, "D");
            File[] children = absolute.listFiles();
            if (children == null) throw new IOException("commit_tree_unreadable");
            for (File child : children) collect(root, child, entries, excluded);
        } else if (absolute.isFile()) {
            entries.put(relative, "F:" + absolute.length() + ":" + AccountResourceClient.sha256(absolute));
        } else {
            throw new IOException("commit_tree_missing");
        }
    }

    /**
     * The TreeMap sorts entries, so the hash does not depend on listing order. It covers names,
     * sizes and contents but not timestamps, and an empty directory still yields the single entry
     * "" -> "D".
     */
    public static String treeHash(File root) throws Exception {
        TreeMap<String, String> entries = new TreeMap<>();
        collect(root, root, entries, Collections.<String>emptySet());
        return digest(AccountResourceClient.canonical(new JSONObject(entries)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Walks bottom-up, fsyncing each file through a read-write handle and then each directory, so
     * the whole staged tree is durable before it is journalled.
     */
    private void syncTree(File root) throws Exception {
        File[] children = root.listFiles();
        if (children == null) throw new IOException("commit_tree_unreadable");
        for (File child : children) {
            strict(child);
            if (child.isDirectory()) syncTree(child);
            else try (RandomAccessFile file = new RandomAccessFile(child, "rw")) {
                file.getFD().sync();
            }
        }
        sync(root);
    }

    private void sync(File directory) throws Exception {
        scope.guard.check();
        // The guard runs before every directory sync, and strict rejects a directory reached
        // through a non-canonical path.
        scope.sync.sync(strict(directory));
    }

    /**
     * Rejects any path whose canonical form differs from its absolute form, for example one that
     * passes through a symlink or contains "..". It returns the absolute form.
     */
    private static File strict(File file) throws IOException {
        File absolute = file.getAbsoluteFile();
        if (!absolute.equals(absolute.getCanonicalFile())) throw new IOException("commit_path_not_canonical");
        return absolute;
    }

    private static void requireCanonical(File file) throws IOException {
        strict(file);
    }

    private static String digest(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder text = new StringBuilder();
        // Produces 64 lowercase hex characters, the form that record() checks with [a-f0-9]{64}.
        for (byte value : digest) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    private static void fsyncDirectoryChecked(File directory) throws Exception {
        if (!directory.isDirectory()) throw new IOException("commit_sync_not_directory");
        // A directory is opened read-only so fsync can flush its entries. The descriptor is closed
        // in finally, even when fsync fails.
        FileDescriptor descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
        try {
            Os.fsync(descriptor);
        } finally {
            Os.close(descriptor);
        }
    }
}
