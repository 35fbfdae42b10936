/*
 * Reads the server's ready-pet catalog and per-pet authority documents for the signed-in account,
 * validates every payload, and fills and commits a stage directory that holds a pet's resources. A
 * Scope captures the application context, the account, a fixed base URL, the journal's disk scope
 * and the session token, and almost every step calls check(), so work stops with
 * "ready_scope_changed" once the current session no longer matches that account. A typical path is
 * capture, then listReady to page the catalog, then fetchAuthority for one item, then
 * restoreIntoStage to fill a disposable stage, and finally commitStageIfChanged to swap the stage
 * in through the commit journal under the account lock. All HTTP goes through one shared client
 * that does not follow redirects and limits each whole call to 180 seconds.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountReadyResources {
    /**
     * With redirects disabled, a 3xx answer is not followed and fails isSuccessful in get, so it
     * surfaces as an ApiFailure instead of being read from another host.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(180, TimeUnit.SECONDS)
            .build();

    private AccountReadyResources() {
    }

    /**
     * Its fields are final and set once in the constructor, so the token and base URL stay fixed
     * for the scope's lifetime, and only the session match in check() can change.
     */
    public static final class Scope {
        public final Context context;
        public final PetRecord account;
        public final String environmentBase;
        private final AccountResourceCommitJournal.Scope disk;
        private final String bmobToken;

        /**
         * Order matters here: the disk scope is resolved and the session checked before the token
         * is read, and the session is checked again afterwards, so a token is never kept for an
         * account that stopped being current.
         */
        private Scope(Context context, PetRecord account) throws Exception {
            this.context = context.getApplicationContext();
            this.account = account;
            environmentBase = "https://api.service.example";
            disk = AccountResourceCommitJournal.accountScope(this.context, account);
            check();
            // A one-slot array lets the task given to runIfCurrent hand a value back. If
            // runIfCurrent returns false the constructor throws, and a null token becomes an empty
            // string.
            final String[] token = {""};
            if (!com.example.jishu_yanzheng.config.UserSessionManager.getInstance()
                    .runIfCurrent(account, new SingleArgTask(token, 1))) {
                throw new IOException("ready_scope_changed");
            }
            bmobToken = token[0] == null ? "" : token[0];
            check();
        }

        /**
         * Writes the current session token into slot 0 of the caller's array.
         */
        public static void fetchBmobToken(String[] token) {
            token[0] = com.example.jishu_yanzheng.config.UserSessionManager.getInstance()
                    .getCurrentSessionToken();
        }

        /**
         * Returns the token captured at construction, not a fresh one, and only after the session
         * has been confirmed to still match.
         */
        public String bmobToken() throws IOException {
            check();
            return bmobToken;
        }

        /**
         * environmentBase is assigned this same literal in the constructor, so in practice the
         * session match decides whether the scope is still valid.
         */
        public void check() throws IOException {
            if (!environmentBase.equals("https://api.service.example")
                    || !com.example.jishu_yanzheng.config.UserSessionManager.getInstance()
                            .matchesSession(account)) {
                throw new IOException("ready_scope_changed");
            }
        }

        public File normalize(File file) throws Exception {
            check();
            return disk.normalize(file);
        }

        /**
         * Ownership is proven in one of two ways. If resource_originals/account_scope.json exists,
         * it must name this base URL, owner and pet. Otherwise the account file must hold an
         * active creator or owner relation. A missing account file or relation fails as
         * "ready_local_owner_unproven".
         */
        public void requireOwned(File pet, String petId) throws Exception {
            check();
            final File root = normalize(pet);
            if (!petId.equals(PetIdentity.of(root))) throw new IOException("ready_local_pet_changed");
            final File local = new File(root, "resource_originals/account_scope.json");
            if (local.isFile()) {
                if (!matchesOwner(AccountResourceOriginals.read(local), environmentBase,
                        account.name, petId)) {
                    throw new IOException("ready_originals_owner_conflict");
                }
            } else if (!ownedRelation(accountRelation(context, account.name, petId), petId)) {
                throw new IOException("ready_local_owner_unproven");
            }
        }

        /**
         * The guarded action runs only through runIfCurrent. runGuarded catches its exceptions
         * into the error slot, and they are rethrown here after runIfCurrent returns. A false
         * result means the session switched, and the action's outcome is then not reported.
         */
        public void run(AccountResourceClient.Checked guarded) throws Exception {
            final Exception[] error = {null};
            if (!com.example.jishu_yanzheng.config.UserSessionManager.getInstance()
                    .runIfCurrent(account, new MultiArgTask(this, guarded, error, 1))) {
                throw new IOException("ready_scope_changed");
            }
            if (error[0] != null) throw error[0];
        }

        /**
         * Checking both before and after the action means a session switch during it becomes an
         * error even when the action itself succeeded. The catch block stores the first exception
         * thrown.
         */
        public static void runGuarded(Scope scope, AccountResourceClient.Checked guarded, Exception[] error) {
            try {
                scope.check();
                guarded.run();
                scope.check();
            } catch (Exception e) {
                error[0] = e;
            }
        }
    }

    /**
     * A null context or account is rejected before any Scope is built.
     */
    public static Scope capture(Context context, PetRecord account) throws Exception {
        if (context == null || account == null) throw new IOException("ready_scope_missing");
        return new Scope(context, account);
    }

    /**
     * No caching: each caller, such as listReady, fetchAuthority or restoreIntoStage, triggers its
     * own GET of the capabilities document.
     */
    public static JSONObject capabilities(Scope scope) throws Exception {
        final JSONObject value = get(scope, "/v1/account/resource-capabilities", null);
        AccountResourceOriginals.validateCapabilities(value);
        return value;
    }

    /**
     * limit must be between 1 and 100 and the cursor non-null and at most 4096 characters. An
     * empty cursor asks for the first page and leaves the parameter out, so limit 20 with cursor
     * "" becomes "?limit=20". The expected epoch is identity_registry_epoch, falling back to
     * epoch, and becomes "" when neither exists, which validatePage rejects.
     */
    public static JSONObject listReady(Scope scope, String cursor, int limit) throws Exception {
        final JSONObject capabilities = capabilities(scope);
        requireCatalogCapability(capabilities);
        if (limit < 1 || limit > 100 || cursor == null || cursor.length() > 4096) {
            throw new IOException("ready_page_query_invalid");
        }
        final Map<String, String> query = new LinkedHashMap<>();
        query.put("limit", String.valueOf(limit));
        if (!cursor.isEmpty()) query.put("cursor", cursor);
        return validatePage(get(scope, "/v1/account/ready-pets", query), limit,
                capabilities.optString("identity_registry_epoch", capabilities.optString("epoch")));
    }

    /**
     * validateItem has already proven that authority_path equals the canonical path for the pet
     * id, so the GET cannot be pointed at an arbitrary endpoint. The result is reparsed into a
     * deep copy before it is returned.
     */
    public static JSONObject fetchAuthority(Scope scope, JSONObject item) throws Exception {
        item = validateItem(item);
        if (!item.getBoolean("restorable")) throw new IOException("ready_product_not_restorable");
        requireCatalogCapability(capabilities(scope));
        final JSONObject authority = get(scope, item.getString("authority_path"), null);
        validateAuthority(authority, item);
        scope.check();
        return new JSONObject(authority.toString());
    }

    /**
     * Local ownership is proven both before and after the network fetch, so a change to the pet
     * directory during the request is caught. The item is built from the response's own
     * entity_ids, so validateAuthority here checks that the payload is consistent with itself
     * rather than matching a catalog entry.
     */
    public static JSONObject fetchOwnedPetAuthority(Scope scope, File pet, String petId) throws Exception {
        AssetIds.requireServerId(petId);
        scope.requireOwned(pet, petId);
        requireCatalogCapability(capabilities(scope));
        final JSONObject authority = get(scope, authorityPath(petId), null);
        final JSONObject item = new JSONObject().put("pet_id", petId).put("restorable", true)
                .put("entity_ids", authority.getJSONObject("entity_ids"))
                .put("authority_path", authorityPath(petId));
        validateAuthority(authority, item);
        scope.requireOwned(pet, petId);
        return new JSONObject(authority.toString());
    }

    /**
     * The call is accepted only when the HTTP status is 2xx and the envelope's body code is 200,
     * and then the "data" object is returned. For authentication, the app session token is used
     * when it is non-empty, otherwise the bmob token, and the request fails when neither is
     * available.
     */
    private static JSONObject get(Scope scope, String path, Map<String, String> query)
            throws Exception {
        scope.check();
        final String bmobToken = scope.bmobToken();
        final HttpUrl parsed = HttpUrl.parse(
                scope.environmentBase.replaceAll("/+$", "") + path);
        if (parsed == null) throw new IOException("ready_environment_invalid");
        final HttpUrl.Builder url = parsed.newBuilder();
        if (query != null) for (Map.Entry<String, String> item : query.entrySet()) {
            url.addQueryParameter(item.getKey(), item.getValue());
        }
        final Request.Builder request = new Request.Builder().url(url.build()).get()
                .header("Cache-Control", "no-cache").header("X-AMI-USER-ID", scope.account.name);
        if (!scope.account.appSessionToken.isEmpty()) {
            request.header("X-AMI-APP-SESSION-TOKEN", scope.account.appSessionToken);
        } else if (bmobToken == null || bmobToken.isEmpty()) {
            throw new IOException("ready_auth_unavailable");
        } else {
            request.header("X-AMI-BMOB-SESSION-TOKEN", bmobToken);
        }
        scope.check();
        // try-with-resources closes the response on every path. The check right after execute
        // catches a session switch that happened while the request was in flight.
        try (Response response = HTTP.newCall(request.build()).execute()) {
            scope.check();
            // A missing body is treated as "{}", whose code reads as 0, so it fails as an
            // ApiFailure with the default message "ready_read_failed".
            final JSONObject envelope = new JSONObject(response.body() == null ? "{}"
                    : response.body().string());
            if (!response.isSuccessful() || envelope.optInt("code") != 200) {
                throw new AccountResourceClient.ApiFailure(response.code(),
                        envelope.optString("message", "ready_read_failed"));
            }
            scope.check();
            return envelope.getJSONObject("data");
        }
    }

    /**
     * The journal commit runs only while the session is current, and its boolean result comes back
     * through a one-slot array because the task cannot return a value.
     */
    public static boolean commitStageIfChanged(
            Scope scope, File target, File stage, File backup, String petId, String oldHash)
            throws Exception {
        final boolean[] committed = {false};
        scope.run(new ResourceJob(committed, scope, target, stage, backup, petId, oldHash));
        return committed[0];
    }

    /**
     * Delegates to the disk-scope overload and rethrows checked exceptions unchecked through
     * sneaky, so callers that cannot declare throws can still use it.
     */
    public static void commitStageAndRecord(boolean[] committed, Scope scope, File target, File stage,
                                            File backup, String petId, String oldHash) {
        try {
            committed[0] = commitStageIfChanged(scope.disk, target, stage, backup, petId, oldHash);
        } catch (Exception error) {
            throw AccountReadyResources.<RuntimeException>sneaky(error);
        }
    }

    /**
     * Because T is inferred as RuntimeException at each call site, the cast erases away and any
     * checked Throwable escapes without being declared. The RuntimeException return type only lets
     * callers write "throw sneaky(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Holding accountLock for the whole method serializes commits for one account. oldHash works
     * as an optimistic check: the commit goes ahead only if the target still hashes to what the
     * caller saw.
     */
    public static boolean commitStageIfChanged(
            AccountResourceCommitJournal.Scope scope, File target, File stage, File backup,
            String petId, String oldHash) throws Exception {
        synchronized (scope.accountLock) {
            scope.guard.check();
            target = scope.normalize(target);
            stage = scope.normalize(stage);
            backup = scope.normalize(backup);
            AssetIds.requireServerId(petId);
            // The three paths must be distinct and the stage must already be a directory.
            if (target.equals(stage) || backup.equals(stage) || backup.equals(target)
                    || !stage.isDirectory()) {
                throw new IOException("ready_commit_paths_invalid");
            }
            final AccountResourceCommitJournal journal =
                    new AccountResourceCommitJournal(scope);
            // Any interrupted journal commit on the target is recovered first, so the identity and
            // hash checks below see a settled directory.
            journal.recoverTarget(target);
            if (!petId.equals(PetIdentity.of(stage))
                    || target.exists() && !petId.equals(PetIdentity.of(target))) {
                throw new IOException("ready_commit_pet_conflict");
            }
            AccountResourceOriginals.validatedManifest(stage, petId);
            AccountResourceOriginals.projectedCoManifest(stage, petId);
            // "ABSENT" stands for a missing target, so a first restore passes "ABSENT" as oldHash,
            // and any existing target then fails with "ready_commit_old_target_changed".
            final String targetHash = target.exists()
                    ? AccountResourceCommitJournal.treeHash(target) : "ABSENT";
            if (!targetHash.equals(oldHash)) {
                throw new IOException("ready_commit_old_target_changed");
            }
            // The backup path must be free before the journal is asked to use it.
            if (backup.exists()) throw new IOException("ready_commit_retained_path_occupied");
            final String stageHash = AccountResourceCommitJournal.treeHash(stage);
            scope.guard.check();
            // When the stage content is identical to the target, the method returns false without
            // touching the journal.
            if (targetHash.equals(stageHash)) return false;
            journal.commit(
                    "PACKAGE",
                    petId, target, target, stage, backup, oldHash);
            scope.guard.check();
            return true;
        }
    }

    // Writes pet.json and the co-create manifest into the stage when they are missing.
    static void seedStageManifests(File stage, String petId, JSONObject entityIds, Scope scope) {
        // Rethrows checked exceptions unchecked through sneaky so this can be called where checked
        // exceptions cannot be declared.
        try {
            seedMissingManifests(stage, petId, entityIds, scope);
        } catch (Exception error) {
            throw AccountReadyResources.<RuntimeException>sneaky(error);
        }
    }

    /**
     * Each file is written only when it is missing, so existing manifests are never overwritten.
     * Both files take default_asset_id from base_asset_id, and a missing key throws a
     * JSONException. The co-create manifest starts with empty assets, actions and image_assets.
     */
    private static void seedMissingManifests(
            File stage, String petId, JSONObject entityIds, Scope scope) throws Exception {
        if (!new File(stage, "pet.json").exists()) AccountResourceOriginals.write(
                new File(stage, "pet.json"),
                new JSONObject().put("id", petId).put("pet_id", petId)
                        .put("entity_ids", entityIds)
                        .put("default_asset_id", entityIds.getString("base_asset_id"))
                        .put("creator_user_id", scope.account.name)
                        .toString().getBytes(StandardCharsets.UTF_8));
        if (!new File(stage, "co_create_manifest.json").exists()) AccountResourceOriginals.write(
                new File(stage, "co_create_manifest.json"),
                new JSONObject().put("schema_version", 1).put("pet_id", petId)
                        .put("entity_ids", entityIds)
                        .put("default_asset_id", entityIds.getString("base_asset_id"))
                        .put("creator_user_id", scope.account.name)
                        .put("assets", new JSONObject())
                        .put("actions", new JSONArray())
                        .put("image_assets", new JSONArray()).toString()
                        .getBytes(StandardCharsets.UTF_8));
    }

    public static void restoreIntoStage(Scope scope, JSONObject restore, File stageDir,
                                        Set<String> excluded) throws Exception {
        scope.check();
        final File stage = scope.normalize(stageDir);
        final File cache = scope.context.getCacheDir().getCanonicalFile();
        // The stage is accepted if it lies inside the canonical cache directory or if its own name
        // starts with ".". For example, cache/x and files/.tmp pass, while files/pet is rejected.
        if (!stage.getPath().startsWith(cache.getPath() + File.separator)
                && !stage.getName().startsWith(".")) {
            throw new IOException("ready_requires_disposable_stage");
        }
        if (!stage.isDirectory() || excluded == null) {
            throw new IOException("ready_stage_or_exclusions_missing");
        }
        // The pet id comes from the payload itself and is checked against a synthesized item that
        // carries the canonical authority path.
        final String petId = AssetIds.requireServerId(
                restore.getJSONObject("artifact_originals").getString("pet_id"));
        validateAuthority(restore, new JSONObject().put("pet_id", petId)
                .put("entity_ids", restore.getJSONObject("entity_ids"))
                .put("authority_path", authorityPath(petId)).put("restorable", true));
        PrivateAssetSemantics.requireCapability(capabilities(scope));
        // An empty identity means a fresh stage, which any pet may fill; a stage that already
        // names another pet is refused.
        final String stagePet = PetIdentity.of(stage);
        if (!stagePet.isEmpty() && !petId.equals(stagePet)) {
            throw new IOException("ready_stage_pet_conflict");
        }
        final JSONObject entityIds = restore.getJSONObject("entity_ids");
        // Manifest seeding runs under the session guard before saveReady stores the restore
        // payload.
        scope.run(new ScopedTask(0, stage, entityIds, scope, petId));
        AccountResourceOriginals.saveReady(scope.context, stage, restore, scope.account);
        scope.check();
        // Exclusions already stored in the stage are merged with the caller's set, and the
        // combined set protects those ids in the sync step and when display caches are restored.
        final Set<String> protectedIds =
                AccountResourceOriginals.persistedExclusions(stage, petId);
        protectedIds.addAll(excluded);
        scope.run(new DeferredTask(stage, petId, protectedIds, 0));
        AccountResourceOriginals.restoreMissingDisplayCaches(
                scope.context, stage, scope.account, protectedIds);
        scope.check();
    }

    /**
     * The manifest is validated before the semantic indexes are projected, and checked exceptions
     * are rethrown unchecked.
     */
    public static void syncEntries(File stage, String petId, Set<String> protectedIds) {
        try {
            final JSONObject manifest = AccountResourceOriginals.validatedManifest(stage, petId);
            PrivateAssetSemantics.sortedIds(new JSONArray(protectedIds), manifest);
            AccountResourceOriginals.projectSemanticIndexes(stage, petId, protectedIds);
        } catch (Exception error) {
            throw AccountReadyResources.<RuntimeException>sneaky(error);
        }
    }

    public static void validateAuthority(JSONObject payload, JSONObject item) throws Exception {
        item = validateItem(item);
        final String petId = item.getString("pet_id");
        final JSONObject artifact = payload.getJSONObject("artifact_originals");
        // The artifact must use schema 1, name this pet, and declare "server" as its content
        // authority.
        if (artifact.optInt("schema_version") != 1
                || !petId.equals(artifact.optString("pet_id"))
                || !"server".equals(artifact.optString("content_authority"))) {
            throw new IOException("ready_originals_authority_conflict");
        }
        validateEntityIds(payload.getJSONObject("entity_ids"), petId);
        // Both sides are compared in canonical form, so key order does not matter, but any change
        // in ids makes the catalog entry and authority disagree.
        if (!AccountResourceClient.canonical(item.getJSONObject("entity_ids"))
                .equals(AccountResourceClient.canonical(payload.getJSONObject("entity_ids")))) {
            throw new IOException("ready_catalog_identity_changed");
        }
        // Each hash must be exactly 64 lowercase hex characters, the shape of a SHA-256 hex
        // digest. Uppercase or shorter values are rejected.
        for (String field : new String[]{"projection_hash", "semantics_hash"}) {
            if (!payload.getString(field).matches("[a-f0-9]{64}")) {
                throw new IOException("ready_catalog_hash_invalid");
            }
        }
        final JSONObject semantics = PrivateAssetSemantics.validateArtifact(
                payload.getJSONObject("artifact_semantics"), artifact);
        // Every artifact entity must have a semantics entry, which is checked by comparing counts.
        if (semantics.getJSONArray("entities").length()
                != artifact.getJSONArray("entities").length()) {
            throw new IOException("ready_semantics_incomplete");
        }
        final JSONObject entityIds = payload.getJSONObject("entity_ids");
        final JSONObject base = AccountResourceOriginals.find(artifact.getJSONArray("entities"),
                entityIds.getString("base_asset_id"));
        // The base id must resolve to an entity whose kind is appearance.
        if (base == null || !"appearance".equals(base.optString("kind"))) {
            throw new IOException("ready_base_unproven");
        }
        final JSONObject actions = entityIds.getJSONObject("action_ids");
        final Iterator<String> names = actions.keys();
        while (names.hasNext()) {
            final String actionId = actions.getString(names.next());
            final JSONObject action = AccountResourceOriginals.find(
                    artifact.getJSONArray("entities"), actionId);
            // Every action id must resolve to an entity whose kind is action and that belongs to
            // the base appearance.
            if (action == null || !"action".equals(action.optString("kind"))
                    || !entityIds.getString("base_asset_id")
                            .equals(action.optString("appearance_id"))) {
                throw new IOException("ready_action_role_unproven");
            }
        }
    }

    public static void validateEntityIds(JSONObject entityIds, String petId) throws Exception {
        validateEntityIds(entityIds, petId, true);
    }

    /**
     * The seen set starts with the pet id, so a base or action id equal to the pet id, or two
     * equal action ids, count as duplicates. For example, action_ids {walk:"b", run:"b"} fails on
     * the second "b". Action keys and values must both pass requireServerId.
     */
    private static void validateEntityIds(JSONObject entityIds, String petId,
                                          boolean requireInitialActions) throws Exception {
        if (entityIds.optInt("schema_version") != 1
                || !petId.equals(entityIds.optString("pet_id"))) {
            throw new IOException("ready_entity_ids_conflict");
        }
        final String base = AssetIds.requireServerId(entityIds.getString("base_asset_id"));
        final HashSet<String> seen = new HashSet<>();
        seen.add(petId);
        if (!seen.add(base)) throw new IOException("ready_entity_ids_duplicate");
        final JSONObject actions = entityIds.getJSONObject("action_ids");
        // Only items that are not restorable may omit initial actions, because validateItem passes
        // restorable as this flag.
        if (requireInitialActions && actions.length() == 0) {
            throw new IOException("ready_initial_actions_missing");
        }
        final Iterator<String> names = actions.keys();
        while (names.hasNext()) {
            final String key = AssetIds.requireServerId(names.next());
            if (!seen.add(AssetIds.requireServerId(actions.getString(key)))) {
                throw new IOException("ready_entity_ids_duplicate");
            }
        }
    }

    /**
     * All three fields must match exactly; the comparison is plain string equality.
     */
    public static boolean matchesOwner(JSONObject scope, String environmentBase, String owner,
                                       String petId) {
        return environmentBase.equals(scope.optString("base_url"))
                && owner.equals(scope.optString("owner"))
                && petId.equals(scope.optString("pet_id"));
    }

    /**
     * A relation counts as owned only when it is for this pet, is active, and has the role creator
     * or owner.
     */
    public static boolean ownedRelation(JSONObject relation, String petId) {
        return relation != null && petId.equals(relation.optString("pet_id"))
                && "active".equals(relation.optString("status"))
                && Arrays.asList("creator", "owner").contains(relation.optString("role"));
    }

    public static JSONObject accountRelation(Context context, String owner, String petId)
            throws Exception {
        return accountRelation(context.getFilesDir(), owner, petId);
    }

    public static JSONObject accountRelation(File filesDir, String owner, String petId)
            throws Exception {
        // Characters outside letters, digits, "_" and "-" become "_", so "a.b@c" maps to
        // account_a_b_c.json. Because different owners can map to the same file, its user_id must
        // equal the raw owner.
        final String safeOwner = owner.trim().replaceAll("[^A-Za-z0-9_-]", "_");
        if (safeOwner.isEmpty()) throw new IOException("ready_owner_missing");
        final File file = new File(filesDir.getCanonicalFile(),
                "account_data/account_" + safeOwner + ".json");
        // A missing file, a missing pet_relations object or a missing pet entry all return null.
        if (!file.isFile()) return null;
        final JSONObject json = AccountResourceOriginals.read(file);
        if (!owner.equals(json.optString("user_id"))) {
            throw new IOException("ready_account_file_conflict");
        }
        final JSONObject relations = json.optJSONObject("pet_relations");
        return relations == null ? null : relations.optJSONObject(petId);
    }

    public static void requireCatalogCapability(JSONObject capabilities) throws IOException {
        // Both the ready-artifacts schema and the semantics schema must be version 1.
        if (capabilities.optInt("ready_artifacts_schema_version") != 1
                || capabilities.optInt("artifact_semantics_schema_version") != 1) {
            throw new IOException("ready_catalog_capability_unavailable");
        }
    }

    public static JSONObject validateItem(JSONObject item) throws Exception {
        final String petId = AssetIds.requireServerId(item.getString("pet_id"));
        // restorable must be a real JSON boolean; the string "true" is rejected.
        if (!(item.get("restorable") instanceof Boolean)) {
            throw new IOException("ready_item_invalid");
        }
        validateEntityIds(item.getJSONObject("entity_ids"), petId, item.getBoolean("restorable"));
        if (!authorityPath(petId).equals(item.getString("authority_path"))) {
            throw new IOException("ready_item_invalid");
        }
        // Returns a reparsed copy, so later changes to the result do not reach the caller's
        // object.
        return new JSONObject(item.toString());
    }

    public static JSONObject validatePage(JSONObject page, int limit, String expectedEpoch)
            throws Exception {
        // A page must use schema 1 and carry the epoch read from the capabilities document; an
        // empty expected epoch always fails.
        if (page.optInt("schema_version") != 1 || expectedEpoch.isEmpty()
                || !expectedEpoch.equals(page.getString("identity_registry_epoch"))) {
            throw new IOException("ready_catalog_epoch_conflict");
        }
        final JSONArray items = page.getJSONArray("items");
        final HashSet<String> ids = new HashSet<>();
        // The page may hold up to limit items, and each must be valid and have a unique pet id.
        if (items.length() > limit) {
            throw new IOException("ready_catalog_page_over_limit");
        }
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = validateItem(items.getJSONObject(i));
            if (!ids.add(item.getString("pet_id"))) {
                throw new IOException("ready_catalog_duplicate_pet");
            }
        }
        // next_cursor is required and keeps the same 4096-character limit that listReady enforces,
        // so it can be passed straight back as the next cursor.
        if (page.getString("next_cursor").length() > 4096) {
            throw new IOException("ready_catalog_cursor_invalid");
        }
        return new JSONObject(page.toString());
    }

    /**
     * For example, pet id "p1" gives "/v1/account/pets/p1/resources/authority".
     */
    private static String authorityPath(String petId) {
        return "/v1/account/pets/" + petId + "/resources/authority";
    }
}
