/*
 * Decides whether an entity and its appearance, with an optional submission, are ready for the
 * given user. The check runs in order: required objects and completable statuses, ownership,
 * matching ids, the submission's status and ids, then whether the file list for the appearance's
 * usage is non-empty. The first failed check returns false.
 */
package com.example.jishu_yanzheng.data;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PersonalContentReadiness {

    private PersonalContentReadiness() {}

    public static boolean creatorReady(String userId, String deviceId,
                                       JSONObject submission,
                                       JSONObject entity,
                                       JSONObject appearance) {
        return ownerReady(userId, deviceId, submission, entity, appearance);
    }

    public static boolean ownerReady(String userId, String deviceId,
                                     JSONObject submission,
                                     JSONObject entity,
                                     JSONObject appearance) {
        // With no user id, entity or appearance nothing can be checked, so false; a null
        // submission only skips the submission checks.
        if (userId == null || userId.isEmpty()
                || entity == null || appearance == null) {
            return false;
        }
        if (!PersonalContentState.canBeCompleted(entity.optString("status"))
                || !PersonalContentState.canBeCompleted(appearance.optString("status"))) {
            return false;
        }

        boolean hasOwnerFields = false;
        // Every non-empty owner field in any of the three objects must equal userId; one mismatch
        // returns false at once.
        for (JSONObject object : new JSONObject[] {submission, entity, appearance}) {
            if (object == null) continue;
            for (String field : new String[] {"created_by", "submitted_by", "owner_id"}) {
                String owner = object.optString(field);
                if (!owner.isEmpty()) {
                    hasOwnerFields = true;
                    if (!userId.equals(owner)) return false;
                }
            }
        }
        // With no owner field anywhere, the user id must equal the device id.
        if (!hasOwnerFields && !userId.equals(deviceId)) return false;

        // Ids from the entity go through AssetIds.serverEntityId before being compared with the
        // appearance's raw fields; both must be non-empty.
        String entityId = AssetIds.serverEntityId(entity.optString("entity_id"));
        String appearanceId = AssetIds.serverEntityId(entity.optString("appearance_id"));
        if (entityId.isEmpty() || appearanceId.isEmpty()
                || !entityId.equals(appearance.optString("entity_id"))
                || !appearanceId.equals(appearance.optString("appearance_id"))) {
            return false;
        }
        // The parent id is compared only when the appearance has that key; otherwise it is not
        // checked.
        if (appearance.has("parent_entity_id")
                && !entity.optString("parent_entity_id").equals(
                appearance.optString("parent_entity_id"))) {
            return false;
        }
        if (submission != null) {
            if (!PersonalContentState.canBeCompleted(submission.optString("status"))) return false;
            for (String field : new String[] {"appearance_id", "base_asset_id"}) {
                String value = submission.optString(field);
                // An empty submission field is accepted; a non-empty one must equal the appearance
                // id.
                if (!value.isEmpty() && !appearanceId.equals(value)) return false;
            }
        }

        JSONObject files = entity.optJSONObject("files");
        String usage = appearance.optString("usage");
        String path;
        // Usage picks the files array: for example "sticker_static" needs a non-empty "display"
        // array and "interaction_action" needs "frames"; an unknown usage is never ready.
        if (Arrays.asList("appearance",
                "expression_static", "sticker_static").contains(usage)) {
            path = "display";
        } else if ("interaction_action".equals(usage)) {
            path = "frames";
        } else if ("sticker_animated".equals(usage)) {
            // Animated stickers use frame files when present, otherwise the export files.
            path = files != null && files.has("frames") ? "frames" : "export";
        } else {
            return false;
        }
        JSONArray values = files == null ? null : files.optJSONArray(path);
        return values != null && values.length() > 0;
    }
}
