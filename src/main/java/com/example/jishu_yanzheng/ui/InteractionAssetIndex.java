/*
 * Reads a JSON asset index, in which root.assets maps appearance ids to objects whose actions map
 * keys to action entries, and uses it to work out which appearance owns an action directory and
 * which id an action carries. Wherever two sources disagree it throws IllegalArgumentException
 * instead of picking one. owner scans every action whose normalized directory matches.
 * ownerOrScopedDirectory falls back to parsing the path, and actionOwner reconciles that result
 * with a routing object's own owner fields. actionId reconciles routing ids, optional verified
 * bindings and indexed entries in the same way. The remaining methods collect deleted appearances
 * and actions as tombstones and check that every live appearance is in a given valid set.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;

import java.util.HashSet;

final class InteractionAssetIndex {
    public InteractionAssetIndex() {}

    /**
     * Returns the single appearance whose actions use directory, or empty when none matches or the
     * input is missing. A matching action must not name a different owner in itself or in its
     * source. Several matches under one appearance are fine, but matches under two appearances
     * throw.
     */
    public static String owner(org.json.JSONObject root, String directory) {
        org.json.JSONObject assets = root.optJSONObject("assets");
        if (assets == null || directory == null || directory.isEmpty()) return "";
        String found = "";
        for (java.util.Iterator<String> iterator = assets.keys();
             iterator.hasNext(); ) {
            String appearance = iterator.next();
            org.json.JSONObject local = assets.optJSONObject(appearance);
            org.json.JSONObject actions =
                    local == null ? null : local.optJSONObject("actions");
            if (actions == null) continue;
            for (java.util.Iterator<String> iterator2 = actions.keys();
                 iterator2.hasNext(); ) {
                org.json.JSONObject action = actions.optJSONObject(iterator2.next());
                if (!directory.equals(actionDirectory(action))) continue;
                org.json.JSONObject source = action.optJSONObject("source");
                String actionOwner = action.optString("base_asset_id", "");
                String sourceOwner = source == null ? "" : source.optString("base_asset_id", "");
                if ((!actionOwner.isEmpty() && !appearance.equals(actionOwner))
                        || (!sourceOwner.isEmpty() && !appearance.equals(sourceOwner))) {
                    throw new IllegalArgumentException("Conflicting action ownership");
                }
                if (!found.isEmpty() && !found.equals(appearance)) {
                    throw new IllegalArgumentException("Ambiguous action ownership");
                }
                found = appearance;
            }
        }
        return found;
    }

    /**
     * Backslashes become slashes so both separator styles compare equal, and files.dir and dir
     * must agree when both are set. A null action yields empty, so owner, whose directory is
     * non-empty, skips it.
     */
    private static String actionDirectory(org.json.JSONObject action) {
        if (action == null) return "";
        org.json.JSONObject files = action.optJSONObject("files");
        String filesDirectory = files == null
                ? "" : files.optString("dir", "").replace('\\', '/');
        String actionDirectory = action.optString("dir", "").replace('\\', '/');
        if (!filesDirectory.isEmpty() && !actionDirectory.isEmpty()
                && !filesDirectory.equals(actionDirectory)) {
            throw new IllegalArgumentException("Conflicting action directory");
        }
        return filesDirectory.isEmpty() ? actionDirectory : filesDirectory;
    }

    /**
     * Example of the fallback: with no indexed owner, "assets/a1/actions/x" yields a1, while a
     * path of another shape, an empty second segment or ".." yields empty.
     */
    public static String ownerOrScopedDirectory(org.json.JSONObject root, String directory) {
        String owner = owner(root, directory);
        if (!owner.isEmpty()) return owner;
        // Falls back to the appearance segment of "assets/<appearance>/actions/<action>".
        String[] parts = directory.split("/");
        return parts.length == 4 && "assets".equals(parts[0]) && "actions".equals(parts[2])
                && !parts[1].isEmpty() && !"..".equals(parts[1]) ? parts[1] : "";
    }

    /**
     * Three candidates, the indexed owner, routing.base_asset_id and routing.source.base_asset_id,
     * must agree wherever both of a pair are non-empty. The manifest value wins, then source, then
     * the index. Example: index a1, empty manifest and source a1 give a1; index a1 with manifest
     * a2 throws.
     */
    public static String actionOwner(org.json.JSONObject root,
                                     org.json.JSONObject routing,
                                     String directory) {
        String indexedOwner = ownerOrScopedDirectory(root, directory);
        String sourceOwner = "";
        String manifestOwner = routing.optString("base_asset_id", "");
        org.json.JSONObject source = routing.optJSONObject("source");
        if (source != null) {
            sourceOwner = source.optString("base_asset_id", "");
        }
        if ((!manifestOwner.isEmpty() && !sourceOwner.isEmpty() && !manifestOwner.equals(sourceOwner))
                || (!indexedOwner.isEmpty()
                && ((!manifestOwner.isEmpty() && !indexedOwner.equals(manifestOwner))
                || (!sourceOwner.isEmpty() && !indexedOwner.equals(sourceOwner))))) {
            throw new IllegalArgumentException("Conflicting action ownership: action="
                    + routing.optString("id", routing.optString("action_id", "unknown"))
                    + ", indexed=" + indexedOwner
                    + ", manifest=" + manifestOwner
                    + ", source=" + sourceOwner);
        }
        if (!manifestOwner.isEmpty()) return manifestOwner;
        if (!sourceOwner.isEmpty()) return sourceOwner;
        return indexedOwner;
    }

    public static String actionId(org.json.JSONObject root,
                                  org.json.JSONObject routing,
                                  String directory) {
        return actionId(root, routing, directory, null);
    }

    /**
     * Only when verified bindings carry role references, the root's entity_ids block must have
     * schema version 1 and name the verified pet, and a root pet_id, if present, must name it as
     * well.
     */
    public static String actionId(org.json.JSONObject root,
                                  org.json.JSONObject routing,
                                  String directory,
                                  VerifiedActionBindings verified) {
        if (verified != null && !verified.roleReferences().isEmpty()) {
            org.json.JSONObject identity = root.optJSONObject("entity_ids");
            if (identity == null || identity.optInt("schema_version") != 1
                    || !verified.pet.equals(identity.optString("pet_id"))
                    || root.has("pet_id")
                    && !verified.pet.equals(root.optString("pet_id"))) {
                throw new IllegalArgumentException("Conflicting action package identity");
            }
        }
        String routingId = routing.optString("id", "");
        String legacyId = routing.optString("action_id", "");
        // Without verification, routing id and action_id must match when both are set, and id
        // takes precedence with action_id as fallback. With verification, the bindings supply the
        // declared id, and their IOException is rethrown as IllegalArgumentException.
        if (verified == null && !routingId.isEmpty() && !legacyId.isEmpty()
                && !routingId.equals(legacyId)) {
            throw new IllegalArgumentException("Conflicting action identity");
        }
        String actionId = routingId;
        if (verified != null) {
            try {
                actionId = verified.declaredId(routing);
            } catch (java.io.IOException error) {
                throw new IllegalArgumentException("Conflicting action identity", error);
            }
        } else if (actionId.isEmpty()) {
            actionId = legacyId;
        }
        // Every indexed action in this directory must yield the same non-empty id. Unverified
        // entries fall back from id to action_id to the map key, and must not carry an action_id
        // that differs from that id.
        String found = "";
        org.json.JSONObject assets = root.optJSONObject("assets");
        if (assets != null) {
            for (java.util.Iterator<String> iterator = assets.keys();
                 iterator.hasNext(); ) {
                org.json.JSONObject local = assets.optJSONObject(iterator.next());
                org.json.JSONObject actions =
                        local == null ? null : local.optJSONObject("actions");
                if (actions == null) continue;
                for (java.util.Iterator<String> actionKeys = actions.keys();
                     actionKeys.hasNext(); ) {
                    String key = actionKeys.next();
                    org.json.JSONObject action = actions.optJSONObject(key);
                    if (!directory.equals(actionDirectory(action))) continue;
                    String id;
                    try {
                        id = verified == null
                                ? action.optString("id", action.optString("action_id", key))
                                : verified.declaredId(action, key);
                    } catch (java.io.IOException error) {
                        throw new IllegalArgumentException(
                                "Conflicting action identity", error);
                    }
                    String actionLegacyId = action.optString("action_id", id);
                    if (id.isEmpty() || (verified == null && !id.equals(actionLegacyId))
                            || (!found.isEmpty() && !found.equals(id))) {
                        throw new IllegalArgumentException("Conflicting action identity");
                    }
                    found = id;
                }
            }
        }
        // The routing id and the indexed id must agree when both exist; the routing id wins,
        // otherwise the indexed one is used. A non-empty result must pass the server-issued check,
        // while an empty result is returned unchanged.
        if (!actionId.isEmpty() && !found.isEmpty() && !actionId.equals(found)) {
            throw new IllegalArgumentException("Conflicting action identity");
        }
        actionId = actionId.isEmpty() ? found : actionId;
        if (!actionId.isEmpty() && !AssetIds.isServerIssuedEntityId(actionId)) {
            throw new IllegalArgumentException("Invalid action identity");
        }
        return actionId;
    }

    /**
     * Only ids that pass the server-issued check are recorded.
     */
    private static void addDeletedId(java.util.Set<String> destination, String value) {
        if (AssetIds.isServerIssuedEntityId(value)) destination.add(value);
    }

    /**
     * Only entries with status deleted count. base_asset_id and id default to the given appearance
     * and action, and both must pass the id check before the action is added under its appearance.
     */
    private static void addPlaybackTombstone(org.json.JSONObject action,
                                             String defaultAppearance,
                                             String defaultAction,
                                             java.util.Map<String, java.util.Set<String>>
                                                     destination) {
        if (action == null || !"deleted".equals(action.optString("status"))) return;
        String appearance = action.optString("base_asset_id", defaultAppearance);
        String actionId = action.optString("id", defaultAction);
        if (AssetIds.isServerIssuedEntityId(appearance)
                && AssetIds.isServerIssuedEntityId(actionId)) {
            destination.computeIfAbsent(appearance, new SwitchFunction(3)).add(actionId);
        }
    }

    static java.util.Set<String> newTombstoneSet(String appearance) {
        return new HashSet<>();
    }

    /**
     * Gathers deletions from three places. image_assets entries marked deleted add appearance ids.
     * The top-level actions array adds action tombstones with empty defaults, so each entry's own
     * base_asset_id and id decide where it goes. Under assets, a deleted appearance adds its key,
     * and each deleted action defaults to its appearance and map key.
     */
    public static void collectPlaybackTombstones(
            org.json.JSONObject root,
            java.util.Map<String, java.util.Set<String>> destination,
            java.util.Set<String> deletedAppearances) {
        org.json.JSONArray images = root.optJSONArray("image_assets");
        if (images != null) {
            for (int index = 0; index < images.length(); index++) {
                org.json.JSONObject image = images.optJSONObject(index);
                if (image != null && "deleted".equals(image.optString("status"))) {
                    addDeletedId(deletedAppearances, image.optString("id"));
                }
            }
        }
        org.json.JSONArray scopedActions = root.optJSONArray("actions");
        if (scopedActions != null) {
            for (int index = 0; index < scopedActions.length(); index++) {
                addPlaybackTombstone(scopedActions.optJSONObject(index),
                        "", "", destination);
            }
        }
        org.json.JSONObject assets = root.optJSONObject("assets");
        if (assets == null) return;
        for (java.util.Iterator<String> iterator = assets.keys(); iterator.hasNext(); ) {
            String appearance = iterator.next();
            org.json.JSONObject local = assets.optJSONObject(appearance);
            if (local == null) continue;
            if ("deleted".equals(local.optString("status"))) {
                addDeletedId(deletedAppearances, appearance);
            }
            org.json.JSONObject actions = local.optJSONObject("actions");
            if (actions == null) continue;
            for (java.util.Iterator<String> actionKeys = actions.keys();
                 actionKeys.hasNext(); ) {
                String actionKey = actionKeys.next();
                addPlaybackTombstone(actions.optJSONObject(actionKey),
                        appearance, actionKey, destination);
            }
        }
    }

    /**
     * Returns false at the first image or asset entry that is not an object, or at a non-deleted
     * entry whose id is not in validAppearances; with neither list present it returns true.
     * Example: an active image with id x that is not valid gives false, while the same entry
     * marked deleted is skipped.
     */
    public static boolean appearancesComplete(
            org.json.JSONObject root,
            java.util.Set<String> validAppearances) {
        org.json.JSONObject assets = root.optJSONObject("assets");
        org.json.JSONArray images = root.optJSONArray("image_assets");
        if (images != null) {
            for (int index = 0; index < images.length(); index++) {
                org.json.JSONObject image = images.optJSONObject(index);
                if (image == null) return false;
                if (!"deleted".equals(image.optString("status", ""))
                        && !validAppearances.contains(image.optString("id", ""))) {
                    return false;
                }
            }
        }
        if (assets == null) return true;
        for (java.util.Iterator<String> iterator = assets.keys(); iterator.hasNext(); ) {
            String appearance = iterator.next();
            org.json.JSONObject local = assets.optJSONObject(appearance);
            if (local == null) return false;
            if (!"deleted".equals(local.optString("status", ""))
                    && !validAppearances.contains(appearance)) {
                return false;
            }
        }
        return true;
    }
}
