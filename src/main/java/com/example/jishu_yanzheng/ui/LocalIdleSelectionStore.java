/*
 * Stores and validates which idle animation each appearance of a locally owned pet package should
 * play, reading choices from a saved playback record or from private preferences and writing them
 * back through the inline playback save task. Every public entry point first builds a Scope under
 * the UserSessionManager lock, which ties the session user, the canonical package root, its
 * co-create manifest, the pet id and the appearance together and derives the preference key. Slow
 * checks such as locating and proving an action's frames run outside that lock, and the scope,
 * manifest, metadata and playback record are then rebuilt under the lock and compared, so a change
 * made in between ends in idle_scope_changed. File access goes through exact, which rejects
 * escaping or aliased paths, and read, which caps metadata at 4 MiB. Validation and saving must
 * run off the main looper.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountPlaybackClient;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.FileSelector;
import com.example.jishu_yanzheng.data.PersonalContentState;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.data.StickerDraftStore;
import com.example.jishu_yanzheng.pet.PetAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalIdleSelectionStore {
    /**
     * Preference file for stand-alone idle choices, keyed by selectionKey; the applied playback
     * records that take precedence over them are read from a separate preference file in
     * appliedRecord.
     */
    static final String PREFS = "interaction_idle_local_v1";

    private LocalIdleSelectionStore() { }

    /**
     * Snapshot of one authorized selection context built by scope: canonical package root, its
     * co-create manifest, session user id, pet id, validated appearance id and the preference key
     * derived from those three ids. Callers compare a saved Scope with a freshly built one to
     * detect that the package or session changed in between.
     */
    public static final class Scope {
        final File root; final JSONObject manifest; final String user;
        final String pet; final String appearance; final String key;
        public Scope(File root, JSONObject manifest, String user, String pet,
                String appearance, String key) {
            this.root = root; this.manifest = manifest; this.user = user;
            this.pet = pet; this.appearance = appearance; this.key = key;
        }
    }

    public static void bindDefaultActions(File root, InteractionPreviewState state)
            throws Exception {
        // Canonicalizing once lets exact compare each child against the real root; a non-canonical
        // root could make its prefix test reject valid children.
        File canonical = root.getCanonicalFile();
        File ownerFile = new File(canonical, "co_create_manifest.json");
        // A missing co-create manifest is treated as empty, so ids fall back to defaults instead
        // of failing.
        JSONObject ownerManifest = ownerFile.isFile()
                ? read(canonical, ownerFile) : new JSONObject();
        for (InteractionPreviewState.Appearance appearance : state.appearances) {
            // Each appearance's own ACT_IDLE_NORMAL template under assets/<id>/actions is tried
            // first.
            String templatePath = "assets/" + appearance.id + "/actions/ACT_IDLE_NORMAL";
            File manifestFile = exact(canonical, new File(canonical,
                    templatePath + "/manifest.json"));
            JSONObject actionManifest = manifestFile.isFile()
                    ? read(canonical, manifestFile) : new JSONObject();
            String actionId = InteractionAssetIndex.actionId(
                    ownerManifest, actionManifest, templatePath);
            // A template that resolves to an id must belong to this appearance; one owned by
            // another appearance aborts the whole binding rather than being skipped.
            if (!actionId.isEmpty() && !appearance.id.equals(
                    InteractionAssetIndex.actionOwner(ownerManifest, actionManifest, templatePath))) {
                throw new IOException("idle_foreign_appearance");
            }
            // With no id from the template, the manifest's entity_ids are consulted, which yields
            // an id only for the base appearance.
            if (actionId.isEmpty()) actionId = defaultActionId(ownerManifest, appearance.id);
            // Only the default appearance (default_asset_id, or "base" when absent) may also fall
            // back to the package-level actions/ACT_IDLE_NORMAL template; actionId can still be
            // empty afterwards and is bound as such.
            if (actionId.isEmpty() && appearance.id.equals(ownerManifest.optString("default_asset_id", "base"))) {
                File fallbackFile = exact(canonical, new File(canonical,
                        "actions/ACT_IDLE_NORMAL/manifest.json"));
                actionId = InteractionAssetIndex.actionId(ownerManifest,
                        fallbackFile.isFile() ? read(canonical, fallbackFile) : new JSONObject(),
                        "actions/ACT_IDLE_NORMAL");
            }
            state.bindDefaultIdle(appearance.id, actionId);
        }
    }

    /**
     * Copies stored choices into appearances whose preview state has no explicit idle choice yet.
     * Appearances without a preference entry, or whose stored choice is DEFAULT, keep their bound
     * default; an ACTION choice binds its id and any other mode binds null.
     */
    public static void bindInheritedChoices(Context context, PetRecord account, File root,
            InteractionPreviewState state) throws Exception {
        for (InteractionPreviewState.Appearance appearance : state.appearances) {
            if (state.playback.get(appearance.id).idleChoiceSet) continue;
            String pet = PetIdentity.resolve(root, "");
            // Only the presence of the preference entry is tested here; readChoice may still
            // return a choice taken from the applied playback record, which wins over the
            // preference.
            if (!preferences(context).contains(selectionKey(account.name, pet, appearance.id))) continue;
            IdleChoice choice = readChoice(context, account, root, appearance.id);
            if (choice.mode == IdleChoice.Mode.DEFAULT) continue;
            state.bindDefaultIdle(appearance.id,
                    choice.mode == IdleChoice.Mode.ACTION ? choice.actionId : null);
        }
    }

    /**
     * Loads the target without holding the session lock, then rebuilds the scope under the lock
     * and accepts the result only if the key, root, co-create manifest and both metadata files are
     * unchanged since before loading. Any difference throws idle_scope_changed, so an action from
     * a package swapped during the slow checks is not returned.
     */
    private static PetAction checkedTarget(Context context, PetRecord account,
            Scope original, String actionId) throws Exception {
        requireWorker();
        // Captured before loading so the comparison below covers changes made while loadTarget
        // ran.
        JSONObject metadata = metadata(original.root);
        PetAction action = loadTarget(original, actionId);
        synchronized (UserSessionManager.getInstance()) {
            Scope current = scope(context, account, original.root, original.appearance);
            if (!original.key.equals(current.key) || !original.root.equals(current.root)
                    || !AccountPlaybackClient.sameConfig(original.manifest, current.manifest)
                    || !AccountPlaybackClient.sameConfig(metadata, metadata(original.root))) {
                throw new IOException("idle_scope_changed");
            }
        }
        return action;
    }

    /**
     * Collects the originals manifest and the private semantics file into one object, using
     * JSONObject.NULL for an absent file, so sameConfig compares presence as well as content.
     */
    private static JSONObject metadata(File root) throws Exception {
        JSONObject metadata = new JSONObject();
        for (String name : new String[]{"resource_originals/manifest.json",
                "private_asset_semantics.json"}) {
            File file = exact(root, new File(root, name));
            metadata.put(name, file.exists() ? read(root, file) : JSONObject.NULL);
        }
        return metadata;
    }

    /**
     * Example: entity_ids {base_asset_id:"base", action_ids:{ACT_IDLE_NORMAL:"a7"}} returns "a7"
     * for appearance "base" and "" for "cat". Without entity_ids the base comes from
     * default_asset_id (default "base") but actions is null, so the result is "". A non-empty id
     * must pass AssetIds.requireServerId.
     */
    public static String defaultActionId(JSONObject manifest, String appearance) throws Exception {
        JSONObject ids = manifest.optJSONObject("entity_ids");
        JSONObject actions = ids == null ? null : ids.optJSONObject("action_ids");
        String base = ids == null ? "" : ids.optString("base_asset_id", "");
        if (base.isEmpty()) base = manifest.optString("default_asset_id", "base");
        String id = base.equals(appearance) && actions != null
                ? actions.optString("ACT_IDLE_NORMAL", "") : "";
        return id.isEmpty() ? "" : AssetIds.requireServerId(id);
    }

    /**
     * Returns the canonical child only if it lies strictly inside root and its absolute path
     * already equals its canonical one, so "..", "." segments and symbolic links are refused.
     * Example: root /r and child /r/a/../b give canonical /r/b but absolute /r/a/../b, so it
     * throws. The root itself fails the prefix test because a separator is appended. root must
     * already be canonical; the child need not exist.
     */
    private static File exact(File root, File child) throws IOException {
        File absolute = child.getAbsoluteFile();
        File file = child.getCanonicalFile();
        String path = file.getPath(), base = root.getPath() + File.separator;
        if (!path.startsWith(base) || !absolute.equals(file)) {
            throw new IOException("idle_aliased_or_foreign_path");
        }
        return file;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True when the applied playback record sets idle_action_id for this appearance or a
     * preference entry exists. getJSONObject(service) cannot fail for absence because
     * appliedRecord has already checked that the record's playback contains this appearance.
     */
    public static boolean hasStoredSelection(Context context, PetRecord account, File root,
            String appearance) throws Exception {
        synchronized (UserSessionManager.getInstance()) {
            // Checked here as well as in scope so a changed account fails before PetIdentity reads
            // any package file.
            if (account == null || !UserSessionManager.getInstance().matchesSession(account)) {
                throw new IOException("idle_account_changed");
            }
            String pet = AssetIds.requireServerId(PetIdentity.resolve(root, ""));
            String service = AssetIds.requireServerId(appearance);
            JSONObject record = appliedRecord(context, scope(context, account, root, appearance), false);
            if (record != null && new JSONObject(record.getString("config"))
                    .getJSONObject("playback").getJSONObject(service).has("idle_action_id")) return true;
            return preferences(context).contains(selectionKey(account.name, pet, service));
        }
    }

    /**
     * True only when the applied record lists the appearance in idle_unified_appearances; a null
     * record or missing array gives false.
     */
    public static boolean isUnified(JSONObject applied, String selectedAppearance) throws Exception {
        JSONArray unified = applied == null ? null : applied.optJSONArray("idle_unified_appearances");
        if (unified == null) return false;
        for (int i = 0; i < unified.length(); i++) {
            if (selectedAppearance.equals(unified.getString(i))) return true;
        }
        return false;
    }

    /**
     * Returns null when the legacy bindings have no entry, letting loadTarget continue with its
     * directory scan; an entry for another appearance throws instead.
     */
    public static PetAction legacyTarget(File root, String pet, String user,
            String appearance, String actionId) throws Exception {
        LegacyActionBindings.Entry legacy = LegacyActionBindings.load(root, pet, user).entries.get(actionId);
        if (legacy == null) return null;
        if (!appearance.equals(legacy.appearance)) throw new IOException("idle_foreign_appearance");
        return legacy.action(true);
    }

    /**
     * Resolves an action id to playable frames, trying verified bindings first, then legacy
     * bindings (only for packages without resource originals), then a scan of the package and
     * appearance action directories. Exactly one directory across both parents may carry the id: a
     * second match throws idle_ambiguous_action and none throws idle_action_missing.
     */
    private static PetAction loadTarget(Scope scope, String actionId) throws Exception {
        AssetIds.requireServerId(actionId);
        String requestedAction = actionId;
        VerifiedActionBindings.Entry entry =
                VerifiedActionBindings.load(scope.root, scope.pet).get(requestedAction);
        if (entry != null) {
            if (!scope.appearance.equals(entry.appearance)) {
                throw new IOException("idle_foreign_appearance");
            }
            return entry.action(true);
        }
        // When originals exist their manifest is validated up front and feeds both the exclusion
        // check and the proof below.
        JSONObject originalsManifest = AccountResourceOriginals.hasOriginals(scope.root)
                ? AccountResourceOriginals.validatedManifest(scope.root, scope.pet) : null;
        if (originalsManifest == null) {
            PetAction legacy = legacyTarget(
                    scope.root, scope.pet, scope.user, scope.appearance, requestedAction);
            if (legacy != null) return legacy;
        }
        Set<String> excluded = Collections.emptySet();
        if (originalsManifest != null) {
            excluded = AccountResourceOriginals.persistedExclusions(scope.root, scope.pet);
            // Exclusion of either the action itself or its whole appearance counts as deleted.
            if (excluded.contains(requestedAction) || excluded.contains(scope.appearance)) {
                throw new IOException("action_deleted"); }
        }
        File root = new File(scope.root, "actions");
        File localParent = new File(scope.root, "assets/" + scope.appearance + "/actions");
        File matchedDir = null; JSONObject matchedManifest = null;
        // Package-level actions are scanned before the appearance's own; exact is applied to each
        // parent and each listed directory so an aliased directory is rejected rather than
        // followed.
        for (File actions : new File[]{root, localParent}) {
            exact(scope.root, actions);
            if (!actions.exists()) continue;
            File[] listed = actions.listFiles(new FileSelector(2));
            if (listed == null) throw new IOException("idle_actions_unreadable");
            for (File directory : listed) {
                exact(scope.root, directory);
                File json = new File(directory, "manifest.json");
                if (!json.exists()) continue;
                JSONObject manifest = read(scope.root, json);
                // The manifest's id is preferred and action_id is only a fallback; a directory
                // naming another action is skipped silently.
                if (!requestedAction.equals(manifest.optString("id", manifest.optString("action_id", "")))) continue;
                // Path relative to the package root with forward slashes, e.g. root /r and
                // directory /r/assets/cat/actions/idle1 give assets/cat/actions/idle1, the same
                // form as templatePath in bindDefaultActions.
                String relative = directory.getPath().substring(scope.root.getPath().length() + 1)
                        .replace(File.separatorChar, '/');
                if (!scope.appearance.equals(InteractionAssetIndex.actionOwner(
                        scope.manifest, manifest, relative))) {
                    throw new IOException("idle_foreign_appearance");
                }
                // Proof and visibility run for every matching directory, so a second match is
                // rejected as ambiguous only after it has also passed them.
                matchedManifest = IdleTargetProof.require(scope.manifest,
                        manifest, originalsManifest, scope.pet, scope.appearance, requestedAction);
                IdleTargetProof.requireVisible(matchedManifest, requestedAction,
                        scope.appearance, excluded);
                String status = manifest.optString("status", "");
                // An empty status is accepted; any other status must satisfy
                // PersonalContentState.canBeCompleted.
                if (!status.isEmpty() && !PersonalContentState.canBeCompleted(status)) {
                    throw new IOException("idle_action_not_ready");
                }
                // The id declared in the manifest must equal the id the asset index derives for
                // this path and manifest.
                if (!requestedAction.equals(InteractionAssetIndex.actionId(
                        scope.manifest, manifest, relative))) {
                    throw new IOException("idle_identity_conflict");
                }
                if (matchedDir != null) throw new IOException("idle_ambiguous_action");
                matchedDir = directory;
            }
        }
        if (matchedDir == null) throw new IOException("idle_action_missing");
        // When the proof yields original frames they are returned directly and the directory's own
        // files are not checked.
        PetAction original = IdleTargetProof.originalFrames(scope.root, matchedManifest);
        if (original != null) return original;
        File[] frames = matchedDir.listFiles();
        if (frames == null) throw new IOException("idle_frames_unreadable");
        // Every entry of the matched directory and both possible app_idle_metadata.json locations,
        // two levels up and at the root, must pass exact before the animation loader reads them.
        for (File frame : frames) exact(scope.root, frame);
        exact(scope.root, new File(matchedDir.getParentFile().getParentFile(),
                "app_idle_metadata.json"));
        exact(scope.root, new File(scope.root, "app_idle_metadata.json"));
        PetAction action = LocalInteractionPlayback.loadAnimation(
                scope.root, scope.appearance, requestedAction, matchedDir, true);
        // Each image path produced by the loader is checked again to be inside the root, a
        // readable regular file and non-empty.
        for (String image : action.getImagePaths()) {
            File path = exact(scope.root, new File(image));
            if (!path.isFile() || !path.canRead() || path.length() == 0L) {
                throw new IOException("idle_frame_missing");
            }
        }
        return action;
    }

    /**
     * Saves an explicit idle action. The applied playback record must already exist, which is
     * checked under the lock before any slow target validation runs.
     */
    public static void select(Context context, PetRecord account, File root,
            String appearance, String actionId) throws Exception {
        Scope scope; synchronized (UserSessionManager.getInstance()) {
            scope = scope(context, account, root, appearance); requireLocalBaseline(context, scope);
        }
        checkedTarget(context, account, scope, AssetIds.requireServerId(actionId));
        saveUnified(context, account, scope, true, actionId);
    }

    /**
     * Saves an explicit choice of no idle action: the choice is marked set with a null id.
     */
    public static void selectNone(Context context, PetRecord account, File root,
            String appearance) throws Exception {
        Scope scope; synchronized (UserSessionManager.getInstance()) {
            scope = scope(context, account, root, appearance); requireLocalBaseline(context, scope);
        }
        saveUnified(context, account, scope, true, null);
    }

    /**
     * Marks the choice unset so the appearance takes whatever bindDefaultActions or
     * bindInheritedChoices bind. No baseline is demanded up front, but saveUnified still requires
     * one.
     */
    public static void clear(Context context, PetRecord account, File root,
            String appearance) throws Exception {
        Scope scope; synchronized (UserSessionManager.getInstance()) {
            scope = scope(context, account, root, appearance);
        }
        saveUnified(context, account, scope, false, null);
    }

    /**
     * Applies one idle choice to the stored playback and waits for the save. The applied record
     * and its selected value are captured under the lock, the baseline state is rebuilt from disk
     * outside it, and the scope key and record text are compared again under the lock; a
     * difference throws idle_scope_changed instead of overwriting a newer record.
     */
    private static void saveUnified(Context context, PetRecord account, Scope scope,
            boolean set, String actionId) throws Exception {
        requireWorker();
        if (actionId != null) checkedTarget(context, account, scope, actionId);
        JSONObject applied; String nextRecord;
        synchronized (UserSessionManager.getInstance()) {
            // Called only for its checks: it throws if the session or package no longer qualify.
            scope(context, account, scope.root, scope.appearance);
            applied = appliedRecord(context, scope, true);
            nextRecord = applied.getString("selected");
        }
        // Done outside the lock because it reads the package from disk.
        InteractionPreviewState state = readBaseline(scope.root, applied);
        synchronized (UserSessionManager.getInstance()) {
            Scope currentScope = scope(context, account, scope.root, scope.appearance);
            if (!scope.key.equals(currentScope.key) || !applied.toString()
                    .equals(appliedRecord(context, currentScope, true).toString())) {
                throw new IOException("idle_scope_changed");
            }
        }
        InteractionPreviewState.Playback playback = state.playback.get(scope.appearance);
        // set=true with a null id records an explicit no-idle choice; set=false clears the choice.
        playback.idleChoiceSet = set; playback.idleActionId = actionId;
        CountDownLatch dispatched = new CountDownLatch(1);
        // Single-element holder so the save callback can hand a failure back to this thread.
        Exception[] callbackFailure = new Exception[]{null};
        String slot = InteractionPreviewDraftStore.key(scope.user, scope.pet);
        // Local identifier combining the draft slot and the appearance; it is passed to the save
        // task and used to fetch the current dispatcher revision.
        String local = "https://studio.example:" + slot + ":" + scope.appearance;
        InlinePlaybackSaveTask.submit(context, account, scope.root, scope.pet,
                scope.appearance, local, state, false,
                InlinePlaybackDispatcher.revision(context, local),
                new CallbackRouter(callbackFailure, 3, dispatched), nextRecord);
        // Blocks this worker until the latch is counted down, as reportSaveResult does; a recorded
        // failure is then rethrown to the caller.
        dispatched.await();
        if (callbackFailure[0] != null) throw callbackFailure[0];
    }

    /**
     * Throws when called on the main looper thread; if no main looper exists the check passes.
     */
    private static void requireWorker() throws IOException {
        Looper main = Looper.getMainLooper();
        if (main != null && Looper.myLooper() == main) throw new IOException("idle_validation_requires_worker");
    }
    /**
     * Succeeds only if a valid applied playback record exists for this user, pet and appearance.
     */
    private static void requireLocalBaseline(Context context, Scope scope) throws Exception {
        appliedRecord(context, scope, true);
    }
    /**
     * A failure is stored only when the local save did not succeed, with a generic
     * idle_selection_save_failed when none was supplied; a supplied failure is ignored after a
     * local success. The latch is counted down in every case so saveUnified never stays blocked.
     */
    private static void reportSaveResult(Exception[] result, CountDownLatch latch,
            InteractionPreviewState state, InlinePlaybackSession.SaveResult saveResult,
            Exception saveFailure) {
        if (!saveResult.localSuccess) result[0] = saveFailure == null
                ? new IOException("idle_selection_save_failed") : saveFailure;
        latch.countDown();
    }

    /**
     * Each id must pass AssetIds.requireServerId before the three are joined with newlines and
     * passed to StickerDraftStore.key; any failure of that call becomes IOException
     * idle_key_unavailable with the original cause attached.
     */
    public static String selectionKey(String accountId, String petId, String appearance) throws IOException {
        String account = AssetIds.requireServerId(accountId);
        String pet = AssetIds.requireServerId(petId);
        String service = AssetIds.requireServerId(appearance);
        try {
            return StickerDraftStore.key(account + "\n" + pet + "\n" + service);
        } catch (Exception error) {
            throw new IOException("idle_key_unavailable", error);
        }
    }

    public static String readSelected(Context context, PetRecord account, File root,
            String appearance) throws Exception {
        return readChoice(context, account, root, appearance).actionId;
    }

    public static IdleChoice readChoice(Context context, PetRecord account,
            File root, String appearance) throws Exception {
        return readChoice(context, account, root, appearance, false);
    }

    public static IdleChoice readForPublication(Context context, PetRecord account,
            File root, String appearance) throws Exception {
        return readChoice(context, account, root, appearance, true);
    }

    /**
     * Precedence: an idle_action_id in the applied record's playback for this appearance wins;
     * next, an appearance listed as unified is read with no stored value; only otherwise is the
     * preference entry at the scope key used. A missing applied record is allowed here and skips
     * the first two steps.
     */
    private static IdleChoice readChoice(Context context, PetRecord account,
            File root, String appearance, boolean forPublication) throws Exception {
        synchronized (UserSessionManager.getInstance()) {
            Scope scope = scope(context, account, root, appearance, forPublication);
            JSONObject applied = appliedRecord(context, scope, false);
            JSONObject config = applied == null ? null
                    : new JSONObject(applied.getString("config"));
            JSONObject local = config == null ? null : config.getJSONObject("playback")
                    .optJSONObject(scope.appearance);
            if (local != null && local.has("idle_action_id")) {
                return unifiedChoice(scope, local);
            }
            if (isUnified(applied, scope.appearance)) {
                // Unified appearances ignore any leftover preference entry.
                return IdleChoice.read(null, scope.user, scope.pet, scope.appearance);
            }
            return IdleChoice.read(preferences(context).getString(scope.key, null),
                    scope.user, scope.pet, scope.appearance);
        }
    }

    /**
     * Turns the record's idle_action_id into the version-1 JSON form kept in preferences, so
     * IdleChoice.read parses both sources alike. A JSON null skips the checks and is passed on as
     * action_id; a string must be a valid id present in the appearance's order array. Example:
     * "a1" with order ["a0","a1"] passes, with order ["a0"] throws idle_action_missing_from_order;
     * a number throws idle_action_id_invalid.
     */
    private static IdleChoice unifiedChoice(Scope scope, JSONObject local) throws Exception {
        Object value = local.get("idle_action_id");
        if (value != JSONObject.NULL) {
            if (!(value instanceof String)) {
                throw new IOException("idle_action_id_invalid");
            }
            AssetIds.requireServerId((String) value);
            JSONArray order = local.getJSONArray("order");
            boolean ordered = false;
            for (int i = 0; i < order.length(); i++) {
                // The loop does not stop early; any matching element sets ordered.
                ordered |= value.equals(order.getString(i));
            }
            if (!ordered) throw new IOException("idle_action_missing_from_order");
        }
        return IdleChoice.read(new JSONObject().put("version", 1).put("account_id", scope.user)
                .put("pet_id", scope.pet).put("appearance_id", scope.appearance)
                .put("action_id", value).toString(), scope.user, scope.pet, scope.appearance);
    }

    private static void rollback(SharedPreferences preferences, String key,
            String previous, IOException failure) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            if (previous == null) editor.remove(key); else editor.putString(key, previous);
            if (!editor.commit()) {
                failure.addSuppressed(new IOException("idle_selection_rollback_disk_failed"));
            }
        } catch (RuntimeException rollbackFailure) { failure.addSuppressed(rollbackFailure); }
    }

    private static void commitWithRollback(SharedPreferences preferences,
            String key, String value) throws IOException {
        String previous = preferences.getString(key, null);
        boolean committed;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            if (value == null) editor.remove(key); else editor.putString(key, value);
            committed = editor.commit();
        } catch (RuntimeException error) {
            IOException failure = new IOException("idle_selection_save_failed", error);
            rollback(preferences, key, previous, failure); throw failure;
        }
        if (!committed) {
            IOException failure = new IOException("idle_selection_save_failed");
            rollback(preferences, key, previous, failure); throw failure;
        }
    }

    /**
     * Runs the full target check without saving anything; throws when the action cannot be bound.
     */
    public static void validateTarget(Context context, PetRecord account, File root,
            String appearance, String actionId) throws Exception {
        Scope scope; synchronized (UserSessionManager.getInstance()) {
            scope = scope(context, account, root, appearance);
        }
        checkedTarget(context, account, scope, AssetIds.requireServerId(actionId));
    }

    /**
     * Returns the checked animation; the action id is validated inside loadTarget rather than
     * here.
     */
    public static PetAction loadSelected(Context context, PetRecord account, File root,
            String appearance, String actionId) throws Exception {
        Scope scope; synchronized (UserSessionManager.getInstance()) { scope = scope(context, account, root, appearance); }
        return checkedTarget(context, account, scope, actionId);
    }

    /**
     * Reads this user and pet's playback record from interaction_playback_v1 under the draft-store
     * key. A missing record returns null, or throws when required; a present record must pass
     * validateBaseline for the scope's appearance.
     */
    private static JSONObject appliedRecord(Context context, Scope scope,
            boolean required) throws Exception {
        SharedPreferences shared = context.getSharedPreferences(
                "interaction_playback_v1", Context.MODE_PRIVATE);
        String raw = shared.getString(InteractionPreviewDraftStore.key(
                scope.user, scope.pet), null);
        if (raw == null) {
            if (required) throw new IOException("idle_playback_baseline_required");
            return null;
        }
        JSONObject record = new JSONObject(raw);
        validateBaseline(record, scope.appearance);
        return record;
    }

    /**
     * Accepted shapes: integer version 1 or 2 and a string config whose schema_version is 1 and
     * whose playback contains the appearance; version 1 must also list the appearance by id in
     * appearances, version 2 must carry a string publication. Missing keys surface as
     * JSONException. Example: version 2 with config {schema_version:1, playback:{cat:{}}} and a
     * publication string passes for cat but fails for dog.
     */
    public static void validateBaseline(JSONObject record, String appearance) throws Exception {
        Object versionValue = record.get("version");
        // A version stored as a string such as "1" is rejected here rather than converted.
        if (!(versionValue instanceof Integer)) throw new IOException("idle_playback_baseline_required");
        Integer version = (Integer) versionValue;
        if ((version != 1 && version != 2) || !(record.get("config") instanceof String)) {
            throw new IOException("idle_playback_baseline_required");
        }
        JSONObject config = new JSONObject(record.getString("config"));
        if (config.getInt("schema_version") != 1
                || !config.getJSONObject("playback").has(appearance)) {
            throw new IOException("idle_playback_baseline_required");
        }
        if (version == 1) {
            JSONArray appearances = record.getJSONArray("appearances");
            boolean present = false;
            for (int i = 0; i < appearances.length(); i++) {
                present |= appearance.equals(appearances.getJSONObject(i).getString("id"));
            }
            if (!present) throw new IOException("idle_playback_baseline_required");
        } else if (!(record.get("publication") instanceof String)) {
            throw new IOException("idle_playback_baseline_required");
        }
    }

    /**
     * Rebuilds the preview state the applied record was made from. Version 1 comes from the local
     * snapshot; version 2 requires the publication record on disk to match the stored publication,
     * then decodes the stored config over the imported state together with the exclusions
     * collected from resource originals. An incomplete decode scan throws, so saveUnified stops
     * before saving a partially decoded state.
     */
    public static InteractionPreviewState readBaseline(File root, JSONObject applied) throws Exception {
        if (applied.getInt("version") == 1) return LocalInteractionPlayback.readSnapshot(root, applied);
        String snapshot = ImportedPublicationPlayback.readRecord(root);
        if (snapshot == null || !AccountPlaybackClient.sameConfig(new JSONObject(snapshot),
                new JSONObject(applied.getString("publication")))) {
            throw new IOException("idle_publication_changed");
        }
        InteractionPreviewState state = new ImportedPublicationPlayback(root, snapshot,
                applied.getString("selected"), applied.getString("config")).previewState();
        LinkedHashMap<String, Set<String>> clips = new LinkedHashMap<>();
        HashSet<String> removed = new HashSet<>();
        if (AccountResourceOriginals.hasOriginals(root)) {
            AccountResourceOriginals.collectPlaybackExclusions(
                    root, PetIdentity.resolve(root, ""), clips, removed);
        }
        InteractionPreviewState decoded = InteractionPreviewCodec.decode(
                applied.getString("config"), state, clips, removed);
        if (!decoded.scanComplete) throw new IOException("idle_playback_baseline_incomplete");
        return decoded;
    }

    private static Scope scope(Context context, PetRecord account, File root, String appearance) throws Exception {
        return scope(context, account, root, appearance, false);
    }

    /**
     * Builds and authorizes a Scope: the account must match the active session and its name must
     * equal the session's user id; the root must be an existing directory; co_create_manifest.json
     * must exist and name this pet and this user as creator; the appearance must be listed in its
     * assets and pass checkAppearance. Any failure throws, so a returned Scope always describes a
     * package owned by the session user.
     */
    private static Scope scope(Context context, PetRecord account,
            File root, String appearance, boolean shareIntegrity) throws Exception {
        UserSessionManager manager = UserSessionManager.getInstance();
        if (account == null || !manager.matchesSession(account)) throw new IOException("idle_account_changed");
        String user = account.name; String current = manager.requireUserId(context);
        if (!user.equals(current)) throw new IOException("idle_account_changed");
        if (root == null) throw new IOException("idle_missing_package");
        File top = root.getCanonicalFile(); if (!top.isDirectory()) throw new IOException("idle_missing_package");
        // These files are only passed through exact, so an alias among them rejects the package
        // even though they are not read here.
        for (String name : new String[]{"pet.json", "share_manifest.json",
                "publication.json", "publication.json.bak"}) {
            exact(top, new File(top, name));
        }
        JSONObject manifest = read(top, new File(top, "co_create_manifest.json"));
        String pet = AssetIds.requireServerId(PetIdentity.resolve(top, ""));
        if (!pet.equals(manifest.optString("pet_id"))
                || !user.equals(manifest.optString("creator_user_id"))) {
            throw new IOException("idle_owned_package_required");
        }
        String service = AssetIds.requireServerId(appearance);
        JSONObject assets = manifest.optJSONObject("assets");
        if (assets == null || assets.optJSONObject(service) == null) throw new IOException("idle_unknown_appearance");
        LocalInteractionPlayback.checkAppearance(top, service);
        String authorizedUser = current; String authorizedPet = pet;
        return new Scope(top, manifest, authorizedUser, authorizedPet, service,
                selectionKey(authorizedUser, authorizedPet, service));
    }

    /**
     * Reads a JSON object of at most 4 MiB through exact. The size test runs before each chunk is
     * appended, so a file of exactly 4194304 bytes is accepted and one byte more throws
     * idle_metadata_oversized.
     */
    private static JSONObject read(File root, File file) throws Exception {
        file = exact(root, file);
        if (!file.isFile() || !file.canRead()) throw new IOException("idle_metadata_missing");
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[4096]; int read;
            while ((read = input.read(data)) != -1) {
                if (output.size() + read > 4 * 1024 * 1024) throw new IOException("idle_metadata_oversized");
                output.write(data, 0, read);
            }
            // Decoded as UTF-8; content that is not a JSON object throws JSONException.
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /** Records a failed local save, if any, and releases the waiting save thread. */
    public static void onSaveComplete(Exception[] failureRef, CountDownLatch latch,
            InteractionPreviewState state, InlinePlaybackSession.SaveResult saveResult,
            Exception lastFailure) {
        reportSaveResult(failureRef, latch, state, saveResult, lastFailure);
    }
}
