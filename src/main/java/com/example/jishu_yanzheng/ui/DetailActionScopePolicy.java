/*
 * Checks whether server JSON for an action or an unfinished item refers only to entities inside
 * the expected pet. Both entity checks first index the pet's "entities" array by entity_id. Any
 * non-object element, any id that fails AssetIds.isServerIssuedEntityId, any duplicate id, or any
 * entity whose pet_id differs rejects the whole pet. The checks then follow the appearance_id and
 * parent_entity_id links between entities. callbackCurrent is a plain comparison of a callback's
 * request, order, pet and session values.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DetailActionScopePolicy {
    private DetailActionScopePolicy() {
    }

    /**
     * Accepts an action only if its id and base asset both name entities in this pet. The action
     * entity must be playable and carry that appearance_id, and the appearance entity must have
     * kind "appearance" with an appearance_id equal to its own id.
     */
    public static boolean belongsToPet(String expectedPetId, JSONObject pet, JSONObject action) {
        if (!validId(expectedPetId) || pet == null || action == null || !expectedPetId.equals(string(pet, "pet_id"))) {
            return false;
        }
        // aliases accepts either key name; if both are present they must hold the same valid id,
        // or null is returned.
        String actionId = aliases(action, "id", "action_id");
        String appearanceId = aliases(action, "base_asset_id", "appearance_id");
        if (!validId(actionId) || !validId(appearanceId)) {
            return false;
        }
        Object entitiesValue = pet.opt("entities");
        if (!(entitiesValue instanceof JSONArray)) {
            return false;
        }
        Map<String, JSONObject> entities = new HashMap<>();
        JSONArray entityArray = (JSONArray) entitiesValue;
        for (int i = 0; i < entityArray.length(); i++) {
            Object entityValue = entityArray.opt(i);
            if (!(entityValue instanceof JSONObject)) {
                return false;
            }
            JSONObject entity = (JSONObject) entityValue;
            String entityId = string(entity, "entity_id");
            // HashMap.put returns the earlier mapping, so a repeated entity_id makes the whole
            // check fail.
            if (!validId(entityId) || entities.put(entityId, entity) != null
                    || entity.has("pet_id") && !expectedPetId.equals(string(entity, "pet_id"))) {
                return false;
            }
        }
        JSONObject actionEntity = entities.get(actionId);
        JSONObject appearance = entities.get(appearanceId);
        if (actionEntity == null || appearance == null
                || !playableKind(actionEntity, entities)
                || !appearanceId.equals(string(actionEntity, "appearance_id"))
                || !"appearance".equals(string(appearance, "kind"))
                || !appearanceId.equals(string(appearance, "appearance_id"))) {
            return false;
        }
        String appearanceParent = string(appearance, "parent_entity_id");
        // A missing parent_entity_id on the appearance is allowed, and so is an empty string. Any
        // other value must equal the expected pet id, and a non-string value fails because
        // string() returns null.
        if (appearance.has("parent_entity_id")
                && (appearanceParent == null
                || !appearanceParent.isEmpty()
                && !expectedPetId.equals(appearanceParent))) {
            return false;
        }
        // An action parent passes if it is absent, empty, the pet id, the appearance id, or an
        // entity with the same appearance_id. For example, a parent entity "E2" whose
        // appearance_id equals appearanceId is accepted.
        if (!actionEntity.has("parent_entity_id")) {
            return true;
        }
        String actionParent = string(actionEntity, "parent_entity_id");
        if (actionParent == null) {
            return false;
        }
        if (actionParent.isEmpty()) {
            return true;
        }
        if (!validId(actionParent)) {
            return false;
        }
        if (expectedPetId.equals(actionParent) || appearanceId.equals(actionParent)) {
            return true;
        }
        JSONObject parent = entities.get(actionParent);
        return parent != null && appearanceId.equals(string(parent, "appearance_id"));
    }

    /**
     * The response must name the same pet as both expectedPetId and the pet object. Its base must
     * be either an appearance whose appearance_id is its own id, or an expression that points to a
     * valid appearance entity.
     */
    public static boolean unfinishedBelongsToPet(
            String expectedPetId,
            JSONObject pet,
            JSONObject response) {
        if (!validId(expectedPetId)
                || pet == null
                || response == null
                || !expectedPetId.equals(string(pet, "pet_id"))
                || !expectedPetId.equals(string(response, "pet_id"))) {
            return false;
        }
        String baseId = aliases(
                response,
                "base_asset_id",
                "appearance_id");
        if (!validId(baseId)) {
            return false;
        }
        // optJSONArray returns null for a missing or non-array value, so such a pet is rejected as
        // it is in belongsToPet.
        JSONArray entityArray = pet.optJSONArray("entities");
        if (entityArray == null) {
            return false;
        }
        Map<String, JSONObject> entities = new HashMap<>();
        for (int i = 0; i < entityArray.length(); i++) {
            JSONObject entity = entityArray.optJSONObject(i);
            if (entity == null) {
                return false;
            }
            String id = string(entity, "entity_id");
            if (!validId(id) || entities.put(id, entity) != null
                    || entity.has("pet_id") && !expectedPetId.equals(string(entity, "pet_id"))) {
                return false;
            }
        }
        JSONObject base = entities.get(baseId);
        if (base == null) {
            return false;
        }
        String baseKind = string(base, "kind");
        String appearanceId = string(base, "appearance_id");
        if (!validId(appearanceId)
                || (!"appearance".equals(baseKind) && !"expression".equals(baseKind))
                || "appearance".equals(baseKind) && !baseId.equals(appearanceId)) {
            return false;
        }
        JSONObject appearance = entities.get(appearanceId);
        if (appearance == null
                || !"appearance".equals(string(appearance, "kind"))
                || !appearanceId.equals(string(appearance, "appearance_id"))) {
            return false;
        }
        String appearanceParent = string(appearance, "parent_entity_id");
        // Unlike belongsToPet, a missing parent_entity_id fails here, because string() gives null
        // for an absent key; only an empty string or the pet id passes.
        if (appearanceParent == null
                || !appearanceParent.isEmpty()
                && !expectedPetId.equals(appearanceParent)) {
            return false;
        }
        // The base must also carry a string parent. An empty parent, the pet id, the appearance
        // id, or a parent entity sharing the appearance_id is accepted.
        String baseParent = string(base, "parent_entity_id");
        if (baseParent == null) {
            return false;
        }
        if (baseParent.isEmpty()
                || expectedPetId.equals(baseParent)
                || appearanceId.equals(baseParent)) {
            return true;
        }
        JSONObject parent = entities.get(baseParent);
        return parent != null && appearanceId.equals(string(parent, "appearance_id"));
    }

    /**
     * True only if request and order are non-negative and equal, both pet ids are valid and equal,
     * and both sessions are non-blank and equal. For example, 3/3 with the same pet and "s1"/"s1"
     * passes, while a session of "  " fails.
     */
    public static boolean callbackCurrent(
            long request,
            long order,
            String requestPet,
            String currentPet,
            String requestSession,
            String currentSession) {
        return request >= 0
                && order >= 0
                && request == order
                && validId(requestPet)
                && validId(currentPet)
                && requestPet.equals(currentPet)
                && requestSession != null
                && currentSession != null
                && !requestSession.trim().isEmpty()
                && !currentSession.trim().isEmpty()
                && requestSession.equals(currentSession);
    }

    /**
     * Any entity of kind "action" is playable. An expression needs a parent expression with the
     * same valid appearance_id, and a files object whose only key is "export". That key must hold
     * a non-empty array in which every entry has mime_type "image/gif".
     */
    private static boolean playableKind(JSONObject entity, Map<String, JSONObject> entities) {
        if ("action".equals(string(entity, "kind"))) {
            return true;
        }
        if (!"expression".equals(string(entity, "kind"))) {
            return false;
        }
        JSONObject parent = entities.get(string(entity, "parent_entity_id"));
        String appearanceId = string(entity, "appearance_id");
        if (parent == null
                || !"expression".equals(string(parent, "kind"))
                || !validId(appearanceId)
                || !appearanceId.equals(string(parent, "appearance_id"))) {
            return false;
        }
        JSONObject files = entity.optJSONObject("files");
        if (files == null || files.length() != 1 || !files.has("export")) {
            return false;
        }
        JSONArray exportFiles = files.optJSONArray("export");
        if (exportFiles == null || exportFiles.length() == 0) {
            return false;
        }
        for (int i = 0; i < exportFiles.length(); i++) {
            JSONObject file = exportFiles.optJSONObject(i);
            if (file == null || !"image/gif".equals(string(file, "mime_type"))) {
                return false;
            }
        }
        return true;
    }

    private static boolean validId(String id) {
        return AssetIds.isServerIssuedEntityId(id);
    }

    /**
     * Either key may be present, but each one present must hold a valid id, and when both appear
     * their values must be equal; otherwise this returns null.
     */
    private static String aliases(JSONObject object, String space, String snake) {
        boolean hasSpace = object.has(space);
        boolean hasSnake = object.has(snake);
        String spaceValue = hasSpace ? string(object, space) : null;
        String snakeValue = hasSnake ? string(object, snake) : null;
        if (hasSpace && !validId(spaceValue)
                || hasSnake && !validId(snakeValue)
                || hasSpace && hasSnake && !spaceValue.equals(snakeValue)) {
            return null;
        }
        return hasSpace ? spaceValue : snakeValue;
    }

    /**
     * Returns null for a missing key and for any non-string value, such as numbers or JSON null,
     * so numeric ids never match.
     */
    private static String string(JSONObject object, String name) {
        Object value = object.opt(name);
        return value instanceof String ? (String) value : null;
    }
}
