/*
 * Writes a display label for a generated action into the account's co_create_manifest.json.
 * persist checks ownership and that the id names an action entity in the originals manifest. Then,
 * inside session.runCurrent, it re-checks that the manifest text is unchanged, rewrites matching
 * name fields through a recursive walk, and bumps the version before an atomic write. Entries
 * whose name source is user keep their names.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeneratedActionLabel {
    private GeneratedActionLabel() {}

    /**
     * Blank tags, tags over 32 chars and tags starting with an id-like prefix (case-insensitive)
     * get the fixed fallback label. Example: act_wave gives the fallback, while Wave is kept.
     */
    public static String fromTag(String tag) {
        String candidate = tag == null ? "" : tag.trim();
        return candidate.isEmpty() || candidate.length() > 32
                || candidate.matches("(?i)(ACT_|REQ_|IMG_CUSTOM_|EXPR_|pet_|gallery_).*") ? "自定义动作" : candidate;
    }

    /**
     * Returns how many matches were found, including ones whose user-set name was left alone.
     */
    public static int apply(JSONObject node, String actionId, String tag) throws Exception {
        AssetIds.requireServerId(actionId);
        return update(node, "", actionId, fromTag(tag));
    }

    public static void persist(
            CoverGenerationClient.Session session,
            AccountReadyResources.Scope scope, File root, String user, String actionId, String tag) throws Exception {
        scope.requireOwned(root, user);
        File manifest = new File(root, "resource_originals/manifest.json");
        // The manifest text captured here is compared again inside runCurrent, so a change in
        // between aborts the write.
        String before = AccountResourceOriginals.read(manifest).toString();
        JSONArray entities = AccountResourceOriginals.validatedManifest(root, user).getJSONArray("entities");
        JSONObject action = null;
        // There is no break, so if several entities share the id, the last one is the one checked.
        for (int i = 0; i < entities.length(); i++) {
            if (actionId.equals(entities.getJSONObject(i).optString("entity_id"))) action = entities.getJSONObject(i);
        }
        if (action == null || !"action".equals(action.optString("kind"))) {
            throw new IOException("generated_label_action_missing");
        }
        File index = new File(root, "co_create_manifest.json");
        session.runCurrent(() -> {
            scope.requireOwned(root, user);
            if (!before.equals(AccountResourceOriginals.read(manifest).toString())) {
                throw new IOException("generated_label_resource_changed");
            }
            JSONObject data = AccountResourceOriginals.read(index);
            String old = data.toString();
            int updated = apply(data, actionId, tag);
            if (updated == 0) throw new IOException("generated_label_index_missing");
            // If the label causes no change, nothing is written and the version stays.
            if (old.equals(data.toString())) return;
            // A missing pet_version counts as 0, so the first write stores 1. sync.revision gets
            // the same number.
            long next = data.optLong("pet_version", 0L) + 1L;
            data.put("pet_version", next).put("updated_at", System.currentTimeMillis());
            JSONObject sync = data.optJSONObject("sync");
            data.put("sync", (sync == null ? new JSONObject() : sync).put("revision", next));
            AiCoverStore.atomicWrite(index, data.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * Walks objects and arrays depth-first. key is the name this node is stored under, so an
     * object keyed by the action id matches even without id fields. Array elements get an empty
     * key.
     */
    private static int update(Object node, String key, String actionId, String tag) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            int count = 0;
            if (actionId.equals(object.optString("animated_entity_id"))) {
                // The animated match counts separately, so one object can add 2 to the total.
                if (!"user".equals(object.optString("animated_name_source"))) object.put("animated_name", tag);
                count++;
            }
            if (actionId.equals(key)
                    || actionId.equals(object.optString("id"))
                    || actionId.equals(object.optString("action_id"))
                    || actionId.equals(object.optString("entity_id"))) {
                if (!"user".equals(object.optString("name_source"))) object.put("name", tag);
                count++;
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String child = keys.next();
                Object value = object.opt(child);
                // Primitive values are skipped; only nested objects and arrays are walked.
                if (value instanceof JSONObject || value instanceof JSONArray) count += update(value, child, actionId, tag);
            }
            return count;
        }
        if (!(node instanceof JSONArray)) return 0;
        JSONArray array = (JSONArray) node;
        int count = 0;
        for (int i = 0; i < array.length(); i++) count += update(array.opt(i), "", actionId, tag);
        return count;
    }
}
