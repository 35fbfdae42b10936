/*
 * Validates the steps of a ready-made animation built on a static expression. parent proves that
 * the chosen parent expression and its appearance belong to the pet and are not in the owned set.
 * completion checks that the finished action record points back at that parent and appearance.
 * request checks that a request's scope fields equal the expected values and that its id and
 * prompt are well formed. Every lookup goes through find, which also rejects malformed or
 * duplicated entity ids. Mismatches surface as IOException; missing required JSON keys raise JSON
 * exceptions.
 */
package com.example.jishu_yanzheng.data;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReadyExpressionAnimPolicy {
    private ReadyExpressionAnimPolicy() {}

    /**
     * The parent must appear in the pet's list as an expression and in the chain's list with an
     * expression_static or sticker_static usage. Its appearance_id must then resolve to an entity
     * in the pet's list, and that id is returned.
     */
    public static String parent(JSONObject pet, JSONObject chain, String petId,
                         String parentEntityId, Set<String> owned)
            throws Exception {
        if (!AssetIds.requireServerId(petId).equals(pet.getString("pet_id"))) {
            throw new IOException("ready_anim_pet_conflict");
        }
        JSONObject entity = find(pet.getJSONArray("entities"),
                AssetIds.requireServerId(parentEntityId));
        JSONObject asset = find(chain.getJSONArray("entities"),
                parentEntityId);
        if (entity == null || asset == null
                || !"expression".equals(entity.optString("kind"))
                || (!"expression_static".equals(asset.optString("usage"))
                && !"sticker_static".equals(asset.optString("usage")))) {
            throw new IOException("ready_anim_parent_unproven");
        }
        String appearanceId = AssetIds.requireServerId(
                entity.getString("appearance_id"));
        JSONObject appearance = find(pet.getJSONArray("entities"),
                appearanceId);
        // Rejects a missing or wrong-kind appearance, an appearance id the chain asset disagrees
        // with, and a pet_id on either entity that differs from petId. It also rejects the case
        // where the parent, the appearance or the parent's own parent_entity_id is in owned.
        if (appearance == null
                || !"appearance".equals(appearance.optString("kind"))
                || !appearanceId.equals(appearance.optString("appearance_id"))
                || !appearanceId.equals(asset.optString("appearance_id"))
                || (entity.has("pet_id")
                && !petId.equals(entity.optString("pet_id")))
                || (appearance.has("pet_id")
                && !petId.equals(appearance.optString("pet_id")))
                || owned.contains(parentEntityId)
                || owned.contains(appearanceId)
                || owned.contains(entity.optString("parent_entity_id"))) {
            throw new IOException("ready_anim_parent_excluded_or_conflicting");
        }
        return appearanceId;
    }

    /**
     * Looks up the entity named by the pet's entity_id. In artifact_originals it must be an action
     * of this pet; in artifact_semantics it must be an animated sticker. Both records must name
     * the given parent and appearance, and the original must list exactly one export file.
     */
    public static String completion(JSONObject pet, String petId,
                             String parentEntityId,
                             String appearanceId) throws Exception {
        String entityId = AssetIds.requireServerId(pet.getString("entity_id"));
        JSONObject originals = pet.getJSONObject("artifact_originals");
        JSONObject original = find(originals.getJSONArray("entities"),
                entityId);
        JSONObject semantic = find(pet.getJSONObject("artifact_semantics")
                .getJSONArray("entities"), entityId);
        if (!petId.equals(originals.getString("pet_id"))
                || original == null || semantic == null
                || !"action".equals(original.optString("kind"))
                || !"sticker_animated".equals(semantic.optString("usage"))
                || !parentEntityId.equals(
                original.optString("parent_entity_id"))
                || !parentEntityId.equals(
                semantic.optString("parent_entity_id"))
                || !appearanceId.equals(original.optString("appearance_id"))
                || !appearanceId.equals(semantic.optString("appearance_id"))
                || original.getJSONObject("files")
                .getJSONArray("export").length() != 1) {
            throw new IOException("ready_anim_completion_parent_conflict");
        }
        return entityId;
    }

    public static void request(JSONObject request, String expectedOwner,
                        String expectedPetId,
                        String expectedParentEntityId,
                        String expectedAppearanceId,
                        String expectedRootPath,
                        String expectedBaseUrl) throws Exception {
        // Each pair is a request key and its expected value; expected values must be non-null, and
        // getString throws when a key is absent.
        String[][] scope = { { "owner", expectedOwner },
                { "pet_id", expectedPetId },
                { "parent_entity_id", expectedParentEntityId },
                { "appearance_id", expectedAppearanceId },
                { "root_path", expectedRootPath },
                { "base_url", expectedBaseUrl } };
        // Scope is checked first, so a request that is both out of scope and malformed reports the
        // scope conflict.
        for (String[] item : scope) {
            if (!item[1].equals(request.getString(item[0]))) {
                throw new IOException("ready_anim_request_scope_conflict");
            }
        }
        // matches requires the whole id to fit: REQ_ANIM_a1-b passes, while REQ_anim_x fails
        // because lowercase cannot follow REQ_. The prompt may be empty but must be a JSON string.
        if (!request.getString("request_id")
                .matches("REQ_[A-Z_]+_[A-Za-z0-9_-]+")
                || !(request.get("prompt") instanceof String)) {
            throw new IOException("ready_anim_request_invalid");
        }
    }

    /**
     * Scans the whole array even after a match, so a duplicate or invalid entity_id anywhere fails
     * the lookup. Returns null when nothing matches.
     */
    private static JSONObject find(JSONArray array, String entityId)
            throws Exception {
        Set<String> ids = new HashSet<>();
        JSONObject found = null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String id = AssetIds.requireServerId(
                    item.getString("entity_id"));
            if (!ids.add(id)) {
                throw new IOException("ready_anim_duplicate_entity");
            }
            if (entityId.equals(id)) found = item;
        }
        return found;
    }
}
