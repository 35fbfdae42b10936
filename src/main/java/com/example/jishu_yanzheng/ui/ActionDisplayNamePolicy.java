/*
 * Picks a readable action name from several JSON sources, rejecting resource-id-like strings, and
 * writes a user-chosen name into every matching node of a metadata tree. The entity_ids.action_ids
 * map, from action id to entity id, is read by label, matches and rename. technical is the shared
 * filter for label's candidates and rename's input.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Display name policy for actions. */
final class ActionDisplayNamePolicy {
    public ActionDisplayNamePolicy() {}

    /**
     * asset must not be null because its entity_id is read first; the other arguments may be null.
     */
    public static String label(JSONObject action, JSONObject usage,
                        JSONObject asset, JSONObject authenticatedActionIds) {
        String entityId = asset.optString("entity_id");
        String authenticatedName = action == null ? ""
                : action.optString("animated_entity_id");
        // animated_name is used only when the action's animated entity is this asset's entity.
        if (action != null && entityId.equals(authenticatedName)) {
            String semanticName = action.optString("animated_name")
                    .trim();
            if (!semanticName.isEmpty() && !technical(semanticName)) {
                return semanticName;
            }
        }
        // Otherwise the first usable name, title, label or display_name wins, with action checked
        // before usage and usage before asset; a value equal to the raw entity id is skipped.
        for (JSONObject source : new JSONObject[]{action, usage, asset}) {
            if (source == null) continue;
            for (String key : new String[]{"name", "title", "label",
                    "display_name"}) {
                String value = source.optString(key).trim();
                if (!value.isEmpty() && !value.equals(entityId) &&
                        !technical(value)) return value;
            }
        }
        // The role comes from the asset unless authenticatedActionIds maps an action id to this
        // entity. The last such key in iteration order then replaces it.
        String role = asset.optString("role");
        if (authenticatedActionIds != null) {
            Iterator<String> keys = authenticatedActionIds.keys();
            while (keys.hasNext()) {
                String action_id = keys.next();
                if (entityId.equals(authenticatedActionIds.optString(
                        action_id))) {
                    role = action_id;
                }
            }
        }
        if ("idle".equals(role) || "ACT_IDLE_NORMAL".equals(role)) return "待机";
        if ("hello".equals(role) || "ACT_SAY_HELLO".equals(role)) return "打招呼";
        if ("happy".equals(role) || "ACT_HAPPY".equals(role)) return "开心";
        if ("sad".equals(role) || "ACT_SAD".equals(role)) return "难过";
        if (usage != null && "sticker_animated".equals(
                usage.optString("usage"))) return "动态表情";
        return "互动动作";
    }

    /**
     * matches needs a whole-string match: a known prefix in any case, or only hex digits, at least
     * 24 of them. act_wave is technical, and a 23-digit hex string is not.
     */
    public static boolean technical(String value) {
        return value.matches("(?i)(ACT_|IMG_CUSTOM_|expr_full_|REQ_|pet_|" +
                "gallery_).*") ||
                value.matches("[0-9a-fA-F]{24,}");
    }

    /** True when actionId is the expected entity id or maps to it through
     *  entity_ids.action_ids in the metadata. */
    public static boolean matches(JSONObject metadata, String expectedEntityId,
                           String actionId) {
        if (expectedEntityId.equals(actionId)) return true;
        JSONObject ids = metadata.optJSONObject("entity_ids");
        JSONObject actions = ids == null ? null
                : ids.optJSONObject("action_ids");
        return actions != null && actionId != null && !actionId.isEmpty() &&
                expectedEntityId.equals(actions.optString(actionId));
    }

    /** Sets the user's name on every node of the metadata that refers to
     *  entityId and returns how many names were set. */
    public static int rename(JSONObject metadata,
                      String entityId, String name) throws Exception {
        // All checks run before any node changes, so a name rejected here leaves metadata
        // untouched; the length is that of the trimmed string.
        AssetIds.requireServerId(entityId);
        if (name == null || name.trim().isEmpty() || name.trim().length() > 32 ||
                technical(name.trim())) {
            throw new IllegalArgumentException("请输入1至32字的动作名称，不要使用资源ID");
        }
        JSONObject ids = metadata.optJSONObject("entity_ids");
        JSONObject actions = ids == null ? null
                : ids.optJSONObject("action_ids");
        return renameObject(metadata, "", entityId, name.trim(), actions);
    }

    /**
     * key is the property name holding node in its parent, and empty for the root and for array
     * elements. One object can count twice, for animated_name and for name.
     */
    private static int renameObject(Object node, String key, String entityId,
                                    String name, JSONObject actionIds)
            throws Exception {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            int renamed = 0;
            if (entityId.equals(object.optString("animated_entity_id"))) {
                object.put("animated_name", name)
                        .put("animated_name_source", "user");
                renamed++;
            }
            // The first of id, action_id and entity_id that is present is the object's action id.
            String local_action_id = object.optString("id",
                    object.optString("action_id",
                            object.optString("entity_id")));
            if (entityId.equals(key) || entityId.equals(local_action_id) ||
                    (actionIds != null && !local_action_id.isEmpty() &&
                            entityId.equals(actionIds.optString(
                                    local_action_id)))) {
                object.put("name", name).put("name_source", "user");
                renamed++;
            }
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String child_key = names.next();
                Object child = object.opt(child_key);
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    renamed += renameObject(child, child_key, entityId, name,
                            actionIds);
                }
            }
            return renamed;
        }
        if (node instanceof JSONArray) {
            int renamed = 0;
            JSONArray array = (JSONArray) node;
            for (int index = 0; index < array.length(); index++) {
                renamed += renameObject(array.opt(index), "", entityId, name,
                        actionIds);
            }
            return renamed;
        }
        return 0;
    }
}
