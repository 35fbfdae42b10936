/*
 * Checks that an idle action belongs to the given pet and appearance, and loads its frames.
 * require cross-checks the action id against the local manifest, the pet manifest's role map and,
 * when present, the server manifest. It throws an IOException with a short code on any mismatch,
 * and returns the server action entity or null. originalFrames turns an action JSON's files.frames
 * and durations_ms into a file-backed PetAction, and requireVisible rejects ids found in an
 * unavailable set.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.pet.PetAction;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class IdleTargetProof {
    private IdleTargetProof() {}

    /**
     * Null is returned when there is no idle JSON or it has no files.frames; otherwise frames and
     * durations_ms must be equally long and non-empty.
     */
    public static PetAction originalFrames(File petDir, JSONObject idle) throws Exception {
        if (idle == null || !idle.getJSONObject("files").has("frames")) return null;
        JSONArray frames = idle.getJSONObject("files").getJSONArray("frames");
        JSONArray durations = idle.getJSONArray("durations_ms");
        if (frames.length() == 0 || durations.length() != frames.length()) {
            throw new IOException("idle_original_timing_invalid");
        }
        String[] paths = new String[frames.length()];
        int[] timings = new int[frames.length()];
        for (int i = 0; i < frames.length(); i++) {
            JSONObject frame = frames.getJSONObject(i);
            File file = new File(petDir, frame.getString("path"));
            // The absolute and canonical forms must agree, so a symbolic link or a ".." segment
            // fails. The file must also pass appendAndIsPrefixOf against the canonical pet
            // directory, be a regular file, and have exactly byte_size bytes.
            if (!file.getAbsoluteFile().equals(file.getCanonicalFile())
                    || !androidx.activity.h_2.appendAndIsPrefixOf(
                        new StringBuilder().append(petDir.getCanonicalPath()), File.separator, file.getPath())
                    || !file.isFile() || file.length() != frame.getLong("byte_size")) {
                throw new IOException("idle_original_frame_invalid");
            }
            // Durations must be positive whole numbers: 120 and 120.0 pass, 120.5 fails because
            // its double and int values differ, and the string "120" fails the Number test.
            Object rawDuration = durations.get(i);
            if (!(rawDuration instanceof Number)
                    || ((Number) rawDuration).doubleValue() != ((Number) rawDuration).intValue()
                    || ((Number) rawDuration).intValue() <= 0) {
                throw new IOException("idle_original_timing_invalid");
            }
            paths[i] = file.getPath();
            timings[i] = ((Number) rawDuration).intValue();
        }
        // The first duration is also passed as the single timing; paths stay relative to petDir as
        // it was given, not its canonical form.
        return new PetAction(paths, timings[0], true, PetAction.SourceType.FILE, timings);
    }

    public static JSONObject require(JSONObject petManifest, JSONObject manifest, JSONObject serverManifest,
            String petId, String baseAssetId, String actionId) throws Exception {
        AssetIds.requireServerId(actionId);
        AssetIds.requireServerId(baseAssetId);
        AssetIds.requireServerId(petId);
        boolean serverProven = false;
        // Each identity key that is present must be the string actionId; server_id,
        // server_action_id, or entity_id paired with entity_kind action also proves a server
        // identity.
        for (String key : new String[] {"id", "action_id", "server_id", "server_action_id", "entity_id"}) {
            if (!manifest.has(key)) continue;
            Object value = manifest.get(key);
            if (!(value instanceof String) || !actionId.equals(value)) throw new IOException("idle_identity_conflict");
            serverProven |= key.equals("server_id") || key.equals("server_action_id")
                    || (key.equals("entity_id") && "action".equals(manifest.optString("entity_kind")));
        }
        if (manifest.has("entity_kind") && !"action".equals(manifest.get("entity_kind"))) {
            throw new IOException("idle_identity_conflict");
        }
        for (String key : new String[] {"base_asset_id", "appearance_id"}) {
            if (manifest.has(key) && !baseAssetId.equals(manifest.get(key))) throw new IOException("idle_foreign_appearance");
        }
        JSONObject source = manifest.optJSONObject("source");
        if (source != null) for (String key : new String[] {"base_asset_id", "appearance_id"}) {
            if (source.has(key) && !baseAssetId.equals(source.get(key))) throw new IOException("idle_foreign_appearance");
        }
        JSONObject entityIds = petManifest.optJSONObject("entity_ids");
        JSONObject actionIds = entityIds == null ? null : entityIds.optJSONObject("action_ids");
        // A role listed in entity_ids.action_ids must map to actionId under schema_version 1, and
        // then counts as proof; an unlisted role proves nothing.
        String role = manifest.optString("role", "");
        if (!role.isEmpty() && actionIds != null && actionIds.has(role)) {
            if (entityIds.optInt("schema_version") != 1 || !actionId.equals(actionIds.get(role))) {
                throw new IOException("idle_identity_conflict");
            }
            serverProven = true;
        }
        // Without a server manifest, local proof is required and null is returned in place of the
        // entity.
        if (serverManifest == null) {
            if (!serverProven) throw new IOException("idle_server_identity_unproven");
            return null;
        }
        if (!petId.equals(serverManifest.getString("pet_id"))) throw new IOException("idle_original_pet_conflict");
        JSONArray entities = serverManifest.getJSONArray("entities");
        JSONObject action = null;
        JSONObject parent = null;
        // A second entity with actionId is a conflict; for baseAssetId the last matching entity
        // becomes the parent.
        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.getJSONObject(i);
            if (actionId.equals(entity.getString("entity_id"))) {
                if (action != null) throw new IOException("idle_identity_conflict");
                action = entity;
            }
            if (baseAssetId.equals(entity.getString("entity_id"))) parent = entity;
        }
        if (action == null || !"action".equals(action.getString("kind"))
                || !baseAssetId.equals(action.getString("appearance_id"))
                || parent == null || !"appearance".equals(parent.getString("kind"))
                || !baseAssetId.equals(parent.getString("appearance_id"))) {
            throw new IOException("idle_original_action_conflict");
        }
        // An action lacking files.frames is still returned when local proof exists; originalFrames
        // returns null for such an entity.
        if (!action.getJSONObject("files").has("frames") && !serverProven) {
            throw new IOException("idle_original_frames_missing");
        }
        return action;
    }

    public static void requireVisible(JSONObject action, String petId, String actionId,
            Set<String> unavailableAppearanceIds) throws IOException {
        if (unavailableAppearanceIds.contains(petId) || unavailableAppearanceIds.contains(actionId)
                || (action != null && unavailableAppearanceIds.contains(action.optString("parent_entity_id")))) {
            throw new IOException("action_deleted");
        }
    }
}
