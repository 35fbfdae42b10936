/*
 * Checks that an action record's redundant identity fields, owning appearance and directory all
 * agree, and builds the Binding (action id plus owning appearance id) that later checks compare
 * against. Every comparison goes through agreed(), where an empty string means "not stated" and
 * two different non-empty values throw an IOException. resolve derives a Binding from one action
 * and can also check it against an original snapshot's entities list. requireSyncBinding calls
 * resolve and then requires the parent appearance under the root's assets map.
 * requireIndexAgreement walks every asset's actions in an index root and requires each entry that
 * matches the binding to be consistent with it.
 */
package com.example.jishu_yanzheng.data;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class ActionIndexMirrorPolicy {

    /**
     * Pairs an action id with the appearance id that owns it; both fields are final and
     * package-private.
     */
    public static final class Binding {
        final String id; final String appearance;
        public Binding(String id, String appearance) { this.id = id; this.appearance = appearance; }
    }

    private ActionIndexMirrorPolicy() {}

    /**
     * A missing key yields "", which agreed() treats as unknown; a present value that is not a
     * String, such as a number, throws instead of being coerced.
     */
    private static String fieldValue(JSONObject json, String key) throws IOException {
        if (!json.has(key)) return "";
        Object value = json.opt(key);
        if (!(value instanceof String)) throw new IOException("action_mirror_field_invalid:" + key);
        return (String) value;
    }

    /**
     * Every non-empty owner value on the action and on its nested source must match. For example,
     * base "A" with source appearance "A" yields "A", but source appearance "B" throws
     * action_mirror_source_owner.
     */
    private static String ownerOf(JSONObject action) throws IOException {
        String owner = agreed("action_mirror_owner", fieldValue(action, "base_asset_id"), fieldValue(action, "appearance_id"));
        JSONObject source = action.optJSONObject("source");
        if (source == null) return owner;
        return agreed("action_mirror_source_owner", owner,
                agreed("action_mirror_source_owner", fieldValue(source, "base_asset_id"), fieldValue(source, "appearance_id")));
    }

    /**
     * Returns without error when the root has no assets map; otherwise each action entry that
     * matches by id or directory must pass every check below.
     */
    public static void requireIndexAgreement(JSONObject root, Binding binding, String directory) throws IOException {
        JSONObject assets = root.optJSONObject("assets");
        if (assets == null) return;
        for (Iterator<String> aids = assets.keys(); aids.hasNext(); ) {
            String assetId = aids.next(); JSONObject asset = assets.optJSONObject(assetId);
            JSONObject actions = asset == null ? null : asset.optJSONObject("actions");
            if (actions == null) continue;
            for (Iterator<String> keys = actions.keys(); keys.hasNext(); ) {
                String actionId = keys.next(); JSONObject action = actions.optJSONObject(actionId); if (action == null) continue;
                JSONObject files = action.optJSONObject("files");
                // Backslashes become forward slashes so both stored directories compare by one
                // separator; the directory argument is compared as given.
                String rawDir = files == null ? "" : fieldValue(files, "dir").replace('\\', '/');
                String actionDir = fieldValue(action, "dir").replace('\\', '/');
                String canonicalId = fieldValue(action, "id"), embeddedId = fieldValue(action, "action_id");
                // A match on any single id or directory includes the entry, so an entry that
                // shares only the directory but carries another id fails the id checks rather than
                // being skipped.
                boolean same = binding.id.equals(actionId) || binding.id.equals(canonicalId)
                        || binding.id.equals(embeddedId) || directory.equals(rawDir) || directory.equals(actionDir);
                if (!same) continue;
                agreed("action_mirror_directory", rawDir, actionDir);
                agreed("action_mirror_index", binding.id, agreed("action", canonicalId, embeddedId));
                agreed("action_mirror_index_key", binding.id, actionId);
                // The key the entry is stored under in assets must be the binding's appearance.
                agreed("action_mirror_owner", binding.appearance, assetId);
                agreed("action_mirror_declared_owner", binding.appearance, ownerOf(action));
                // The stored directory, preferring files.dir, must equal the given directory; an
                // entry with neither directory passes this check.
                agreed("action_mirror_directory", directory, rawDir.isEmpty() ? actionDir : rawDir);
            }
        }
    }



    /**
     * Returns null when the action yields no binding. A local sync (cloud false) needs only the
     * parent appearance under assets. A cloud sync also needs an original snapshot that lists the
     * action; otherwise it throws action_sync_original_pending.
     */
    public static Binding requireSyncBinding(JSONObject root, JSONObject action, JSONObject original, boolean cloud)
            throws IOException {
        Binding binding = resolve(action, null);
        if (binding == null) return null;
        JSONObject assets = root.optJSONObject("assets");
        if (assets == null || assets.optJSONObject(binding.appearance) == null)
            throw new IOException("action_sync_parent_missing:" + binding.id);
        if (!cloud) return binding;
        if (original == null) throw new IOException("action_sync_original_pending:" + binding.id);
        Binding originalBinding = resolve(action, original);
        if (originalBinding == null) throw new IOException("action_sync_original_pending:" + binding.id);
        return originalBinding;
    }

    /**
     * Returns null for a null action, an empty or request id, an empty owner, or an action absent
     * from a given original; conflicting fields throw rather than return null.
     */
    public static Binding resolve(JSONObject action, JSONObject originalRoot) throws IOException {
        if (action == null) return null;
        String id = agreed("action", fieldValue(action, "id"), fieldValue(action, "action_id"));
        if (id.isEmpty() || AssetIds.isRequestId(id)) return null;
        AssetIds.requireServerId(id);
        String appearanceId = ownerOf(action);
        if (appearanceId.isEmpty()) return null;
        AssetIds.requireServerId(appearanceId);
        // With an original snapshot, the action must appear there exactly once, bound to the same
        // appearance, and that appearance must be listed as well.
        if (originalRoot != null) {
            JSONArray entities = originalRoot.optJSONArray("entities");
            JSONObject bound = null;
            // The whole list is scanned so that a second entry with the same entity_id throws as a
            // duplicate instead of being ignored.
            if (entities != null) for (int i = 0; i < entities.length(); i++) {
                JSONObject e = entities.optJSONObject(i); if (e == null) continue;
                if (id.equals(e.optString("entity_id"))) { if (bound != null) throw new IOException("action_mirror_original_duplicate:" + id); bound = e; }
            }
            if (bound == null) return null;
            if (!"action".equals(bound.optString("kind")) || !appearanceId.equals(bound.optString("appearance_id")))
                throw new IOException("action_mirror_original_binding_conflict:" + id);
            boolean parent = false;
            // The parent counts only if one entry has entity_id and appearance_id both equal to
            // the owner and kind "appearance".
            if (entities != null) for (int i = 0; i < entities.length(); i++) {
                JSONObject e = entities.optJSONObject(i);
                if (e != null && appearanceId.equals(e.optString("entity_id"))
                        && appearanceId.equals(e.optString("appearance_id")) && "appearance".equals(e.optString("kind"))) parent = true;
            }
            if (!parent) throw new IOException("action_mirror_original_parent_missing:" + id);
        }
        return new Binding(id, appearanceId);
    }

    /**
     * Returns the first non-empty value. agreed("f", "", "x") gives "x", ("x", "x") gives "x", and
     * ("x", "y") throws "f:action_mirror_binding_conflict".
     */
    private static String agreed(String field, String a, String b) throws IOException {
        if (!a.isEmpty() && !b.isEmpty() && !a.equals(b)) throw new IOException(field + ":action_mirror_binding_conflict");
        return a.isEmpty() ? b : a;
    }
}
