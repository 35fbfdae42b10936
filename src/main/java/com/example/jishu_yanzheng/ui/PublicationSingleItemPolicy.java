/*
 * Merges one selected appearance, action or expression from a complete incoming manifest into a
 * copy of the published manifest, and compares single items between manifests. merge locates the
 * entity in both manifests with find, checks that its identity agrees, strips media bindings and
 * records every published media path with references. It then rewrites the new item's media paths
 * under a fresh updates/ directory and returns a Plan that maps each path the result uses to where
 * its bytes come from. bindMedia attaches a SHA-256 digest to each referenced path, and
 * contentComparison and matches rely on those digests to compare items by media content rather
 * than by path.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublicationSingleItemPolicy {
    /**
     * Top-level manifest key holding an object from media path to lowercase hex SHA-256. merge and
     * withoutMediaBindings strip it, and contentComparison requires it.
     */
    public static final String MEDIA_BINDINGS = "_publication_media_sha256";
    private PublicationSingleItemPolicy() {}

    /**
     * Location of a match from find. form is the appearance that holds the match. value is the
     * matched object itself, which is the same object as form when an appearance matched. list is
     * "actions", "expressions", or empty for an appearance. index is the position in that list, or
     * in appearances.
     */
    public static final class Entity {
        final JSONObject form;
        final JSONObject value;
        final String list;
        final int index;
        public Entity(JSONObject form, JSONObject value, String list, int index) {
            this.form = form;
            this.value = value;
            this.list = list;
            this.index = index;
        }
    }

    /**
     * Origin of one media file in a Plan. fromPrivate is true for files taken from the incoming
     * update and false for files already published. path is the path as written in that source
     * manifest.
     */
    public static final class Source {
        public final boolean fromPrivate;
        public final String path;
        public Source(boolean fromPrivate, String path) {
            this.fromPrivate = fromPrivate;
            this.path = path;
        }
    }

    /**
     * Result of merge: the merged manifest, a map from each media path it uses to that path's
     * Source, and whether a new appearance had to be added to hold the item. files is a read-only
     * view of the map passed in.
     */
    public static final class Plan {
        public final JSONObject manifest;
        public final Map<String, Source> files;
        public final boolean addsParent;
        public Plan(JSONObject manifest, Map<String, Source> files, boolean addsParent) {
            this.manifest = manifest;
            this.files = Collections.unmodifiableMap(files);
            this.addsParent = addsParent;
        }
    }

    /**
     * True only when both manifests pass requireComplete, both contain the entity in the same list
     * under the same appearance id, and their contentComparison results are semantically equal.
     * Any exception yields false instead of propagating, including the one raised when either
     * manifest lacks media bindings.
     */
    public static boolean matches(JSONObject current, JSONObject incoming, String entityId) {
        try {
            requireComplete(current);
            requireComplete(incoming);
            Entity left = find(current, entityId);
            Entity right = find(incoming, entityId);
            return left != null && right != null && left.list.equals(right.list)
                    && left.form.getString("id").equals(right.form.getString("id"))
                    && semantic(contentComparison(current, entityId), contentComparison(incoming, entityId));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Throws when AssetIds.requireServerId does not return the id unchanged, when the entity is
     * missing from the incoming manifest, or when it is already published under another list or
     * another appearance.
     */
    public static Plan merge(JSONObject currentPublished, JSONObject incomingComplete, String entityId) throws Exception {
        if (!entityId.equals(AssetIds.requireServerId(entityId))) {
            throw new IOException("invalid_selected_entity");
        }
        requireComplete(currentPublished);
        requireComplete(incomingComplete);
        Entity selected = find(incomingComplete, entityId);
        Entity existing = find(currentPublished, entityId);
        if (selected == null) {
            throw new IOException("selected_entity_not_ready");
        }
        String incomingId = selected.form.getString("id");
        if (existing != null && (!existing.list.equals(selected.list)
                || !incomingId.equals(existing.form.getString("id")))) {
            throw new IOException("selected_entity_identity_conflict");
        }
        // The merged manifest starts without bindings, so it has none until bindMedia is applied
        // to the result. allKnown then maps every published path to itself as a non-private
        // Source.
        JSONObject manifest = withoutMediaBindings(currentPublished);
        Map<String, Source> allKnown = new LinkedHashMap<>();
        references(manifest, false, "", allKnown);
        // The incoming appearance id must either name a published appearance or be absent. If it
        // names an action or expression, the merge is refused.
        Entity targetParent = find(manifest, incomingId);
        if (targetParent != null && !targetParent.list.isEmpty()) {
            throw new IOException("parent_identity_conflict");
        }
        JSONObject parent = targetParent == null ? null : targetParent.form;
        boolean addsParent = parent == null;
        String digest = ByteString.encodeUtf8(entityId).sha256().hex();
        // Picks the first number n whose updates/<entity-id SHA-256 hex>/n/ directory holds no
        // published path, so new files never land beside existing ones. Every path through the
        // body returns or throws, so only that first free n is ever used.
        for (int unique = 0; ; unique++) {
            String oldPrefix = "updates/" + digest + "/" + unique + "/";
            if (hasPrefix(allKnown, oldPrefix)) continue;
            // A new appearance is a copy of the incoming one with empty actions and expressions,
            // an idle loop of its own image at 100 ms, and default playback settings keyed by its
            // id. Its media are rewritten under the parent/ subdirectory.
            if (parent == null) {
                parent = copy(selected.form);
                parent.put("actions", new JSONArray()).put("expressions", new JSONArray());
                parent.put("idle", new JSONObject().put("frames", new JSONArray()
                        .put(parent.getString("image"))).put("interval_ms", 100));
                references(parent, true, oldPrefix + "parent/", allKnown);
                manifest.getJSONArray("appearances").put(parent);
                manifest.getJSONObject("playback").put(incomingId, defaults());
            }
            // An appearance was selected. Its name, framing and image replace the parent's, and
            // the image is stored under the appearance/ subdirectory.
            if (selected.list.isEmpty()) {
                JSONObject image = new JSONObject().put("image", selected.form.getString("image"));
                references(image, true, oldPrefix + "appearance/", allKnown);
                String oldImage = parent.getString("image");
                parent.put("name", selected.form.get("name")).put("framing", selected.form.get("framing"))
                        .put("image", image.getString("image"));
                JSONArray oldIdle = parent.getJSONObject("idle").getJSONArray("frames");
                // The idle loop follows the new image only when it was the single default frame of
                // the old image. Any other idle animation is kept.
                if (oldIdle.length() == 1 && oldImage.equals(oldIdle.getString(0))) {
                    parent.getJSONObject("idle").put("frames", new JSONArray().put(parent.getString("image")));
                }
            } else {
                // An action or expression was selected. A copy with rewritten media replaces the
                // entry with the same id, or the last such entry if several match; if there is
                // none, the copy is appended.
                JSONObject item = copy(selected.value);
                references(item, true, oldPrefix + "item/", allKnown);
                JSONArray array = parent.getJSONArray(selected.list);
                int existingIndex = -1;
                for (int i = 0; i < array.length(); i++) {
                    if (entityId.equals(array.getJSONObject(i).getString("id"))) existingIndex = i;
                }
                if (existingIndex >= 0) array.put(existingIndex, item);
                else array.put(item);
                // For an action, a newly appended id joins the playback order. If the action is
                // the configured idle action, its frames and interval also replace the parent's
                // idle loop.
                if ("actions".equals(selected.list)) {
                    JSONObject playback = manifest.getJSONObject("playback").getJSONObject(incomingId);
                    if (existingIndex < 0) playback.getJSONArray("order").put(entityId);
                    if (entityId.equals(playback.optString("idle_action_id"))) {
                        parent.put("idle", new JSONObject().put("frames", item.getJSONArray("frames"))
                                .put("interval_ms", item.get("interval_ms")));
                    }
                }
            }
            // The merged manifest must itself pass requireComplete. Every path it still uses must
            // be recorded in allKnown. Paths that only replaced content referred to, such as the
            // parent/ image after an appearance update, are left out of files.
            requireComplete(manifest);
            Map<String, Source> files = new LinkedHashMap<>();
            Map<String, Source> used = new LinkedHashMap<>();
            // With an empty prefix, references records paths without changing them.
            references(manifest, false, "", used);
            for (String path : used.keySet()) {
                Source source = allKnown.get(path);
                if (source == null) throw new IOException("unbound_single_item_resource");
                files.put(path, source);
            }
            return new Plan(manifest, files, addsParent);
        }
    }

    public static JSONObject publicComparisonBaseline(
            JSONObject currentPublished, JSONObject incomingComplete, String entityId, PublicMediaReader reader
    ) throws Exception {
        // merge runs only for its checks, and its plan is discarded. If the entity is not yet
        // published, a copy of the published manifest is the baseline; otherwise the reader's
        // manifest is.
        merge(currentPublished, incomingComplete, entityId);
        if (find(currentPublished, entityId) == null) return copy(currentPublished);
        return reader.read();
    }

    /** Returns a copy of the manifest with a SHA-256 digest bound to each referenced media path. */
    public static JSONObject bindMedia(JSONObject manifest, Map<String, String> mediaSha256) throws Exception {
        // Every path found by references needs a 64-character lowercase hex digest in mediaSha256,
        // or this throws. Entries in the map for unreferenced paths are ignored.
        requireComplete(manifest);
        JSONObject bound = withoutMediaBindings(manifest);
        JSONObject bindings = new JSONObject();
        Map<String, Source> mediaPaths = new LinkedHashMap<>();
        references(copy(bound), false, "", mediaPaths);
        for (String path : mediaPaths.keySet()) {
            String sha = mediaSha256.get(path);
            if (sha == null || !sha.matches("[0-9a-f]{64}")) {
                throw new IOException("missing_media_digest");
            }
            bindings.put(path, sha);
        }
        bound.put(MEDIA_BINDINGS, bindings);
        return bound;
    }

    /**
     * Returns a copy without the bindings key. The argument itself is left unchanged.
     */
    public static JSONObject withoutMediaBindings(JSONObject manifest) throws Exception {
        JSONObject bare = copy(manifest);
        bare.remove(MEDIA_BINDINGS);
        return bare;
    }

    public interface PublicMediaReader { JSONObject read() throws Exception; }

    /**
     * Deep copy made by serializing and reparsing, so edits to the copy never reach the original.
     */
    private static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /** Compares JSON values, independent of object-key order or numeric representation. */
    private static boolean semantic(Object left, Object right) throws Exception {
        if (left instanceof JSONObject && right instanceof JSONObject) {
            JSONObject a = (JSONObject) left;
            JSONObject b = (JSONObject) right;
            // Equal key counts, together with every key of a being present in b with an equal
            // value, mean the two key sets match.
            if (a.length() != b.length()) return false;
            Iterator<String> keys = a.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!b.has(key) || !semantic(a.get(key), b.get(key))) return false;
            }
            return true;
        }
        // Numbers compare by value through BigDecimal, so 100 and 100.0 are equal even though
        // their text differs.
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray a = (JSONArray) left;
            JSONArray b = (JSONArray) right;
            if (a.length() != b.length()) return false;
            for (int i = 0; i < a.length(); i++) if (!semantic(a.get(i), b.get(i))) return false;
            return true;
        }
        // Strings, booleans and JSONObject.NULL fall back to equals. Mixed types, such as a number
        // against a string, reach this branch too.
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Playback settings for an appearance created by merge: every trigger is off, the order and
     * enabled lists are empty, and there is no idle action.
     */
    private static JSONObject defaults() throws Exception {
        return new JSONObject().put("ordered", false).put("special_enabled", false)
                .put("probability_trigger", false).put("interaction_count", 4)
                .put("probability", 20).put("cooldown_minutes", 10).put("special_id", "")
                .put("order", new JSONArray()).put("enabled", new JSONArray())
                .put("idle_action_id", JSONObject.NULL);
    }

    /** Derives the comparable subset of an entity, with media paths replaced by their bound digests. */
    public static JSONObject contentComparison(JSONObject manifest, String entityId) throws Exception {
        Entity entity = find(manifest, entityId);
        if (entity == null) throw new IOException("missing_comparison_entity");
        JSONObject comparison;
        // For an appearance, only id, name, framing and image are compared, so its actions and
        // expressions do not affect the result. An item is compared in full.
        if (entity.list.isEmpty()) {
            comparison = new JSONObject()
                    .put("id", entity.form.getString("id"))
                    .put("name", entity.form.get("name"))
                    .put("framing", entity.form.get("framing"))
                    .put("image", entity.form.getString("image"));
        } else {
            comparison = copy(entity.value);
        }
        // appearance_id and content_kind are added so the same object under another appearance or
        // list compares unequal.
        comparison.put("appearance_id", entity.form.getString("id"))
                .put("content_kind", entity.list);
        // getJSONObject throws when the manifest has no bindings, so a manifest without bindings
        // cannot be compared.
        normalizeContent(comparison, manifest.getJSONObject(MEDIA_BINDINGS));
        return comparison;
    }

    /**
     * Replaces image, file and frames paths with their bound digests, looking only at this
     * object's own keys. Unlike references, it does not descend into nested objects. A path
     * without a binding makes getString throw.
     */
    private static void normalizeContent(JSONObject value, JSONObject mediaSha256) throws Exception {
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object child = value.get(key);
            if (("image".equals(key) || "file".equals(key)) && child instanceof String) {
                value.put(key, digest(mediaSha256, (String) child));
            } else if ("frames".equals(key) && child instanceof JSONArray) {
                JSONArray frames = (JSONArray) child;
                for (int i = 0; i < frames.length(); i++) {
                    frames.put(i, digest(mediaSha256, frames.getString(i)));
                }
            }
        }
    }

    private static String digest(JSONObject bindings, String path) throws Exception {
        String hash = bindings.getString(path);
        if (!hash.matches("[0-9a-f]{64}")) throw new IOException("invalid_media_digest");
        return hash;
    }

    /**
     * Searches every appearance plus its actions and expressions lists, and each appearance must
     * have both lists. A second match anywhere throws duplicate_entity, so an id must be unique
     * across both levels. Returns null when nothing matches.
     */
    private static Entity find(JSONObject manifest, String id) throws Exception {
        Entity result = null;
        JSONArray appearances = manifest.getJSONArray("appearances");
        for (int a = 0; a < appearances.length(); a++) {
            JSONObject appearance = appearances.getJSONObject(a);
            if (id.equals(appearance.getString("id"))) {
                if (result != null) throw new IOException("duplicate_entity");
                result = new Entity(appearance, appearance, "", a);
            }
            for (String listName : new String[]{"actions", "expressions"}) {
                JSONArray list = appearance.getJSONArray(listName);
                for (int i = 0; i < list.length(); i++) {
                    if (id.equals(list.getJSONObject(i).getString("id"))) {
                        if (result != null) throw new IOException("duplicate_entity");
                        result = new Entity(appearance, list.getJSONObject(i), listName, i);
                    }
                }
            }
        }
        return result;
    }

    private static boolean hasPrefix(Map<String, Source> values, String prefix) {
        for (String key : values.keySet()) if (key.startsWith(prefix)) return true;
        return false;
    }

    /**
     * With an empty prefix the path is kept. Otherwise it becomes the prefix, then the SHA-256 hex
     * of the original path, then the original extension: sprites/a.png under updates/D/0/item/
     * becomes updates/D/0/item/<hash>.png. safePath requires an extension, so lastIndexOf finds a
     * dot. The same internal path may be recorded again only with the same origin and the same
     * original path.
     */
    private static String reference(
            String originalPath, boolean privateUpdate, String prefix, Map<String, Source> result
    ) throws Exception {
        safePath(originalPath);
        String internal = prefix.isEmpty() ? originalPath : prefix
                + ByteString.encodeUtf8(originalPath).sha256().hex()
                + originalPath.substring(originalPath.lastIndexOf('.'));
        Source existing = result.get(internal);
        if (existing != null && (existing.fromPrivate != privateUpdate
                || !existing.path.equals(originalPath))) {
            throw new IOException("single_item_path_collision");
        }
        result.put(internal, new Source(privateUpdate, originalPath));
        return internal;
    }

    /**
     * Walks the object tree. Every string under an image or file key, and each element of a frames
     * array, is rewritten in place and recorded in result. Objects inside other arrays are
     * visited, and array elements that are not objects are skipped.
     */
    public static void references(
            JSONObject value, boolean privateUpdate, String prefix, Map<String, Source> result
    ) throws Exception {
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object child = value.get(key);
            if (("image".equals(key) || "file".equals(key)) && child instanceof String) {
                value.put(key, reference((String) child, privateUpdate, prefix, result));
            } else if ("frames".equals(key) && child instanceof JSONArray) {
                JSONArray frames = (JSONArray) child;
                for (int i = 0; i < frames.length(); i++) {
                    frames.put(i, reference(frames.getString(i), privateUpdate, prefix, result));
                }
            } else if (child instanceof JSONObject) {
                references((JSONObject) child, privateUpdate, prefix, result);
            } else if (child instanceof JSONArray) {
                JSONArray array = (JSONArray) child;
                for (int i = 0; i < array.length(); i++) {
                    if (array.optJSONObject(i) != null) {
                        references(array.getJSONObject(i), privateUpdate, prefix, result);
                    }
                }
            }
        }
    }

    /**
     * Throws single_item_incomplete_snapshot unless PublicationChangePolicy.isUnchanged accepts
     * the manifest compared against itself.
     */
    public static void requireComplete(JSONObject manifest) throws IOException {
        if (!PublicationChangePolicy.isUnchanged(manifest, "", manifest, "")) {
            throw new IOException("single_item_incomplete_snapshot");
        }
    }

    /**
     * Allows only letters, digits, underscore, dot, slash and hyphen, and requires a lowercase
     * png, webp, jpg, jpeg or gif extension. It also rejects empty, . and .. segments. So a/b.png
     * passes, while /a.png, a//b.png, ../a.png and A.PNG fail.
     */
    public static void safePath(String path) throws IOException {
        if (path == null || !path.matches("[A-Za-z0-9_./-]+")
                || !path.matches(".*\\.(png|webp|jpg|jpeg|gif)")) {
            throw new IOException("unsafe_single_item_path");
        }
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                throw new IOException("unsafe_single_item_path");
            }
        }
    }
}
