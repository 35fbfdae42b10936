/*
 * Keeps each pet's server-delivered resource files under resource_originals and derives local
 * indexes and display caches from them. saveReady takes a per-package lock and clears leftover
 * stage and retained trees. It then resolves a delivery into a staged full copy of the tree,
 * checking every file's length and SHA-256, and hands that copy to the account commit journal
 * under the current session. Readers such as validatedManifest, originalFiles and
 * originalSemantics check the committed manifest before using any recorded path.
 * projectSemanticIndexes and restoreMissingDisplayCaches turn the originals into
 * co_create_manifest.json sticker entries and into missing cache files, writing through synced
 * temporary files.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.ui.SwitchFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "originals" of a pet package: the delivered resource files exactly as the server produced
 * them, kept under resource_originals/ and never changed once committed.
 * <pre>
 * resource_originals/manifest.json     {"schema_version":1,"pet_id","entities":[{"entity_id","kind",
 *                                       "appearance_id","parent_entity_id","role"?,...,"files":{
 *                                       "display"|"frames"|"export":[{"path","byte_size",
 *                                       "byte_sha256","mime_type"}]}}]}
 * resource_originals/&lt;entity&gt;/&lt;group&gt;/NNN.ext   the bytes
 * resource_originals/semantics/&lt;entity&gt;.json   the server's semantics entry of that entity
 * resource_originals/account_scope.json  {"schema_version":1,"base_url","owner","pet_id"}
 * </pre>
 * New deliveries are merged into a copy of the tree and published through the account commit
 * journal (operation ORIGINALS), so a crash leaves either the old or the new tree.
 */
public final class AccountResourceOriginals {
    /**
     * Directory name of the originals tree, relative to the package root; it is also the first
     * segment of every recorded path.
     */
    private static final String DIR = "resource_originals";
    /**
     * Stage and retained trees are siblings of resource_originals in the package root, named with
     * one of these prefixes plus a request id. isStageFile recognises them by prefix alone.
     */
    private static final String STAGE_PREFIX = ".resource_originals_stage_";
    private static final String RETAINED_PREFIX = ".resource_originals_retained_";
    /**
     * 8 MiB (8 * 1024 * 1024 = 8,388,608 bytes), the cap for every JSON file read through read.
     */
    private static final long MAX_JSON_BYTES = 8L * 1024L * 1024L;
    /**
     * Per-file cap shared with the inline originals. It bounds descriptor sizes, downloads, tree
     * copies and cache restores.
     */
    private static final long MAX_FILE_BYTES = InlineGenerationOriginals.MAX_BYTES;
    /**
     * One monitor per canonical package path, created on first use by computeIfAbsent and never
     * removed. Two File objects naming the same directory therefore lock the same object.
     */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();
    /**
     * Downloads get 180 seconds for the whole call. Redirects are not followed, so a 3xx answer is
     * not successful and download reports it as a failure.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .callTimeout(180, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    private AccountResourceOriginals() {
    }

    /**
     * The readiness gate of every generation upload: the account's session must be current and the
     * server must deliver originals (artifact_originals_schema_version 1). Returns the server's
     * capabilities, which callers check further (generation_delivery_schema_version).
     */
    public static JSONObject requireReady(Context context, PetRecord account) throws Exception {
        // The session scope is captured before the capabilities request, and check runs after it,
        // so a session that changes while the request is in flight fails here rather than
        // returning stale capabilities.
        AccountReadyResources.Scope scope = AccountReadyResources.capture(context, account);
        JSONObject capabilities = AccountReadyResources.capabilities(scope);
        scope.check();
        // Round-tripping through toString hands the caller a separate object built from the parsed
        // text.
        return new JSONObject(capabilities.toString());
    }

    /** Only an integral 1 passes; a missing key, 1.0 or "1" fail. */
    public static void validateCapabilities(JSONObject capabilities) throws Exception {
        // opt returns the parsed value itself. A JSON literal 1 arrives as Integer or Long, 1.0 as
        // Double and "1" as String. Example: a value of 2 passes the type test but fails because
        // longValue() is 2, not 1.
        Object raw = capabilities == null ? null : capabilities.opt("artifact_originals_schema_version");
        if ((!(raw instanceof Integer) && !(raw instanceof Long)) || ((Number) raw).longValue() != 1L) {
            throw new IOException("artifact_originals_capability_unavailable");
        }
    }

    public static boolean hasOriginals(File root) {
        // A directory without a manifest.json file counts as having no originals.
        return root != null && new File(root, DIR + "/manifest.json").isFile();
    }

    public static JSONObject read(File file) throws Exception {
        // The length test fails early; readBytes enforces the same limit again while reading,
        // which also covers a file that grows in between.
        if (!file.isFile() || file.length() > MAX_JSON_BYTES) throw new IOException("originals_json_missing_or_oversized");
        return new JSONObject(new String(readBytes(file, MAX_JSON_BYTES), StandardCharsets.UTF_8));
    }

    /** Writes through a synced temporary file and a rename; missing parents are created. */
    public static void write(File file, byte[] bytes) throws Exception {
        // The temporary file sits in the target's own directory, so the rename stays within one
        // file system.
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("originals_write_parent");
        File temporary = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(bytes);
            // Syncing before the rename puts the contents on disk before the new name becomes
            // visible, so readers see either the old file or the complete new one.
            out.getFD().sync();
        }
        // On a failed rename the temporary file is removed and the target keeps its previous
        // contents.
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IOException("originals_write_failed");
        }
    }

    /** The entity whose entity_id is id; null when there is none or no array. */
    public static JSONObject find(JSONArray entities, String id) {
        if (entities == null || id == null) return null;
        for (int index = 0; index < entities.length(); index++) {
            // Non-object elements are skipped, and the first entity with a matching id wins.
            JSONObject entity = entities.optJSONObject(index);
            if (entity != null && id.equals(entity.optString("entity_id"))) return entity;
        }
        return null;
    }

    /**
     * Resolves a relative path inside root. Empty, "." and ".." segments, backslashes, colons and
     * anything that leaves root through a link are refused. The file need not exist.
     */
    public static File safe(File root, String relative) throws Exception {
        // A leading slash, a backslash or a colon is refused before any segment is examined.
        if (relative == null || relative.isEmpty() || relative.startsWith("/")
                || relative.contains("\\") || relative.contains(":")) {
            throw new IOException("originals_path_invalid");
        }
        // The limit -1 keeps trailing empty strings, so "a/b/" and "a//b" both produce an empty
        // segment and are refused, as is "a/../b".
        for (String part : relative.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("originals_path_invalid");
        }
        File file = new File(root, relative);
        // The separator is appended so that a sibling such as "/data/rootX" does not pass as lying
        // under "/data/root".
        String base = root.getCanonicalPath() + File.separator;
        // The canonical test catches escapes through links. For an existing file, any difference
        // between its absolute and canonical forms means a link somewhere on its path, which is
        // refused even when the link stays inside root.
        if (!file.getCanonicalPath().startsWith(base)
                || file.exists() && !file.getAbsoluteFile().equals(file.getCanonicalFile())) {
            throw new IOException("originals_path_unsafe");
        }
        return file;
    }

    /**
     * Reads and checks resource_originals/manifest.json and returns it as stored, so its canonical
     * form equals the file's. Files are not opened here: a recorded file may have been deleted.
     */
    public static JSONObject validatedManifest(File root, String petId) throws Exception {
        // petId must pass the id check before it is compared with the manifest.
        AssetIds.requireServerId(petId);
        JSONObject manifest = read(new File(root, DIR + "/manifest.json"));
        // optInt yields 0 for a missing version, so a manifest without schema_version fails here.
        if (manifest.optInt("schema_version") != 1 || !petId.equals(manifest.optString("pet_id"))) {
            throw new IOException("originals_manifest_identity_conflict");
        }
        JSONArray entities = manifest.getJSONArray("entities");
        HashSet<String> ids = new HashSet<>();
        HashSet<String> paths = new HashSet<>();
        for (int index = 0; index < entities.length(); index++) {
            JSONObject entity = entities.getJSONObject(index);
            String id = AssetIds.requireServerId(entity.getString("entity_id"));
            String kind = entity.getString("kind");
            String appearance = AssetIds.requireServerId(entity.getString("appearance_id"));
            String parent = entity.getString("parent_entity_id");
            // An entity fails when its id is repeated or equals the pet id, when its kind is not
            // one of the three names, or when the appearance relation is broken. An appearance
            // must name itself as appearance_id and any other kind must not: an expression whose
            // appearance_id equals its own id is refused.
            if (!ids.add(id) || id.equals(petId)
                    || !("appearance".equals(kind) || "expression".equals(kind) || "action".equals(kind))
                    || "appearance".equals(kind) != id.equals(appearance)) {
                throw new IOException("originals_manifest_entity_invalid");
            }
            // An empty parent_entity_id is allowed; any other value must be a valid id.
            if (!parent.isEmpty()) AssetIds.requireServerId(parent);
            JSONObject groups = entity.getJSONObject("files");
            // Every entity needs at least one file group, and every group needs at least one file.
            if (groups.length() == 0) throw new IOException("originals_manifest_files_missing");
            for (Iterator<String> names = groups.keys(); names.hasNext(); ) {
                String group = names.next();
                JSONArray files = groups.getJSONArray(group);
                if (!("display".equals(group) || "frames".equals(group) || "export".equals(group))
                        || files.length() == 0) {
                    throw new IOException("originals_manifest_component_invalid");
                }
                for (int item = 0; item < files.length(); item++) {
                    JSONObject file = files.getJSONObject(item);
                    String path = file.getString("path");
                    // Each path must sit directly in resource_originals/<entity>/<group>/, be
                    // unique across the whole manifest, and carry a positive size and 64 lowercase
                    // hex digits. Example: "resource_originals/e1/display/000.png" passes, while
                    // "resource_originals/e1/display/a/000.png" fails the second-slash test.
                    if (!path.startsWith(DIR + "/" + id + "/" + group + "/") || !paths.add(path)
                            || path.indexOf('/', (DIR + "/" + id + "/" + group + "/").length()) >= 0
                            || file.getLong("byte_size") <= 0
                            || !file.getString("byte_sha256").matches("[a-f0-9]{64}")) {
                        throw new IOException("originals_manifest_file_invalid");
                    }
                    // safe additionally refuses recorded paths that reach outside root through a
                    // link.
                    safe(root, path);
                }
            }
        }
        return manifest;
    }

    /** The manifest as uploaded: a copy whose entities are sorted by entity id. */
    public static JSONObject normalizedManifest(JSONObject manifest) throws Exception {
        // The TreeMap orders by plain string comparison, so "e10" sorts before "e2". A repeated id
        // would keep only its last entity.
        TreeMap<String, JSONObject> sorted = new TreeMap<>();
        JSONArray entities = manifest.getJSONArray("entities");
        for (int index = 0; index < entities.length(); index++) {
            JSONObject entity = entities.getJSONObject(index);
            sorted.put(entity.getString("entity_id"), new JSONObject(entity.toString()));
        }
        // Every other top-level field of the manifest is carried into the copy unchanged.
        JSONObject result = new JSONObject(manifest.toString());
        return result.put("entities", new JSONArray(sorted.values()));
    }

    /**
     * co_create_manifest.json reduced to the fields a package transports, with its identity
     * checked against petId: pet_id, entity_ids (schema 1, same pet) and default_asset_id, which
     * falls back to the base asset.
     */
    public static JSONObject projectedCoManifest(File root, String petId) throws Exception {
        AssetIds.requireServerId(petId);
        JSONObject co = read(new File(root, PetIdentity.CO_CREATE_MANIFEST));
        JSONObject ids = co.getJSONObject("entity_ids");
        // A top-level pet_id is optional but must match when present. entity_ids must always carry
        // schema_version 1 and the same pet_id.
        if (co.has("pet_id") && !petId.equals(co.getString("pet_id"))
                || ids.optInt("schema_version") != 1 || !petId.equals(ids.optString("pet_id"))) {
            throw new IOException("originals_co_manifest_identity_conflict");
        }
        // base_asset_id is required and checked even when default_asset_id is present.
        String base = AssetIds.requireServerId(ids.getString("base_asset_id"));
        JSONObject result = new JSONObject();
        // Only these fields are copied; anything else in co_create_manifest.json is dropped from
        // the projection.
        for (String field : new String[]{"schema_version", "package_id", "entity_ids",
                "assets", "actions", "image_assets"}) {
            if (co.has(field)) result.put(field, co.get(field));
        }
        // pet_id and default_asset_id are written last, so they replace any copied values. A
        // missing default_asset_id falls back to the base asset, and either value must pass the id
        // check.
        return result.put("pet_id", petId).put("default_asset_id",
                AssetIds.requireServerId(co.optString("default_asset_id", base)));
    }

    /** One binding per entity, {"entity_id","files":{group:[paths]}}, for the assets index. */
    public static JSONArray bindings(JSONObject manifest) throws Exception {
        // Nothing is validated here; a missing entity_id, files or path throws a JSONException.
        JSONArray result = new JSONArray();
        JSONArray entities = manifest.getJSONArray("entities");
        for (int index = 0; index < entities.length(); index++) {
            JSONObject entity = entities.getJSONObject(index);
            JSONObject groups = entity.getJSONObject("files");
            JSONObject files = new JSONObject();
            for (Iterator<String> names = groups.keys(); names.hasNext(); ) {
                String group = names.next();
                JSONArray paths = new JSONArray();
                JSONArray items = groups.getJSONArray(group);
                for (int item = 0; item < items.length(); item++) {
                    paths.put(items.getJSONObject(item).getString("path"));
                }
                files.put(group, paths);
            }
            result.put(new JSONObject().put("entity_id", entity.getString("entity_id")).put("files", files));
        }
        return result;
    }

    /**
     * Every file an upload carries from resource_originals, keyed by package path: the recorded
     * files (which must exist with their recorded size) and the semantics entries of recorded
     * entities. account_scope.json stays local.
     */
    public static Map<String, File> originalFiles(File root, String petId) throws Exception {
        // Validation runs first, so every path below already has the recorded shape.
        JSONObject manifest = validatedManifest(root, petId);
        TreeMap<String, File> files = new TreeMap<>();
        JSONArray entities = manifest.getJSONArray("entities");
        for (int index = 0; index < entities.length(); index++) {
            JSONObject entity = entities.getJSONObject(index);
            JSONObject groups = entity.getJSONObject("files");
            for (Iterator<String> names = groups.keys(); names.hasNext(); ) {
                JSONArray items = groups.getJSONArray(names.next());
                for (int item = 0; item < items.length(); item++) {
                    JSONObject descriptor = items.getJSONObject(item);
                    File file = safe(root, descriptor.getString("path"));
                    // Only existence and size are checked here, not the SHA-256; a recorded file
                    // that is missing or has another length fails the whole listing.
                    if (!file.isFile() || file.length() != descriptor.getLong("byte_size")) {
                        throw new IOException("originals_file_missing");
                    }
                    // The TreeMap returns the package paths in sorted order.
                    files.put(descriptor.getString("path"), file);
                }
            }
            // A semantics entry is optional: one that does not exist is simply left out of the
            // map.
            File semantic = safe(root, pathOf(entity.getString("entity_id")));
            if (semantic.isFile()) files.put(pathOf(entity.getString("entity_id")), semantic);
        }
        return files;
    }

    /**
     * The server's semantics of the recorded entities, {"schema_version":1,"pet_id","entities"},
     * checked against the manifest. Entries of entities the manifest does not hold are ignored.
     */
    public static JSONObject originalSemantics(File root, JSONObject manifest) throws Exception {
        String petId = manifest.getString("pet_id");
        JSONArray result = new JSONArray();
        JSONArray entities = manifest.getJSONArray("entities");
        for (int index = 0; index < entities.length(); index++) {
            String id = entities.getJSONObject(index).getString("entity_id");
            File file = safe(root, pathOf(id));
            // Entities without a semantics file contribute nothing.
            if (!file.isFile()) continue;
            JSONObject entry = read(file);
            // The entry's own entity_id must agree with the file it was read from. A copy stored
            // under another entity's name is refused.
            if (!id.equals(entry.optString("entity_id"))) throw new IOException("originals_semantics_conflict");
            result.put(entry);
        }
        // The collected entries are wrapped in PrivateAssetSemantics.empty(petId) and passed with
        // the manifest to validateArtifact, whose result is returned.
        return PrivateAssetSemantics.validateArtifact(PrivateAssetSemantics.empty(petId)
                .put("entities", result), manifest);
    }

    /** Package path of an entity's semantics entry. */
    public static String pathOf(String entityId) {
        return DIR + "/semantics/" + entityId + ".json";
    }

    /** The lock object of one package (canonical path); all writers of its originals share it. */
    public static Object keyOf(String canonicalRoot) {
        // Each call yields a new object. A single lock per package comes from computeIfAbsent in
        // lockFor, which stores the first object made for a path and returns that one afterwards.
        return new Object();
    }

    private static Object lockFor(File root) throws IOException {
        // Canonicalising means relative or linked spellings of the same directory share one lock.
        // The lock only orders threads of this process.
        return LOCKS.computeIfAbsent(root.getCanonicalPath(), AccountResourceOriginals::keyOf);
    }

    /**
     * The ids the user removed from this pet, as persisted in private_asset_semantics.json
     * ("excluded_entity_ids"). A fresh, mutable set; empty when nothing is stored.
     */
    public static Set<String> persistedExclusions(File root, String petId) throws Exception {
        AssetIds.requireServerId(petId);
        File file = new File(root, PrivateAssetSemantics.FILE);
        // A missing private_asset_semantics.json means no exclusions, not an error.
        if (!file.isFile()) return new HashSet<>();
        JSONObject value = read(file);
        // A file that belongs to another pet is refused rather than read as empty.
        if (!petId.equals(value.optString("pet_id"))) throw new IOException("originals_exclusions_pet_conflict");
        return new HashSet<>(PrivateAssetSemantics.excludedIds(value));
    }

    /** Same as above; only exclusions of entities the manifest holds are kept. */
    public static Set<String> persistedExclusions(File root, JSONObject manifest) throws Exception {
        Set<String> ids = persistedExclusions(root, manifest.getString("pet_id"));
        // Example: stored exclusions {e1, x9} with only e1 in the manifest leave {e1}.
        ids.removeIf(id -> find(manifest.optJSONArray("entities"), id) == null);
        return ids;
    }

    /**
     * Turns the exclusions into what the playback editor removes: excluded appearances go to
     * removed whole; an excluded action, or one whose parent is excluded, goes to clips under its
     * appearance.
     */
    public static void collectPlaybackExclusions(File root, String petId,
            LinkedHashMap<String, Set<String>> clips, HashSet<String> removed) throws Exception {
        // Works only on a validated manifest, so kind, appearance_id and parent_entity_id are
        // present for every entity.
        JSONObject manifest = validatedManifest(root, AssetIds.requireServerId(petId));
        Set<String> excluded = persistedExclusions(root, manifest);
        JSONArray entities = manifest.getJSONArray("entities");
        for (int index = 0; index < entities.length(); index++) {
            JSONObject entity = entities.getJSONObject(index);
            String id = entity.getString("entity_id");
            String appearance = entity.getString("appearance_id");
            // Expressions are not collected here; only appearances and actions are.
            if ("appearance".equals(entity.getString("kind"))) {
                if (excluded.contains(id)) removed.add(id);
            } else if ("action".equals(entity.getString("kind")) && (excluded.contains(id)
                    || excluded.contains(entity.getString("parent_entity_id")))) {
                // The clip set of an appearance is created on first use through computeIfAbsent.
                clips.computeIfAbsent(appearance, new SwitchFunction(5)).add(id);
            }
        }
    }

    /**
     * Commits a delivery's originals into root: every entity of delivery.artifact_originals with
     * its bytes, and the matching artifact_semantics entries. Bytes come from the delivery itself
     * (InlineGenerationOriginals), from a file already committed at the same path, or from the
     * descriptor's https "url"; each must match its recorded length and SHA-256. An entity that is
     * already committed must be identical. A delivery that adds nothing leaves the tree untouched.
     */
    public static void saveReady(Context context, File root, JSONObject delivery, PetRecord account)
            throws Exception {
        // The session scope and the journal scope are taken once, before the lock, and both are
        // used for the whole save.
        AccountReadyResources.Scope scope = AccountReadyResources.capture(context, account);
        AccountResourceCommitJournal.Scope disk = AccountResourceCommitJournal.accountScope(
                scope.context, account);
        // Normalising first means the lock, the staging and the journal all work on one form of
        // the root.
        File packageRoot = scope.normalize(root);
        synchronized (lockFor(packageRoot)) {
            // Cleanup runs under the lock before resolving, so a stage or retained tree left by an
            // earlier failure cannot sit next to the new one.
            removeStale(packageRoot, disk);
            ResolvedDelivery resolved = resolve(scope, packageRoot, delivery);
            // Nothing to add: no stage has been created, so there is nothing to clean up.
            if (resolved == null) return;
            try {
                final Exception[] errors = {null};
                // runIfCurrent returning false means the account is no longer current, which is
                // reported as originals_account_changed. Otherwise any error the task stored in
                // errors[0] is rethrown.
                if (!UserSessionManager.getInstance().runIfCurrent(account,
                        new DispatchTask(scope, packageRoot, resolved, disk, errors, 0))) {
                    throw new IOException("originals_account_changed");
                }
                if (errors[0] != null) throw errors[0];
            } finally {
                // Runs after success or failure alike, so the stage and retained trees of this
                // request do not stay behind.
                removeStale(packageRoot, disk);
            }
        }
    }

    /** What a delivery adds to a package: the staged tree, ready to be published. */
    public static final class ResolvedDelivery {
        /**
         * Pet id, the live resource_originals directory, the staged copy and the name reserved for
         * the replaced tree, as the journal needs them.
         */
        public final String petId;
        public final File target;
        public final File stage;
        public final File retained;
        /**
         * Tree hash of resource_originals before staging, or "ABSENT" when it did not exist.
         */
        public final String oldHash;

        ResolvedDelivery(String petId, File target, File stage, File retained, String oldHash) {
            this.petId = petId;
            this.target = target;
            this.stage = stage;
            this.retained = retained;
            this.oldHash = oldHash;
        }
    }

    /** Builds the merged tree beside resource_originals; null when the delivery adds nothing. */
    private static ResolvedDelivery resolve(AccountReadyResources.Scope scope, File root,
                                            JSONObject delivery) throws Exception {
        JSONObject originals = delivery == null ? null : delivery.optJSONObject("artifact_originals");
        // A delivery without an artifact_originals object, including a null delivery, is refused
        // outright.
        if (originals == null) throw new IOException("artifact_originals_missing");
        String petId = AssetIds.requireServerId(originals.getString("pet_id"));
        // Only schema 1 with content_authority "server" is accepted.
        if (originals.optInt("schema_version") != 1
                || !"server".equals(originals.optString("content_authority"))) {
            throw new IOException("artifact_originals_authority_conflict");
        }
        // The delivery must name the pet that the package root already belongs to.
        if (!petId.equals(PetIdentity.of(root))) throw new IOException("artifact_originals_pet_conflict");
        // The session is checked again before any bytes are fetched or staged.
        scope.check();
        File target = new File(root, DIR);
        // A tree that exists must already be valid; without one, an empty manifest for this pet
        // starts the merge.
        JSONObject current = target.exists() ? validatedManifest(root, petId)
                : new JSONObject().put("schema_version", 1).put("pet_id", petId).put("entities", new JSONArray());
        JSONObject accountScope = new JSONObject().put("schema_version", 1)
                .put("base_url", scope.environmentBase).put("owner", scope.account.name).put("pet_id", petId);
        File scopeFile = new File(target, "account_scope.json");
        // An existing account_scope.json must name this environment, account and pet; a package
        // committed by another owner is refused.
        if (scopeFile.isFile() && !AccountReadyResources.matchesOwner(read(scopeFile),
                scope.environmentBase, scope.account.name, petId)) {
            throw new IOException("artifact_originals_owner_conflict");
        }
        // Delivered entities in their local form; ids already committed are compared, not added.
        JSONArray delivered = originals.getJSONArray("entities");
        // An empty entity list is refused rather than treated as a no-op.
        if (delivered.length() == 0) throw new IOException("artifact_originals_empty");
        JSONArray added = new JSONArray();
        Map<String, byte[]> bytes = new LinkedHashMap<>();
        HashSet<String> seen = new HashSet<>();
        for (int index = 0; index < delivered.length(); index++) {
            JSONObject entity = delivered.getJSONObject(index);
            String id = AssetIds.requireServerId(entity.getString("entity_id"));
            if (!seen.add(id)) throw new IOException("artifact_originals_duplicate_entity");
            // localEntity fetches and verifies bytes even for entities that turn out to be
            // committed already, so a mismatch there fails the whole delivery.
            JSONObject local = localEntity(root, delivery, entity, bytes, scope);
            JSONObject existing = find(current.getJSONArray("entities"), id);
            if (existing == null) {
                added.put(local);
            } else if (!identity(existing).equals(identity(local))) {
                throw new IOException("artifact_originals_entity_conflict");
            }
        }
        JSONObject candidate = new JSONObject(current.toString());
        // New entities are appended after the committed ones in delivery order, not sorted.
        for (int index = 0; index < added.length(); index++) candidate.getJSONArray("entities").put(added.get(index));
        // Semantics entries are checked against the delivered originals and written per entity.
        Map<String, byte[]> semantics = new TreeMap<>();
        JSONObject artifactSemantics = delivery.optJSONObject("artifact_semantics");
        if (artifactSemantics != null) {
            // Semantics entries are validated against the merged entity list, so they may refer to
            // committed entities as well as new ones.
            JSONArray entries = PrivateAssetSemantics.validateArtifact(artifactSemantics,
                    new JSONObject().put("pet_id", petId).put("entities", candidate.getJSONArray("entities")))
                    .getJSONArray("entities");
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                String id = entry.getString("entity_id");
                // Only entries for entities of this delivery are written; entries about other
                // entities are skipped.
                if (find(delivered, id) == null) continue;
                byte[] value = AccountResourceClient.canonical(entry).getBytes(StandardCharsets.UTF_8);
                File existing = safe(root, pathOf(id));
                if (existing.isFile()) {
                    // An entity's semantics file is never rewritten: an existing one must be
                    // canonically equal to the delivered entry.
                    if (!AccountResourceClient.canonical(read(existing)).equals(new String(value, StandardCharsets.UTF_8))) {
                        throw new IOException("artifact_semantics_existing_conflict");
                    }
                } else {
                    semantics.put(pathOf(id), value);
                }
            }
        }
        // Nothing is staged when no entity or semantics file is new and account_scope.json already
        // exists. A missing scope file alone still forces a commit that writes it.
        if (added.length() == 0 && semantics.isEmpty() && scopeFile.isFile()) return null;
        // The stage is a full copy of the current tree plus the new files, as the journal publishes
        // whole trees.
        String request = AssetIds.newRequestId("ORIGINALS");
        File stage = new File(root, STAGE_PREFIX + request);
        File retained = new File(root, RETAINED_PREFIX + request);
        // The hash of the old tree is taken before copying and passed to the journal.
        String oldHash = target.exists() ? AccountResourceCommitJournal.treeHash(target) : "ABSENT";
        // The stage starts as a copy of the whole current tree, so files committed earlier
        // reappear in the published tree.
        if (target.exists()) copyTree(target, stage);
        else if (!stage.mkdirs()) throw new IOException("originals_stage_unavailable");
        for (int index = 0; index < added.length(); index++) {
            JSONObject groups = added.getJSONObject(index).getJSONObject("files");
            for (Iterator<String> names = groups.keys(); names.hasNext(); ) {
                JSONArray files = groups.getJSONArray(names.next());
                for (int item = 0; item < files.length(); item++) {
                    String path = files.getJSONObject(item).getString("path");
                    // The "resource_originals/" prefix is stripped to place the file inside the
                    // stage. Example: "resource_originals/e1/display/000.png" becomes
                    // stage/e1/display/000.png.
                    File out = new File(stage, path.substring(DIR.length() + 1));
                    // A file already in the stage was copied from the committed tree. That is also
                    // the only case in which originalBytes stored null for its path, so write
                    // never receives a null from bytes here.
                    if (!out.isFile()) write(out, bytes.get(path));
                }
            }
        }
        for (Map.Entry<String, byte[]> entry : semantics.entrySet()) {
            write(new File(stage, entry.getKey().substring(DIR.length() + 1)), entry.getValue());
        }
        // The merged manifest is written canonically, replacing the copied one.
        write(new File(stage, "manifest.json"), AccountResourceClient.canonical(candidate).getBytes(StandardCharsets.UTF_8));
        // The owner record is written only once, with the first committed delivery.
        if (!scopeFile.isFile()) {
            write(new File(stage, "account_scope.json"),
                    AccountResourceClient.canonical(accountScope).getBytes(StandardCharsets.UTF_8));
        }
        return new ResolvedDelivery(petId, target, stage, retained, oldHash);
    }

    /**
     * The local form of one delivered entity: its relation fields as delivered (appearance_id
     * defaults to the entity itself for an appearance, parent_entity_id to "") and one recorded
     * file per descriptor, whose verified bytes are put into bytes.
     */
    private static JSONObject localEntity(File root, JSONObject delivery, JSONObject entity,
            Map<String, byte[]> bytes, AccountReadyResources.Scope scope) throws Exception {
        String id = entity.getString("entity_id");
        // The entity is copied without its delivered files, which are rebuilt below in recorded
        // form.
        JSONObject local = new JSONObject(entity.toString());
        local.remove("files");
        // An appearance without appearance_id points at itself; other kinds get no default, so
        // validation rejects them later if the field is missing.
        if (!local.has("appearance_id") && "appearance".equals(local.optString("kind"))) local.put("appearance_id", id);
        if (!local.has("parent_entity_id")) local.put("parent_entity_id", "");
        JSONObject groups = entity.getJSONObject("files");
        JSONObject files = new JSONObject();
        for (Iterator<String> names = groups.keys(); names.hasNext(); ) {
            String group = names.next();
            JSONArray descriptors = groups.getJSONArray(group);
            JSONArray recorded = new JSONArray();
            for (int index = 0; index < descriptors.length(); index++) {
                JSONObject descriptor = descriptors.getJSONObject(index);
                // byte_length takes precedence over byte_size when both are present.
                long size = descriptor.has("byte_length") ? descriptor.getLong("byte_length") : descriptor.getLong("byte_size");
                String sha256 = descriptor.getString("byte_sha256");
                String mime = descriptor.optString("mime_type", "application/octet-stream");
                String prefix = DIR + "/" + id + "/" + group + "/";
                String path = descriptor.optString("path", "");
                // A delivered path is kept only if it sits directly under this entity's group.
                // Otherwise a name is generated from the position and MIME type. Example: index 2
                // of group frames of entity e1 as image/png becomes
                // "resource_originals/e1/frames/002.png".
                if (!path.startsWith(prefix) || path.indexOf('/', prefix.length()) >= 0) {
                    path = prefix + String.format(Locale.ROOT, "%03d", index) + extension(mime);
                }
                // The map holds null for a path whose committed file already matches.
                bytes.put(path, originalBytes(root, delivery, descriptor, id, group, index, path, size, sha256, scope));
                recorded.put(new JSONObject().put("path", path).put("byte_size", size)
                        .put("byte_sha256", sha256).put("mime_type", mime));
            }
            files.put(group, recorded);
        }
        return local.put("files", files);
    }

    private static byte[] originalBytes(File root, JSONObject delivery, JSONObject descriptor,
            String id, String group, int index, String path, long size, String sha256,
            AccountReadyResources.Scope scope) throws Exception {
        // Sizes outside 1 to MAX_FILE_BYTES and hashes that are not 64 lowercase hex digits are
        // refused before any bytes are sought.
        if (size <= 0 || size > MAX_FILE_BYTES || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("artifact_originals_descriptor_invalid");
        }
        File existing = safe(root, path);
        // A committed file with the same length and hash needs no new bytes; null tells resolve to
        // keep the copy in the stage.
        if (existing.isFile() && existing.length() == size && sha256.equals(AccountResourceClient.sha256(existing))) {
            return null;
        }
        // Inline bytes from the delivery are tried first; the descriptor's url is used only when
        // there are none.
        byte[] bytes = InlineGenerationOriginals.resolve(delivery, id, group, index);
        String url = descriptor.optString("url", "");
        // Only https URLs are fetched; any other url leaves bytes null and ends in
        // artifact_originals_bytes_unavailable.
        if (bytes == null && url.startsWith("https://")) bytes = download(url, size, scope);
        if (bytes == null) throw new IOException("artifact_originals_bytes_unavailable");
        // Fetched and inline bytes alike must match the recorded length and SHA-256 exactly.
        if (bytes.length != size || !sha256.equals(okio.ByteString.of(bytes).sha256().hex())) {
            throw new IOException("artifact_originals_bytes_mismatch");
        }
        return bytes;
    }

    private static byte[] download(String url, long size, AccountReadyResources.Scope scope) throws Exception {
        // The account name is always sent. The app session token is sent when it is non-empty;
        // otherwise the scope supplies a different session token under another header.
        Request.Builder request = new Request.Builder().url(url).get()
                .header("X-AMI-USER-ID", scope.account.name);
        if (scope.account.appSessionToken != null && !scope.account.appSessionToken.isEmpty()) {
            request.header("X-AMI-APP-SESSION-TOKEN", scope.account.appSessionToken);
        } else {
            request.header("X-AMI-BMOB-SESSION-TOKEN", scope.bmobToken());
        }
        try (Response response = HTTP.newCall(request.build()).execute()) {
            // The session is checked after the response arrives and before its body is read, so a
            // changed account stops the download.
            scope.check();
            if (!response.isSuccessful() || response.body() == null) {
                throw new AccountResourceClient.ApiFailure(response.code(), "artifact_originals_download_failed");
            }
            try (InputStream in = response.body().byteStream()) {
                // Reading stops with originals_file_too_large once the body exceeds the recorded
                // size. A shorter body is caught by the length comparison in originalBytes.
                return readStream(in, size);
            }
        }
    }

    /**
     * Publishes a resolved delivery under the session guard; errors go into errors[0]. The old
     * tree the journal retains is deleted once the new one is in place.
     */
    public static void commitDelivery(AccountReadyResources.Scope scope, File root,
            ResolvedDelivery delivery, AccountResourceCommitJournal.Scope disk, Exception[] errors) {
        try {
            // commitDelivery reports failures by storing them in errors[0] rather than throwing.
            scope.check();
            new AccountResourceCommitJournal(disk).commit("ORIGINALS", delivery.petId, root,
                    delivery.target, delivery.stage, delivery.retained, delivery.oldHash);
            // The manifest is validated again after publishing, so an invalid published tree is
            // reported as an error.
            validatedManifest(root, delivery.petId);
        } catch (Exception error) {
            errors[0] = error;
        }
    }

    /** What makes two forms of an entity the same original: relations and file bytes. */
    private static String identity(JSONObject entity) throws Exception {
        // missing relation fields, such as an absent role, become "" through optString, so absent
        // and empty compare equal.
        JSONObject value = new JSONObject();
        for (String field : new String[]{"kind", "appearance_id", "parent_entity_id", "role"}) {
            value.put(field, entity.optString(field));
        }
        JSONObject groups = entity.getJSONObject("files");
        JSONObject files = new JSONObject();
        for (Iterator<String> names = groups.keys(); names.hasNext(); ) {
            String group = names.next();
            JSONArray items = groups.getJSONArray(group);
            JSONArray hashes = new JSONArray();
            for (int item = 0; item < items.length(); item++) {
                // Each file contributes "<sha256>:<size>" in recorded order within its group. File
                // names and MIME types do not take part in the comparison.
                hashes.put(items.getJSONObject(item).getString("byte_sha256") + ":"
                        + items.getJSONObject(item).getLong("byte_size"));
            }
            files.put(group, hashes);
        }
        // The canonical string makes two entities equal exactly when these reduced forms match.
        return AccountResourceClient.canonical(value.put("files", files));
    }

    /**
     * Settles an interrupted commit of resource_originals first, so that no journal record names
     * a stage or retained tree any more; then deletes those left beside it.
     */
    private static void removeStale(File root, AccountResourceCommitJournal.Scope disk) {
        // The selector passed to listFiles decides which children of root count as stale.
        File[] stale = root.listFiles(new FileSelector(1));
        // With nothing stale the journal is not consulted at all.
        if (stale == null || stale.length == 0) return;
        try {
            AccountResourceCommitJournal journal = new AccountResourceCommitJournal(disk);
            // Recovery settles any interrupted ORIGINALS commit of this target before trees are
            // deleted, since an unsettled record may still need them.
            journal.recoverTarget(new File(root, DIR));
            for (File file : stale) {
                // Trees the journal still protects are kept.
                if (journal.protectsStage(file)) continue;
                boolean[] cleared = {false};
                clearFlags(cleared, file);
            }
        } catch (Exception ignored) {
            // An unsettled record keeps its trees for a later recovery.
        }
    }

    /**
     * Only directories with either prefix count; a plain file with such a name does not.
     */
    public static boolean isStageFile(File file) {
        return file.isDirectory() && (file.getName().startsWith(STAGE_PREFIX)
                || file.getName().startsWith(RETAINED_PREFIX));
    }

    /** Removes one leftover stage or retained tree; cleared[0] tells whether it is gone. */
    public static void clearFlags(boolean[] cleared, File stale) {
        // Deletion is best effort; cleared[0] is set from whether the tree still exists
        // afterwards.
        deleteTree(stale);
        cleared[0] = !stale.exists();
    }

    /** Adds the entity ids committed in root to ids; a failure goes into errors[0]. */
    public static void collectOriginals(File root, Set ids, Context context, Exception[] errors) {
        try {
            // A package without originals leaves ids unchanged and sets no error.
            if (!hasOriginals(root)) return;
            // The pet id comes from the package itself, so the manifest must belong to that pet.
            JSONArray entities = validatedManifest(root, AssetIds.requireServerId(PetIdentity.of(root)))
                    .getJSONArray("entities");
            for (int index = 0; index < entities.length(); index++) {
                ids.add(entities.getJSONObject(index).getString("entity_id"));
            }
        } catch (Exception error) {
            errors[0] = error;
        }
    }

    /**
     * Stages root into the store only while root is still owned by the scope's account: publish
     * runs the store's ledger step under the session (scope.run) after the ownership check.
     */
    public static void publishChecked(AccountReadyResources.Scope scope, File root, String petId,
                                      AccountResourceClient.Checked action) {
        try {
            // Checked exceptions from the task are rethrown unchanged through sneaky, without
            // being wrapped.
            scope.run(new ScopedTask(scope, root, petId, action, 1));
        } catch (Exception error) {
            throw AccountResourceOriginals.<RuntimeException>sneaky(error);
        }
    }

    public static void recordOriginal(AccountReadyResources.Scope scope, File root, String petId,
                                      AccountResourceClient.Checked action) {
        try {
            // Ownership of root is verified before the action runs; a failed check means the
            // action never runs.
            scope.requireOwned(root, petId);
            action.run();
        } catch (Exception error) {
            throw AccountResourceOriginals.<RuntimeException>sneaky(error);
        }
    }

    /** A stage publisher without a session guard: runs the ledger step as it is. */
    public static void publishStage(AccountResourceClient.Checked action) {
        try {
            // Unlike the other publishers there is no scope: the action runs directly and its
            // exceptions are rethrown unchanged.
            action.run();
        } catch (Exception error) {
            throw AccountResourceOriginals.<RuntimeException>sneaky(error);
        }
    }

    /**
     * A rewrite of co_create_manifest.json computed from the originals, committed only if the file
     * still holds what it was computed from.
     */
    public static final class PreparedIndex {
        final File file;
        /**
         * before is the string of the file as parsed when the index was prepared, or "" when the
         * file was absent; after is null when nothing needs writing.
         */
        final String before;
        final byte[] after;

        PreparedIndex(File file, String before, byte[] after) {
            this.file = file;
            this.before = before;
            this.after = after;
        }

        public void commit() throws Exception {
            // The file is re-read and compared with before, so a change in between, including its
            // creation or deletion, fails with originals_index_changed instead of being
            // overwritten.
            String now = file.isFile() ? read(file).toString() : "";
            if (!now.equals(before)) throw new IOException("originals_index_changed");
            // When after is null, commit only confirms that the file is unchanged.
            if (after != null) AiCoverStore.atomicWrite(file, after);
        }

        /** Checkpoint between preparing and committing an index; there is nothing to redo here. */
        public static void rebuild() {
        }
    }

    /**
     * Projects the originals into co_create_manifest.json's "sticker_assets": one entry per
     * expression (usage expression_static or sticker_static) with its appearance, name, display
     * cache file under expressions/ and, when exactly one animated sticker belongs to it, that
     * animation. Excluded ones are marked deleted. Other entries are kept as they are.
     */
    public static void projectSemanticIndexes(File root, String petId, Set<String> excluded) throws Exception {
        // Prepares and commits at once, with no ownership check or session guard.
        PreparedIndex index = prepareIndex(root, petId, excluded);
        index.commit();
    }

    public static void projectSemanticIndexes(AccountReadyResources.Scope scope, File root, String petId,
                                              Set<String> excluded) throws Exception {
        // Ownership is checked on the normalised root before preparing. The commit itself is
        // handed to scope.run wrapped in CallableJob.
        File owned = scope.normalize(root);
        scope.requireOwned(owned, petId);
        PreparedIndex index = prepareIndex(owned, petId, excluded);
        scope.run(new CallableJob(index, 0));
    }

    private static PreparedIndex prepareIndex(File root, String petId, Set<String> excluded) throws Exception {
        JSONObject manifest = validatedManifest(root, petId);
        // Semantics are read through originalSemantics, so only validated entries of recorded
        // entities reach the index.
        JSONObject semantics = originalSemantics(root, manifest);
        File file = new File(root, PetIdentity.CO_CREATE_MANIFEST);
        JSONObject co = file.isFile() ? read(file) : new JSONObject();
        // before is taken from the parsed object, matching how PreparedIndex.commit re-reads the
        // file.
        String before = file.isFile() ? co.toString() : "";
        JSONArray stickers = co.optJSONArray("sticker_assets");
        if (stickers == null) stickers = new JSONArray();
        JSONArray entities = manifest.getJSONArray("entities");
        JSONArray semanticEntities = semantics.getJSONArray("entities");
        for (int index = 0; index < entities.length(); index++) {
            JSONObject entity = entities.getJSONObject(index);
            String id = entity.getString("entity_id");
            JSONObject semantic = find(semanticEntities, id);
            // An entity without a semantics entry gets usage "", so it is skipped; past this
            // check, semantic is never null.
            String usage = semantic == null ? "" : semantic.getString("usage");
            if (!"expression_static".equals(usage) && !"sticker_static".equals(usage)) continue;
            String appearance = entity.getString("appearance_id");
            JSONObject entry = stickerEntry(stickers, id);
            // The first display file decides the cache extension. An expression without a display
            // group makes getJSONArray throw here.
            JSONObject display = entity.getJSONObject("files").getJSONArray("display").getJSONObject(0);
            // Existing source, file and status values are kept. Exclusion of the expression or of
            // its appearance forces "deleted", but a previously deleted entry that is no longer
            // excluded keeps its stored status.
            entry.put("id", id).put("entity_id", id).put("base_asset_id", appearance).put("usage", usage)
                    .put("source", entry.optString("source", "generated"))
                    .put("file", entry.optString("file", "expressions/" + id + extension(display.getString("mime_type"))))
                    .put("status", excluded.contains(id) || excluded.contains(appearance) ? "deleted"
                            : entry.optString("status", "active"));
            // A name already in the entry is never replaced by the semantic display_name.
            if (semantic.has("display_name") && !entry.has("name")) entry.put("name", semantic.getString("display_name"));
            JSONObject animated = null;
            int count = 0;
            // The scan counts actions whose parent is this expression, whose usage is
            // sticker_animated, that are not excluded and that have an export group.
            for (int other = 0; other < entities.length(); other++) {
                JSONObject candidate = entities.getJSONObject(other);
                JSONObject candidateSemantic = find(semanticEntities, candidate.getString("entity_id"));
                if ("action".equals(candidate.getString("kind")) && id.equals(candidate.getString("parent_entity_id"))
                        && candidateSemantic != null && "sticker_animated".equals(candidateSemantic.getString("usage"))
                        && !excluded.contains(candidate.getString("entity_id"))
                        && candidate.getJSONObject("files").has("export")) {
                    animated = candidate;
                    count++;
                }
            }
            // Only a single match is linked. Example: two qualifying actions give count 2, so any
            // earlier animated fields are removed.
            if (count == 1) {
                String animatedId = animated.getString("entity_id");
                // An unchanged animation keeps its stored fields. A new one is written with a .gif
                // file name whatever its export MIME type.
                if (!animatedId.equals(entry.optString("animated_entity_id"))) {
                    entry.put("animated_entity_id", animatedId).put("animated_file", "expressions/" + animatedId + ".gif");
                    JSONObject animatedSemantic = find(semanticEntities, animatedId);
                    if (animatedSemantic.has("display_name")) entry.put("animated_name", animatedSemantic.getString("display_name"));
                }
            } else {
                entry.remove("animated_entity_id");
                entry.remove("animated_file");
            }
        }
        // With no sticker entries and no sticker_assets key, nothing is written.
        if (stickers.length() == 0 && !co.has("sticker_assets")) return new PreparedIndex(file, before, null);
        JSONObject updated = new JSONObject(co.toString()).put("sticker_assets", stickers);
        // The rewrite is skipped when the serialised result equals the file as read.
        byte[] after = updated.toString().equals(before) ? null : updated.toString().getBytes(StandardCharsets.UTF_8);
        return new PreparedIndex(file, before, after);
    }

    private static JSONObject stickerEntry(JSONArray stickers, String id) throws Exception {
        for (int index = 0; index < stickers.length(); index++) {
            JSONObject entry = stickers.optJSONObject(index);
            // Entries are matched by entity_id, falling back to id for entries that lack it.
            if (entry != null && id.equals(entry.optString("entity_id", entry.optString("id")))) return entry;
        }
        JSONObject entry = new JSONObject();
        // A new entry is appended to the array it was looked up in, so the caller's sticker list
        // grows in place.
        stickers.put(entry);
        return entry;
    }

    public static void restoreMissingDisplayCaches(Context context, File root, PetRecord account) throws Exception {
        if (!hasOriginals(root)) return;
        // Without an explicit skip set, the persisted exclusions of the pet serve as the skip set.
        restoreMissingDisplayCaches(context, root, account,
                persistedExclusions(root, AssetIds.requireServerId(PetIdentity.of(root))));
    }

    /**
     * Rewrites from the verified originals every display cache that is missing: the pet's own
     * (restorePetCaches), then every one the sticker index names that is missing or empty: the
     * still under "file" and the animation under "animated_file". Entries that are deleted, or
     * whose ids are in skipped, are left alone.
     */
    public static void restoreMissingDisplayCaches(Context context, File root, PetRecord account,
                                                   Set<String> skipped) throws Exception {
        AccountReadyResources.Scope scope = AccountReadyResources.capture(context, account);
        File owned = scope.normalize(root);
        // Checked again on the normalised root, which is the form every later path is resolved
        // against.
        if (!hasOriginals(owned)) return;
        String petId = AssetIds.requireServerId(PetIdentity.of(owned));
        JSONObject manifest = validatedManifest(owned, petId);
        File coFile = new File(owned, PetIdentity.CO_CREATE_MANIFEST);
        JSONObject co = coFile.isFile() ? read(coFile) : new JSONObject();
        // The pet's own caches are restored before the sticker caches.
        restorePetCaches(scope, owned, manifest, co.optJSONObject("entity_ids"), skipped);
        JSONArray stickers = co.optJSONArray("sticker_assets");
        if (stickers == null) return;
        for (int index = 0; index < stickers.length(); index++) {
            JSONObject entry = stickers.optJSONObject(index);
            if (entry == null || "deleted".equals(entry.optString("status"))) continue;
            // Each entry names two caches: the still from the display group, and the animation
            // from the export group of animated_entity_id.
            String[][] caches = {{entry.optString("entity_id"), entry.optString("file"), "display"},
                    {entry.optString("animated_entity_id"), entry.optString("animated_file"), "export"}};
            for (String[] cache : caches) {
                JSONObject entity = find(manifest.getJSONArray("entities"), cache[0]);
                // Unknown entities, empty cache paths, skipped ids and entities lacking the needed
                // group are passed over.
                if (entity == null || cache[1].isEmpty() || skipped.contains(cache[0])
                        || !entity.getJSONObject("files").has(cache[2])) continue;
                File target = safe(owned, cache[1]);
                // A non-empty file at the cache path is left as it is.
                if (target.isFile() && target.length() > 0) continue;
                JSONObject original = entity.getJSONObject("files").getJSONArray(cache[2]).getJSONObject(0);
                File source = safe(owned, original.getString("path"));
                if (!source.isFile()) continue;
                byte[] bytes = readBytes(source, MAX_FILE_BYTES);
                // An original that no longer matches its recorded hash is skipped silently here,
                // whereas verifiedOriginal throws.
                if (!original.getString("byte_sha256").equals(okio.ByteString.of(bytes).sha256().hex())) continue;
                // The session is checked before each write.
                scope.check();
                write(target, bytes);
            }
        }
    }

    /**
     * The pet's files as the creator leaves them, where missing, from the verified originals:
     * preview.webp and base_transparent.webp from the default appearance's still, and each initial
     * action's frames under actions/&lt;role&gt;/ (001.webp on) with the action's manifest.json,
     * written last; images as lossless WebP, as the creator writes them.
     */
    private static void restorePetCaches(AccountReadyResources.Scope scope, File root, JSONObject manifest,
                                         JSONObject ids, Set<String> skipped) throws Exception {
        // Without entity_ids in co_create_manifest.json there is nothing to restore for the pet.
        if (ids == null) return;
        String base = ids.getString("base_asset_id");
        JSONArray entities = manifest.getJSONArray("entities");
        JSONObject appearance = find(entities, base);
        // The preview is rebuilt only when PetMediaFiles.preview finds none, and then both preview
        // and base_transparent get the same converted still.
        if (appearance != null && !skipped.contains(base) && PetMediaFiles.preview(root) == null) {
            byte[] still = PetMediaFiles.toLosslessWebp(verifiedOriginal(root,
                    appearance.getJSONObject("files").getJSONArray("display").getJSONObject(0)));
            scope.check();
            write(new File(root, PetMediaFiles.PREVIEW_WEBP), still);
            write(new File(root, PetMediaFiles.BASE_TRANSPARENT_WEBP), still);
        }
        JSONObject actions = ids.getJSONObject("action_ids");
        for (Iterator<String> roles = actions.keys(); roles.hasNext(); ) {
            String role = roles.next();
            String id = actions.getString(role);
            JSONObject action = find(entities, id);
            File dir = new File(root, "actions/" + role);
            // An existing actions/<role>/manifest.json marks the role as complete. A directory
            // with frames but no manifest is rewritten in full.
            if (action == null || skipped.contains(id) || !action.getJSONObject("files").has("frames")
                    || new File(dir, "manifest.json").isFile()) continue;
            JSONArray frames = action.getJSONObject("files").getJSONArray("frames");
            for (int index = 0; index < frames.length(); index++) {
                byte[] frame = PetMediaFiles.toLosslessWebp(verifiedOriginal(root, frames.getJSONObject(index)));
                scope.check();
                // Frames are numbered from 001. Example: three recorded frames become 001.webp,
                // 002.webp and 003.webp.
                write(new File(dir, String.format(Locale.ROOT, "%03d.webp", index + 1)), frame);
            }
            // The action manifest is written after all frames, so it only exists once every frame
            // has been written.
            write(new File(dir, "manifest.json"), new JSONObject().put("id", id).put("action_id", id)
                    .put("role", role).put("base_asset_id", base).put("status", "active")
                    .put("files", new JSONObject().put("dir", "actions/" + role)).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The bytes of a recorded file, checked against its recorded SHA-256. */
    private static byte[] verifiedOriginal(File root, JSONObject original) throws Exception {
        // The recorded path is resolved through safe, and reads are capped at MAX_FILE_BYTES.
        byte[] bytes = readBytes(safe(root, original.getString("path")), MAX_FILE_BYTES);
        if (!original.getString("byte_sha256").equals(okio.ByteString.of(bytes).sha256().hex())) {
            throw new IOException("originals_file_changed");
        }
        return bytes;
    }

    private static String extension(String mime) {
        // A null MIME type, like any unlisted one, gives ".bin".
        switch (mime == null ? "" : mime) {
            case "image/png": return ".png";
            case "image/webp": return ".webp";
            case "image/gif": return ".gif";
            case "image/jpeg": return ".jpg";
            default: return ".bin";
        }
    }

    private static void copyTree(File from, File to) throws Exception {
        if (from.isDirectory()) {
            // mkdirs fails when the target already exists, so each copy needs a fresh stage
            // directory.
            if (!to.mkdirs()) throw new IOException("originals_stage_unavailable");
            File[] children = from.listFiles();
            if (children == null) throw new IOException("originals_tree_unreadable");
            for (File child : children) copyTree(child, new File(to, child.getName()));
        } else {
            // Each file is copied through write, so it is synced. A file over MAX_FILE_BYTES makes
            // the copy fail.
            write(to, readBytes(from, MAX_FILE_BYTES));
        }
    }

    private static void deleteTree(File file) {
        // An unlistable directory is deleted without recursion. Failures are ignored, so part of a
        // tree may remain.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    private static byte[] readBytes(File file, long limit) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in, limit);
        }
    }

    private static byte[] readStream(InputStream in, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            // The limit is checked before each chunk is kept. Example: with a limit of 10, 8 bytes
            // already buffered and 5 more read, 13 exceeds 10 and the read fails. An empty stream
            // yields an empty array.
            if (out.size() + read > limit) throw new IOException("originals_file_too_large");
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable error) throws T {
        throw (T) error;
    }
}
