/*
 * Works out a pet's creator and a user's role from the pet JSON (creator_user_id, an owners array
 * and a members map) plus an optional evidence object. Any disagreement between sources yields an
 * empty string rather than a guess. existingRole and localCreator both build on creator, and
 * unavailableEvidence produces the marker object that makes creator return empty.
 */
package com.example.jishu_yanzheng.ui;

import org.json.JSONArray;
import org.json.JSONObject;

final class PetClientIdentityPolicy {
    private PetClientIdentityPolicy() {
    }

    public static String creator(JSONObject pet, JSONObject evidence) {
        // The marker from unavailableEvidence overrides everything else, so no creator is reported
        // even if the pet names one.
        if (evidence != null && evidence.optBoolean("_identity_unavailable", false)) return "";
        String fromPet = value(pet, "creator_user_id");
        String fromEvidence = value(evidence, "creator_user_id");
        // Conflicting non-empty ids mean the creator is unknown. For example, pet "a" and evidence
        // "b" return "".
        if (!fromPet.isEmpty() && !fromEvidence.isEmpty() && !fromPet.equals(fromEvidence)) return "";
        String creator = fromPet.isEmpty() ? fromEvidence : fromPet;
        JSONArray owners = pet == null ? null : pet.optJSONArray("owners");
        if (owners != null) {
            for (int i = 0; i < owners.length(); i++) {
                JSONObject owner = owners.optJSONObject(i);
                if (!"creator".equals(value(owner, "role")) || !active(owner)) continue;
                String userId = value(owner, "user_id");
                if (userId.isEmpty()) continue;
                // Every active owner entry with the creator role must agree with the id found so
                // far. A second active creator with a different id returns "". When no id was
                // found yet, the first such owner supplies it.
                if (!creator.isEmpty() && !creator.equals(userId)) return "";
                creator = userId;
            }
        }
        return creator;
    }

    public static String existingRole(JSONObject pet, String userId) {
        if (userId == null || userId.isEmpty()) return "";
        // Evidence is passed as null here, so only the pet's own data decides creator status.
        if (userId.equals(creator(pet, null))) return "creator";
        JSONArray owners = pet == null ? null : pet.optJSONArray("owners");
        if (owners != null) {
            for (int i = 0; i < owners.length(); i++) {
                JSONObject owner = owners.optJSONObject(i);
                if (!userId.equals(value(owner, "user_id"))) continue;
                // The first owners entry for this user decides the result. An inactive match
                // returns "" and does not fall through to the members map.
                return active(owner) ? normalizeRole(value(owner, "role"), false) : "";
            }
        }
        JSONObject members = pet == null ? null : pet.optJSONObject("members");
        JSONObject member = members == null ? null : members.optJSONObject(userId);
        // The members map, keyed by user id, is consulted only when the owners array has no entry
        // for the user.
        return active(member) ? normalizeRole(value(member, "role"), false) : "";
    }

    public static boolean localCreator(String userId, JSONObject pet, JSONObject evidence, boolean remoteHydrationComplete) {
        // Local creator status applies only before remote hydration has finished.
        return !remoteHydrationComplete && userId != null && !userId.isEmpty()
                && userId.equals(creator(pet, evidence));
    }

    public static String normalizeRole(String role, boolean creator) {
        if (creator) return "creator";
        // Manager, co_owner and co_creator all collapse to "manager". Unknown or empty roles
        // become "".
        if ("manager".equals(role) || "co_owner".equals(role) || "co_creator".equals(role)) return "manager";
        if ("claimant".equals(role)) return "claimant";
        return "";
    }

    public static boolean publicManagement(boolean activeOwnerIdentityComplete, boolean canSeePetOwnerState, boolean canManageOwners) {
        return activeOwnerIdentityComplete && canSeePetOwnerState && canManageOwners;
    }

    public static JSONObject unavailableEvidence() {
        JSONObject value = new JSONObject();
        try {
            value.put("_identity_unavailable", true);
        } catch (Exception error) {
            // JSONObject.put declares a checked JSONException, so it is rethrown unchecked here.
            throw new IllegalStateException(error);
        }
        return value;
    }

    private static boolean active(JSONObject value) {
        String status = value(value, "status");
        // A null object is never active. A missing, blank or non-string status counts as active.
        return value != null && (status.isEmpty() || "active".equals(status));
    }

    private static String value(JSONObject value, String key) {
        Object raw = value == null ? null : value.opt(key);
        // Non-string values, including numbers, read as "", so a numeric id is treated as absent.
        return raw instanceof String ? ((String) raw).trim() : "";
    }
}
