/*
 * Turns decoded expression animations into action folders under a pet package's actions directory:
 * one folder per server action id, holding numbered PNG frames and a manifest.json. materialize
 * resolves the session, pet id and ids for each source and decodes the source through
 * ExpressionAnimActions. It then checks again that nothing changed and calls commitFrames, which
 * stages a copy, runs a guard and swaps the folder in by rename, keeping a backup. Failures are
 * recorded per source in MaterializationResult, so one bad source does not stop the rest. The
 * materialize and commitFrames methods are static synchronized on the class, so two of them never
 * run at once.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.util.Log;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.pet.PetAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Commits one complete SourceVersion to a server-asset-id-scoped action store. */
public final class ExpressionActionMaterializer {
    private static final String TAG = "ExprActionMat";
    public static final String ID_PREFIX = "ACT_EXPR_";

    private ExpressionActionMaterializer() {}

    public interface CommitGuard { void check() throws Exception; }

    /**
     * complete is true exactly when errors is empty. The errors are copied into an unmodifiable
     * map that keeps insertion order, so later changes to the caller's map do not reach it.
     */
    public static final class MaterializationResult {
        public final int changed;
        public final Map<String, String> errors;
        public final boolean complete;
        public MaterializationResult(int changed, Map<String, String> errors) {
            this.changed = changed;
            this.errors = Collections.unmodifiableMap(new LinkedHashMap<>(errors));
            complete = errors.isEmpty();
        }
    }

    /**
     * Passes an empty serverAssetIds map, so each source looks up a null asset id. Only the
     * changed count is returned; the error map is discarded.
     */
    public static synchronized int materialize(Context context, File petDir,
            Map<String, File> dynamicSources, Map<String, String> firstNames,
            Map<String, String> sourceVersions, Set<String> officialToDelete) {
        return materialize(context, petDir, dynamicSources, firstNames, sourceVersions,
                Collections.<String,String>emptyMap(), officialToDelete).changed;
    }
    /**
     * Single-source form: each argument is wrapped in a singleton map keyed by sourceId, and no
     * deletions are requested.
     */
    public static MaterializationResult onGenerationCompleted(Context context, File petDir,
            String sourceId, File file, String sourceVersion, String serverAssetId, String firstName) {
        return materialize(context, petDir, Collections.singletonMap(sourceId, file),
                Collections.singletonMap(sourceId, firstName),
                Collections.singletonMap(sourceId, sourceVersion),
                Collections.singletonMap(sourceId, serverAssetId),
                Collections.<String>emptySet());
    }

    public static synchronized MaterializationResult materialize(Context context, File petDir,
            Map<String, File> dynamicSources, Map<String, String> firstNames,
            Map<String, String> sourceVersions, Map<String, String> serverAssetIds,
            Set<String> officialToDelete) {
        // Example: with two sources where the second fails, the result is changed = 1, errors =
        // {second id: exception text} and complete = false.
        Map<String, String> errors = new LinkedHashMap<>();
        int changed = 0;
        // A missing context or pet directory records "scope" and skips every source.
        if (context == null || petDir == null || !petDir.isDirectory())
            errors.put("scope", "missing_scope");
        else try {
            // The pet id and the session snapshot are read once here, and each source is later
            // compared against them.
            String petId = packagePetId(petDir);
            PetRecord expected = UserSessionManager.getInstance().getSessionSnapshot();
            if (expected == null) throw new IOException("identity_not_ready");
            File actionsDir = new File(petDir, "actions");
            if (!actionsDir.isDirectory() && !actionsDir.mkdirs()) throw new IOException("storage");
            if (dynamicSources != null) {
                for (Map.Entry<String, File> entry : dynamicSources.entrySet()) {
                    String sourceId = entry.getKey();
                    // If this source throws, its id is recorded with the exception text and the
                    // loop moves on to the next entry.
                    try {
                        String serverActionId = AssetIds.actionIdFor(
                                sourceVersions == null ? null : sourceVersions.get(sourceId),
                                entry.getValue());
                        String serverAssetId = AssetIds.requireServerId(
                                serverAssetIds == null ? null : serverAssetIds.get(sourceId));
                        ExpressionAnimActions.SourceContext sourceScope =
                                new ExpressionAnimActions.SourceContext(expected.name,
                                        petId, serverAssetId);
                        // The cache key is taken before decoding and compared again afterwards, so
                        // a source file replaced during the decode is reported as "source_changed"
                        // instead of being committed.
                        String sourceVersion = ExpressionAnimActions.scopedCacheKey(
                                sourceScope, sourceId, entry.getValue());
                        PetAction action = ExpressionAnimActions.decodeNow(
                                context, sourceScope, sourceId, entry.getValue());
                        // Decoding can take time, so the session, its match with the snapshot and
                        // the package's pet id are checked again before anything is written.
                        if (UserSessionManager.getInstance().getSessionSnapshot() == null
                                || !UserSessionManager.getInstance().matchesSession(expected)
                                || !petId.equals(packagePetId(petDir)))
                            throw new IOException("scope_changed");
                        if (!sourceVersion.equals(ExpressionAnimActions.scopedCacheKey(
                                sourceScope, sourceId, entry.getValue())))
                            throw new IOException("source_changed");
                        // commitFrames returns false when matching frames are already in place, so
                        // changed counts only folders that were actually replaced.
                        if (commitFrames(actionsDir, serverActionId, serverActionId, serverAssetId,
                                sourceId, sourceVersion,
                                firstNames == null ? null : firstNames.get(sourceId),
                                action.getImagePaths(), new DeferredTask(expected, petId, petDir))) changed++;
                    } catch (Exception e) {
                        errors.put(sourceId, e.toString());
                        Log.w(TAG, "source retained after materialization failure", e);
                    }
                }
            }
            // No deletion happens here: requested official ids only add a "deletion" error, which
            // makes complete false.
            if (officialToDelete != null && !officialToDelete.isEmpty())
                errors.put("deletion", "controller_deletion_required");
        } catch (Exception e) {
            // Failures outside the per-source loop, such as an unreadable pet manifest or no
            // session snapshot, are recorded under "scope".
            errors.put("scope", e.toString());
        }
        return new MaterializationResult(changed, errors);
    }

    /** Session and pet package must still match right before the swap. */
    static void checkMaterializeScope(PetRecord expected, String petId, File petDir) {
        // Routing a failure through sneaky lets the checked IOException leave this method
        // unchanged, even though the method declares no throws clause.
        try {
            if (!UserSessionManager.getInstance().matchesSession(expected)
                    || !petId.equals(packagePetId(petDir)))
                throw new IOException("scope_changed");
        } catch (Exception error) {
            throw ExpressionActionMaterializer.<RuntimeException>sneaky(error);
        }
    }

    /** The guard of a commit made outside any session: nothing to check. */
    static void runCommitFramesStep() {
    }

    /**
     * The cast to T is unchecked and erased, so the original Throwable is thrown as it is. Callers
     * bind T to RuntimeException, so the compiler asks for no throws clause. The return type lets
     * callers write throw sneaky(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Delegates with a TransportAdapter as the guard that runs just before the swap.
     */
    public static synchronized boolean commitFrames(File actionsDir, String actionId,
            String manifestServerId, String baseAssetId, String sourceId, String sourceVersion,
            String firstName, String[] orderedFrames) throws Exception {
        return commitFrames(actionsDir, actionId, manifestServerId, baseAssetId, sourceId,
                sourceVersion, firstName, orderedFrames, new TransportAdapter(9));
    }
    /**
     * Steps run in a fixed order: identity checks, recovery of an interrupted swap, the skip
     * check, staging, the guard, then the swap. The existing destination is not touched before the
     * guard passes.
     */
    public static synchronized boolean commitFrames(File actionsDir, String actionId,
            String manifestServerId, String baseAssetId, String sourceId, String sourceVersion,
            String firstName, String[] orderedFrames, CommitGuard adapter) throws Exception {
        AssetIds.requireServerId(actionId);
        AssetIds.requireServerId(manifestServerId);
        AssetIds.requireServerId(baseAssetId);
        // The folder name and the manifest's server_id must be the same id.
        if (!actionId.equals(manifestServerId)) throw new IOException("entity_identity_conflict");
        // safeChild compares canonical paths, so an id such as "../x" that would leave actionsDir
        // is rejected with "path".
        File destination = safeChild(actionsDir, actionId);
        // Backups sit beside actionsDir, in the pet directory's .materialize_backups folder, one
        // per action id.
        File backupDir = safeChild(new File(actionsDir.getParentFile(), ".materialize_backups"), actionId);
        // A backup without a destination is left when a swap stops after moving the old folder out
        // and before moving the stage in. It is restored first, so the checks below see the old
        // folder.
        if (!destination.exists() && backupDir.isDirectory()) moveDirectory(backupDir, destination);
        JSONObject oldManifest = null;
        // An existing folder must carry the same id, server_id and base_asset_id. A manifest
        // without server_id is refused rather than overwritten.
        if (destination.exists()) {
            oldManifest = new JSONObject(readText(new File(destination, "manifest.json")));
            AssetIds.guardSame("action", oldManifest.optString("id", ""), actionId);
            AssetIds.guardSame("server_id", oldManifest.optString("server_id", ""), manifestServerId);
            AssetIds.guardSame("appearance", oldManifest.optString("base_asset_id", ""), baseAssetId);
            if (oldManifest.optString("server_id", "").isEmpty())
                throw new IOException("legacy_identity_unproven");
        }
        if (orderedFrames == null || orderedFrames.length == 0) throw new IOException("missing_frames");
        // The commit is skipped only when the version matches, frame_count equals the new frame
        // count and every numbered frame is non-empty. A missing file has length 0, so it fails
        // the check.
        if (oldManifest != null && sourceVersion.equals(oldManifest.optString("source_version"))) {
            boolean retained = oldManifest.optInt("frame_count", -1) == orderedFrames.length;
            for (int i = 0; i < orderedFrames.length; i++)
                retained &= new File(destination, frameName(i)).length() > 0;
            if (retained) return false;
        }
        // createTempFile reserves a unique name inside actionsDir, on the same file system as
        // destination, which File.renameTo needs later. The file is then replaced by a directory
        // of that name.
        File stage = File.createTempFile(".materialize-", ".tmp", actionsDir);
        if (!stage.delete() || !stage.mkdir()) throw new IOException("stage_storage");
        try {
            for (int i = 0; i < orderedFrames.length; i++) {
                File source = orderedFrames[i] == null ? null : new File(orderedFrames[i]);
                // Each frame must be an existing, non-empty file, and the first one that is not
                // aborts the whole stage.
                if (source == null || !source.isFile() || source.length() == 0) throw new IOException("missing_frame");
                File target = new File(stage, frameName(i));
                try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    // sync forces each frame to disk before the manifest is written, and the
                    // length check below catches short copies.
                    out.getFD().sync();
                }
                if (target.length() != source.length()) throw new IOException("incomplete_frame_copy");
            }
            // The frame_count and source_version written here are what the skip check reads on the
            // next commit of this action.
            JSONObject manifest = new JSONObject()
                    .put("id", actionId)
                    .put("server_id", manifestServerId)
                    .put("base_asset_id", baseAssetId)
                    .put("source_id", sourceId)
                    .put("source_version", sourceVersion)
                    .put("frame_count", orderedFrames.length)
                    .put("status", "active")
                    .put("kind", "expression")
                    .put("source", "expression")
                    .put("name", firstName == null || firstName.trim().isEmpty() ? "表情动图" : firstName);
            try (FileOutputStream out = new FileOutputStream(new File(stage, "manifest.json"))) {
                out.write(manifest.toString().getBytes("UTF-8")); out.getFD().sync();
            }
            // The guard runs after staging and before the destination is touched. If it throws,
            // finally removes the stage and the existing folder stays as it was.
            adapter.check();
            if (destination.exists()) {
                if (!backupDir.getParentFile().isDirectory() && !backupDir.getParentFile().mkdirs())
                    throw new IOException("backup_storage");
                // An existing backup is never overwritten, since it may be the only copy left by
                // an earlier failed swap.
                if (backupDir.exists()) throw new IOException("retained_backup_requires_controller_review");
                moveDirectory(destination, backupDir);
            }
            // If installing the stage fails and the destination is gone, the backup is renamed
            // back before the failure is rethrown.
            try { moveDirectory(stage, destination); }
            catch (Exception exchangeFailure) {
                if (!destination.exists() && backupDir.exists()) moveDirectory(backupDir, destination);
                throw exchangeFailure;
            }
            // After a successful swap the backup is deleted. The finally call then finds the stage
            // already renamed away and returns at once.
            deleteStage(backupDir);
            return true;
        } finally { deleteStage(stage); }
    }

    /**
     * Never replaces anything: the destination must be absent and File.renameTo must report
     * success.
     */
    private static void moveDirectory(File source, File destination) throws IOException {
        if (destination.exists() || !source.renameTo(destination))
            throw new IOException("atomic_directory_commit_failed");
    }

    /**
     * Deletes the direct children and then the directory itself without recursing, which fits the
     * flat frames-plus-manifest layout that commitFrames writes.
     */
    private static void deleteStage(File stage) {
        if (!stage.exists()) return;
        File[] children = stage.listFiles(); if (children != null) for (File child : children) child.delete();
        stage.delete();
    }
    /**
     * Names are one-based and three digits: index 0 gives 001.png and index 11 gives 012.png.
     */
    private static String frameName(int index) { return String.format(Locale.ROOT, "%03d.png", index + 1); }
    /**
     * Reads pet_id from the package's co_create_manifest.json; a missing field becomes "" before
     * AssetIds.requireServerId receives it.
     */
    public static String packagePetId(File petDir) throws Exception {
        return AssetIds.requireServerId(new JSONObject(readText(
                new File(petDir, "co_create_manifest.json"))).optString("pet_id", ""));
    }
    private static String readText(File file) throws IOException {
        // The size is checked before reading, which caps input at 1024 * 1024 = 1,048,576 bytes.
        if (file.length() > 1024 * 1024) throw new IOException("oversized_manifest");
        ByteArrayOutputStream trusted = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) trusted.write(buffer, 0, read);
        }
        return trusted.toString("UTF-8");
    }

    /**
     * Both paths are made canonical, so symlinks and .. segments are resolved first. The child's
     * parent must equal the canonical parent, which also rejects a name containing a separator,
     * such as "a/b".
     */
    private static File safeChild(File parent, String name) throws IOException {
        File canonicalParent = parent.getCanonicalFile();
        File child = new File(parent, name).getCanonicalFile();
        if (!child.getParentFile().equals(canonicalParent)) throw new IOException("path");
        return child;
    }
}
