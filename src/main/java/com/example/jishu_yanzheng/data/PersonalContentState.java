/*
 * Holds the status rules for personal content: which statuses can be completed, which count as
 * legacy, and how a verified entity is moved to "ready".
 */
package com.example.jishu_yanzheng.data;

import java.util.Arrays;

import org.json.JSONObject;

public final class PersonalContentState {
    public static final String STATUS_READY = "ready";

    private PersonalContentState() {}

    public static boolean canBeCompleted(String status) {
        // optString gives "" for a missing status, and "" is in the list, so an entity with no
        // status counts as completable.
        return Arrays.asList("", "draft", "candidate",
                STATUS_READY, "active", "shared", "complete")
                .contains(status);
    }

    public static boolean isLegacy(String status) {
        // "draft" and "candidate" are both completable and legacy.
        return "draft".equals(status) || "candidate".equals(status);
    }

    /** Marks a verified, completable entity as ready unless it is already ready, active or shared. */
    public static boolean normalizeVerified(JSONObject entity,
                                            boolean idVerified) throws Exception {
        // Returns false and leaves the entity unchanged unless it is non-null, its id was verified
        // and its status is completable; the throws clause covers JSONObject.put.
        if (entity == null || !idVerified
                || !canBeCompleted(entity.optString("status"))) {
            return false;
        }
        String current = entity.optString("status");
        if (STATUS_READY.equals(current)
                || "active".equals(current) || "shared".equals(current)) {
            return false;
        }
        entity.put("status", STATUS_READY);
        return true;
    }
}
