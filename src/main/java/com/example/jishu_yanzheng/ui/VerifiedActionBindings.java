/*
 * Builds a map of multi-frame action entries from a pet's validated original resource manifest and
 * its semantic declarations. It then reconciles that map with co_create_manifest.json, which
 * supplies role aliases, can drop entries whose status cannot be completed, and adds author and
 * time metadata, legacy frame timing and display names. load must run first, because get,
 * matching, declaredId and roleReferences read the entries, originalIds and roleIds it fills.
 * Before any timing file is read, its path is canonicalized and checked to lie inside the pet
 * root; a violation raises IOException with a short code.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.AiCoverStore;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.PersonalContentState;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.pet.PetAction;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Action entries of a pet that are verified against its original resource manifest. */
final class VerifiedActionBindings {
    /**
     * One action from the original manifest: canonical frame paths, per-frame durations in
     * milliseconds, and a declaration object that load and restrict enrich afterwards.
     */
    public static final class Entry {
        final String id;
        final String appearance;
        final String parent;
        final String[] frames;
        final int[] timing;
        final JSONObject declaration;
        /**
         * True once durations have come from the manifest, its semantics or an adopted legacy
         * source; while it is true, adoptLegacyTiming returns without changing timing.
         */
        private boolean timingKnown;
        final JSONObject product;
        final JSONObject semantic;

        /**
         * Throws IOException for fewer than two frames, for a durations array whose length differs
         * from the frame count, or for any non-positive duration. Durations from product win over
         * semantic ones. With neither, every frame gets 100 ms and timingKnown stays false, so
         * legacy timing can still replace it; for example, three frames with no durations give
         * timing {100, 100, 100}.
         */
        public Entry(File root, JSONObject product, JSONObject semantic) throws Exception {
            this.product = product;
            this.semantic = semantic;
            id = AssetIds.requireServerId(product.getString("entity_id"));
            appearance = AssetIds.requireServerId(product.getString("appearance_id"));
            parent = product.getString("parent_entity_id");
            JSONArray paths = product.getJSONObject("files").getJSONArray("frames");
            if (paths.length() < 2) {
                throw new IOException("original_action_multiframe_required:" + id);
            }
            JSONArray durations = product.optJSONArray("durations_ms");
            if (durations == null) durations = semantic.optJSONArray("durations_ms");
            if (durations != null && durations.length() != paths.length()) {
                throw new IOException("original_action_timing_invalid:" + id);
            }
            timingKnown = durations != null;
            frames = new String[paths.length()];
            timing = new int[frames.length];
            for (int i = 0; i < frames.length; i++) {
                // Resolved against the pet root and canonicalized, so matching can compare a
                // frame's parent folder with a canonical folder.
                frames[i] = new File(root, paths.getJSONObject(i).getString("path")).getCanonicalPath();
                timing[i] = durations == null ? 100 : durations.getInt(i);
                if (timing[i] <= 0) throw new IOException("original_action_timing_invalid:" + id);
            }
            // base_asset_id and appearance_id both carry the appearance id, and status starts as
            // ready.
            declaration = new JSONObject()
                    .put("id", id)
                    .put("base_asset_id", appearance)
                    .put("appearance_id", appearance)
                    .put("parent_entity_id", parent)
                    .put("status", "ready");
            if (product.has("role")) declaration.put("role", product.get("role"));
            for (String key : new String[] {"created_by", "submitted_by"}) {
                // The product value wins; the semantic value is used only when product lacks the
                // key, and an empty result is not written.
                String value = product.optString(key, semantic.optString(key));
                if (!value.isEmpty()) declaration.put(key, value);
            }
        }
        /**
         * Hands the action copies of both arrays, so later timing changes on this entry do not
         * reach an action already built; the first frame's duration serves as the base interval.
         */
        public PetAction action(boolean loop) {
            return new PetAction(frames.clone(), timing[0], loop, PetAction.SourceType.FILE, timing.clone());
        }
        /**
         * Fills timing from a legacy declaration, either per-frame durations_ms or a single
         * interval_ms (else frame_interval_ms) applied to every frame. Does nothing when timing is
         * already known or when there are no durations and the interval is not positive.
         */
        public void adoptLegacyTiming(JSONObject declaration) throws Exception {
            if (timingKnown) return;
            JSONArray durations = declaration.optJSONArray("durations_ms");
            int interval = declaration.optInt("interval_ms", declaration.optInt("frame_interval_ms", 0));
            // The raw JSON value is kept so the loop can check its type, which the int returned by
            // optInt does not reveal.
            Object rawInterval = declaration.has("interval_ms")
                    ? declaration.opt("interval_ms") : declaration.opt("frame_interval_ms");
            if (durations == null && interval <= 0) return;
            if (durations != null && durations.length() != frames.length) {
                throw new IOException("original_action_cache_timing_invalid:" + id);
            }
            for (int i = 0; i < timing.length; i++) {
                Object value = durations == null ? rawInterval : durations.get(i);
                // Each value must be a Number with no fractional part and must be above zero. 80
                // and 80.0 pass; 80.5 fails because intValue gives 80, which differs from 80.5; 0
                // and non-numbers also fail. Any failure throws.
                if (!(value instanceof Number)
                        || ((Number) value).intValue() != ((Number) value).doubleValue()
                        || ((Number) value).intValue() <= 0) {
                    throw new IOException("original_action_cache_timing_invalid:" + id);
                }
                timing[i] = ((Number) value).intValue();
            }
            // Set only after every frame has passed, so later sources stop being tried.
            timingKnown = true;
        }
    }

    /**
     * Canonical pet root; every containment check compares a path against root.getPath() plus a
     * separator.
     */
    final File root;
    final String pet;
    /**
     * Entries keyed by entity id, in manifest order; restrict may remove some of them.
     */
    final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Every entity id in the original manifest, of any kind, so resolveReference never remaps a
     * real id and load never accepts one as a role alias.
     */
    private final Set<String> originalIds = new HashSet<>();
    /**
     * Maps a role name starting with ACT_ to the id of the single entry that carries that role on
     * the co-create base appearance.
     */
    private final Map<String, String> roleIds = new LinkedHashMap<>();

    private VerifiedActionBindings(File root, String pet) { this.root = root; this.pet = pet; }

    /**
     * Ignores its key and always returns a new, empty, insertion-ordered map; roleReferences uses
     * it as a computeIfAbsent factory.
     */
    public static Map<String, String> newAppearanceMap(String key) {
        return new LinkedHashMap<>();
    }

    /**
     * Throws original_action_pet_conflict when the pet id does not equal the identity read from
     * the root. When there are no originals, the result has no entries and the co-create manifest
     * is never read.
     */
    public static VerifiedActionBindings load(File root, String pet) throws Exception {
        root = root.getCanonicalFile();
        if (!AssetIds.requireServerId(pet).equals(PetIdentity.of(root))) {
            throw new IOException("original_action_pet_conflict");
        }
        VerifiedActionBindings bridge = new VerifiedActionBindings(root, pet);
        if (!AccountResourceOriginals.hasOriginals(root)) return bridge;
        JSONObject manifest = AccountResourceOriginals.validatedManifest(root, pet);
        JSONObject semantics = AccountResourceOriginals.originalSemantics(root, manifest);
        Set<String> excluded = AccountResourceOriginals.persistedExclusions(root, manifest);
        JSONArray entities = manifest.getJSONArray("entities");
        JSONArray semanticEntities = semantics.getJSONArray("entities");
        for (int i = 0; i < entities.length(); i++) {
            JSONObject product = entities.getJSONObject(i);
            // Recorded before the kind check, so ids of non-action entities also count as
            // original.
            bridge.originalIds.add(product.getString("entity_id"));
            if (!"action".equals(product.getString("kind"))) continue;
            String id = product.getString("entity_id");
            String appearance = product.getString("appearance_id");
            // An action is skipped when its own id, its appearance or its parent appears in the
            // persisted exclusions.
            if (excluded.contains(id) || excluded.contains(appearance)
                    || excluded.contains(product.getString("parent_entity_id"))) continue;
            JSONObject declaration = null;
            // There is no break, so if several semantic entities share the id, the last one wins.
            for (int j = 0; j < semanticEntities.length(); j++) {
                if (id.equals(semanticEntities.getJSONObject(j).getString("entity_id"))) {
                    declaration = semanticEntities.getJSONObject(j);
                }
            }
            // A missing declaration, or one with a different appearance, aborts the whole load;
            // the usage and frames checks below only skip the action.
            if (declaration == null || !appearance.equals(declaration.getString("appearance_id"))) {
                throw new IOException("original_action_semantics_missing:" + id);
            }
            String usage = declaration.getString("usage");
            if (!("interaction_action".equals(usage) || "sticker_animated".equals(usage))) {
                continue;
            }
            // Actions without a frames entry are skipped here, but a frames array with fewer than
            // two items makes Entry throw.
            if (!product.getJSONObject("files").has("frames")) continue;
            bridge.entries.put(id, new Entry(root, product, declaration));
        }
        JSONObject co = AiCoverStore.readManifest(new File(root, "co_create_manifest.json"));
        JSONObject entityIds = co.optJSONObject("entity_ids");
        JSONObject actionIds = entityIds == null ? null : entityIds.optJSONObject("action_ids");
        // Role aliases are read only from schema version 1 data whose pet_id is this same pet.
        if (entityIds != null
                && entityIds.optInt("schema_version") == 1
                && pet.equals(entityIds.optString("pet_id"))
                && actionIds != null) {
            for (Iterator<String> keys = actionIds.keys(); keys.hasNext();) {
                String role = keys.next();
                Object value = actionIds.get(role);
                // A role key must start with ACT_, must not equal an original entity id, and must
                // map to a string id.
                if (!role.startsWith("ACT_") || bridge.originalIds.contains(role)
                        || !(value instanceof String)) continue;
                Entry entry = bridge.entries.get(value);
                // The target entry must declare this role itself and must sit on the co-create
                // base appearance.
                if (entry == null || !role.equals(entry.product.optString("role"))
                        || !entry.appearance.equals(entityIds.optString("base_asset_id"))) continue;
                // Counts manifest actions with this role on the same appearance, whether excluded
                // or not, and keeps the alias only when exactly one exists. Example: two actions
                // both declaring ACT_wave on appearance A1 give carriers 2, so ACT_wave stays
                // unmapped.
                int carriers = 0;
                for (int j = 0; j < entities.length(); j++) {
                    JSONObject product = entities.getJSONObject(j);
                    if ("action".equals(product.optString("kind"))
                            && role.equals(product.optString("role"))
                            && entry.appearance.equals(product.optString("appearance_id"))) carriers++;
                }
                if (carriers == 1) bridge.roleIds.put(role, entry.id);
            }
        }
        // Must follow the role loop, because restrict resolves aliases through declaredId; it may
        // remove entries, so only the surviving entries are named below.
        restrict(bridge, co);
        for (Entry entry : bridge.entries.values()) {
            // A one-slot array lets the recursive collectName hand back its best match.
            JSONObject[] name = new JSONObject[] {null};
            collectName(co, "", entry.id, actionIds, name);
            entry.declaration.put("name", ActionDisplayNamePolicy.label(
                    name[0], humanNames(entry.semantic), entry.product, actionIds));
        }
        return bridge;
    }
    /**
     * Walks the whole tree depth first. key is the property name the node was stored under, or
     * empty for array items and the root. A node matches when it is stored under the entry id,
     * declares that id, maps to it through the action id table, or names it as animated_entity_id.
     */
    private static void collectName(Object node, String key, String id, JSONObject co,
                                    JSONObject[] found) throws Exception {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) collectName(array.get(i), "", id, co, found);
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // id wins over action_id, and action_id wins over entity_id.
            String declared = object.optString("id", object.optString("action_id",
                    object.optString("entity_id")));
            if (id.equals(key) || id.equals(declared)
                    || (co != null && id.equals(co.optString(declared)))
                    || id.equals(object.optString("animated_entity_id"))) {
                JSONObject candidate = humanNames(object);
                boolean present = false;
                for (String field : new String[] {"name", "title", "label",
                        "display_name", "animated_name"}) {
                    present |= !candidate.optString(field).trim().isEmpty();
                }
                // The first match with any non-blank name field is kept. A later match replaces it
                // only when its name_source is user, so a user name beats any other, and the last
                // user name found wins.
                if (present && (found[0] == null || "user".equals(
                        candidate.optString("name_source")))) {
                    found[0] = candidate;
                }
            }
            // Children are searched even after a match, so a nested node can still supply the
            // name.
            for (Iterator<String> children = object.keys(); children.hasNext();) {
                String child = children.next();
                Object value = object.get(child);
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    collectName(value, child, id, co, found);
                }
            }
        }
    }
    /**
     * Returns a deep copy built by re-parsing, so removals never touch the source. Drops name,
     * title, label and display_name when the policy marks the trimmed value as technical; unless
     * name_source is user, it also drops them when the value is one of three generic labels.
     * animated_name is never filtered.
     */
    private static JSONObject humanNames(JSONObject source) throws Exception {
        JSONObject result = new JSONObject(source.toString());
        boolean user = "user".equals(source.optString("name_source"));
        for (String field : new String[] {"name", "title", "label", "display_name"}) {
            String value = source.optString(field).trim();
            if (ActionDisplayNamePolicy.technical(value)
                    || (!user && Arrays.asList(
                    "动作", "互动动作", "动态表情").contains(value))) {
                result.remove(field);
            }
        }
        return result;
    }
    /**
     * Walks the co-create manifest depth first and applies each node that refers to an entry. A
     * node whose status cannot be completed removes the entry; otherwise its non-empty metadata
     * overwrites the declaration.
     */
    private static void restrict(VerifiedActionBindings bindings, Object node) throws Exception {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) restrict(bindings, array.get(i));
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            String id = object.optString("id", object.optString("action_id", ""));
            // Only ids already present in entries, or a role alias repeated as the node's own
            // role, go through declaredId, which may turn the alias into its owner's id and checks
            // that id and action_id agree.
            if (bindings.entries.containsKey(id)
                    || (id.equals(object.optString("role")) && bindings.roleIds.containsKey(id))) {
                id = bindings.declaredId(object);
            }
            Entry current = bindings.entries.get(id);
            if (current != null) {
                if (!PersonalContentState.canBeCompleted(object.optString("status", ""))) {
                    bindings.entries.remove(id);
                } else {
                    for (String field : new String[] {"created_by", "submitted_by", "created_at",
                            "updated_at", "category"}) {
                        if (!object.has(field)) continue;
                        // An author field may fill an empty slot, but it must not differ from a
                        // non-empty one; a clash throws original_action_author_conflict.
                        if (("created_by".equals(field) || "submitted_by".equals(field))
                                && !object.optString(field).isEmpty()
                                && !current.declaration.optString(field).isEmpty()
                                && !object.optString(field).equals(current.declaration.optString(field))) {
                            throw new IOException("original_action_author_conflict:" + id);
                        }
                        if (!object.optString(field).isEmpty()) {
                            current.declaration.put(field, object.get(field));
                        }
                    }
                }
                // Runs for the matched entry in both branches, and changes timing only while
                // timing is still unknown.
                current.adoptLegacyTiming(object);
            }
            // Recursion covers nested objects and arrays; once an entry is removed, later nodes
            // with its id find nothing.
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                Object child = object.get(keys.next());
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    restrict(bindings, child);
                }
            }
        }
    }
    /**
     * Requires the legacy folder to be canonical already, meaning its absolute path equals its
     * canonical path, and to lie strictly inside the root. Its own manifest.json is read first,
     * then app_idle_metadata.json two levels up; because adoptLegacyTiming stops once timing is
     * known, the first usable source wins.
     */
    public void adoptTiming(Entry entry, File legacyDirectory) throws Exception {
        File canonical = legacyDirectory.getCanonicalFile();
        if (!legacyDirectory.getAbsoluteFile().equals(canonical)
                || !canonical.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("original_action_cache_outside_pet");
        }
        legacyDirectory = canonical;
        File own = new File(legacyDirectory, "manifest.json");
        if (own.isFile()) entry.adoptLegacyTiming(readTiming(own));
        // The grandparent may be the root itself but must not lie outside it.
        File categoryDirectory = legacyDirectory.getParentFile().getParentFile();
        if (!categoryDirectory.equals(root)
                && !categoryDirectory.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("original_action_timing_outside_pet");
        }
        File idle = new File(categoryDirectory, "app_idle_metadata.json");
        if (idle.isFile()) {
            JSONObject source = readTiming(idle);
            JSONObject actions = source.optJSONObject("actions");
            // Per-folder timing under actions, keyed by the folder name, is used only when it has
            // durations_ms; otherwise the file's top-level fields are tried, which may supply an
            // interval.
            JSONObject action = actions == null ? null : actions.optJSONObject(
                    legacyDirectory.getName());
            entry.adoptLegacyTiming(action != null && action.has("durations_ms") ? action : source);
        }
    }
    private JSONObject readTiming(File file) throws Exception {
        // Before parsing, rejects a file whose path is not canonical, that is larger than 4 MiB
        // (4,194,304 bytes), or that lies outside the root.
        if (!file.getAbsoluteFile().equals(file.getCanonicalFile())
                || file.length() > 4_194_304L
                || !file.getCanonicalPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("original_action_timing_outside_pet");
        }
        return AiCoverStore.readManifest(file);
    }
    public Entry get(String id) { return entries.get(id); }
    /**
     * With no declared id, returns the first entry whose first frame lies directly in the folder,
     * and adopts no timing. With an id, it returns null for an unknown entry or a status that
     * cannot be completed, and throws when the folder is not canonical or lies outside the root.
     * Otherwise it adopts timing from the declaration before timing from the folder's files.
     */
    public Entry matching(File folder, JSONObject declaration) throws Exception {
        String id = declaredId(declaration);
        if (id.isEmpty()) {
            File canonical = folder.getCanonicalFile();
            for (Entry probe : entries.values()) {
                if (new File(probe.frames[0]).getParentFile().equals(canonical)) return probe;
            }
            return null;
        }
        Entry entry = get(id);
        if (entry == null || !PersonalContentState.canBeCompleted(declaration.optString("status", ""))) {
            return null;
        }
        File canonical = folder.getCanonicalFile();
        if (!folder.getAbsoluteFile().equals(canonical)
                || !canonical.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("original_action_cache_outside_pet");
        }
        entry.adoptLegacyTiming(declaration);
        adoptTiming(entry, folder);
        return entry;
    }
    public String declaredId(JSONObject object) throws IOException {
        return declaredId(object, "");
    }
    /**
     * The fallback is used only when both id and action_id are empty. Each is resolved separately;
     * when both are still non-empty, they are passed to AssetIds.guardSame, and id is preferred in
     * the result.
     */
    public String declaredId(JSONObject object, String fallback) throws IOException {
        String id = object.optString("id", "");
        String action = object.optString("action_id", "");
        id = resolveReference(id.isEmpty() && action.isEmpty() ? fallback : id, object);
        action = resolveReference(action, object);
        if (!id.isEmpty() && !action.isEmpty()) AssetIds.guardSame("action", id, action);
        return id.isEmpty() ? action : id;
    }
    /**
     * Original ids are returned unchanged. A role alias becomes its owner's id only when it equals
     * the context's own role, the owner is still in entries, and the context or its source object
     * carries base_asset_id or appearance_id; any such field that differs from the owner's
     * appearance throws. Example: with ACT_wave mapped to E7 on A1,
     * {"id":"ACT_wave","role":"ACT_wave","appearance_id":"A1"} gives E7, but the same object
     * without an appearance field gives ACT_wave.
     */
    private String resolveReference(String id, JSONObject context) throws IOException {
        if (originalIds.contains(id)) return id;
        if (!id.equals(context.optString("role")) || !roleIds.containsKey(id)) return id;
        Entry owner = entries.get(roleIds.get(id));
        if (owner == null) return id;
        boolean inheritOwner = false;
        for (String field : new String[] {"base_asset_id", "appearance_id"}) {
            if (context.has(field)) {
                if (!owner.appearance.equals(context.optString(field))) {
                    throw new IOException("original_action_role_owner_conflict");
                }
                inheritOwner = true;
            }
        }
        JSONObject source = context.optJSONObject("source");
        if (source != null) for (String field : new String[] {"base_asset_id", "appearance_id"}) {
            if (source.has(field)) {
                if (!owner.appearance.equals(source.optString(field))) {
                    throw new IOException("original_action_role_owner_conflict");
                }
                inheritOwner = true;
            }
        }
        return inheritOwner ? owner.id : id;
    }
    /**
     * Groups role aliases by their owner's appearance, in roleIds order, and skips roles whose
     * entry restrict removed.
     */
    public Map<String, Map<String, String>> roleReferences() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> role : roleIds.entrySet()) {
            Entry owner = entries.get(role.getValue());
            if (owner == null) continue;
            result.computeIfAbsent(
                    owner.appearance, VerifiedActionBindings::newAppearanceMap).put(role.getKey(), owner.id);
        }
        // Copies the outer map and wraps both levels in unmodifiable views, so callers cannot
        // change either level.
        Map<String, Map<String, String>> immutable = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> owner : result.entrySet()) {
            immutable.put(owner.getKey(), Collections.unmodifiableMap(owner.getValue()));
        }
        return Collections.unmodifiableMap(immutable);
    }
}
