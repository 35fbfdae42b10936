/*
 * Turns each action directory's JSON into a Candidate with its declared ids, a single agreed
 * appearance id, its creator and conflict flags. The lists are then judged only through those
 * fields. bindingConflicts and select each keep a first-seen map per id, so list order decides
 * which candidate sets the reference appearance and creator. canWrite, canBind and hide take plain
 * values instead of candidates.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Identity model for action directories: each candidate is keyed by its
 *  declared action id, its appearance id and its creator. */
final class ActionDisplayIdentity {
    public ActionDisplayIdentity() {}

    public static final class Candidate {
        final File directory;
        final String id;
        final String appearance;
        final String creator;
        final boolean mergeable;
        final boolean conflicted;
        final boolean ownershipConflicted;
        /** True when an appearance was found and no appearance ids disagreed. */
        final boolean ownershipKnown;
        /**
         * Holds at most the normalized id and action_id; holding two means they differ.
         */
        final Set<String> declaredIds = new HashSet<>();

        public Candidate(File directory, JSONObject data) { this(directory, data, false); }

        /** @param appearanceIdsResolved when false, appearance ids are
         *         normalized with AssetIds.serverImageId. */
        public Candidate(File directory, JSONObject data,
                  boolean appearanceIdsResolved) {
            this.directory = directory;
            // strict gives empty for a null data object, a missing key or a non-string value, so a
            // numeric id counts as empty but still trips the has() check below.
            String dataId = strict(data, "id");
            String entity = strict(data, "action_id");
            if (!dataId.isEmpty()) declaredIds.add(dataId);
            if (!entity.isEmpty()) declaredIds.add(entity);
            // A key that is present but strict-empty, or id and action_id naming different
            // actions, marks the candidate conflicted; {id:"a", action_id:"b"} declares two ids
            // and conflicts.
            boolean idConflict = data != null && ((data.has("id") &&
                    dataId.isEmpty()) || (data.has("action_id") &&
                    entity.isEmpty()) || declaredIds.size() > 1);
            List<JSONObject> identities = new ArrayList<>();
            boolean ownershipConflict = false;
            if (data != null) {
                identities.add(data);
                // Appearance ids are read from the data, data.source and data.local.source. A
                // source, local or local.source value that is not a JSON object sets both conflict
                // flags instead of being skipped.
                for (String authenticatedContainer : new String[]{"source", "local"}) {
                    if (!data.has(authenticatedContainer)) continue;
                    JSONObject container = data.optJSONObject(authenticatedContainer);
                    if (container != null) {
                        if ("source".equals(authenticatedContainer)) {
                            identities.add(container);
                        } else if (container.has("source")) {
                            JSONObject nested = container.optJSONObject("source");
                            if (nested != null) identities.add(nested);
                            else { idConflict = true; ownershipConflict = true; }
                        }
                    } else { idConflict = true; ownershipConflict = true; }
                }
            }
            // canonical becomes the first non-empty appearance value, and a later value that is
            // empty or different sets both flags; base_asset_id X with source.appearance_id Y,
            // normalizing differently, keeps X and conflicts.
            String canonical = "";
            for (JSONObject identity : identities) {
                for (String field : new String[]{"base_asset_id", "appearance_id"}) {
                    if (!identity.has(field)) continue;
                    String value = strict(identity, field);
                    if (!appearanceIdsResolved) {
                        value = AssetIds.serverImageId(value);
                    }
                    if (value.isEmpty() || (!canonical.isEmpty() &&
                            !canonical.equals(value))) {
                        idConflict = true;
                        ownershipConflict = true;
                    }
                    if (canonical.isEmpty()) canonical = value;
                }
            }
            appearance = canonical;
            ownershipConflicted = ownershipConflict;
            ownershipKnown = !ownershipConflict && !appearance.isEmpty();
            creator = data == null ? "" : data.optString("created_by", "");
            id = dataId.isEmpty() ? entity : dataId;
            conflicted = idConflict;
            // Null data leaves id empty, so such a candidate is never mergeable.
            mergeable = !id.isEmpty() && !id.startsWith("ACT_") &&
                    !idConflict && !appearance.isEmpty() &&
                    (data == null || (!id.equals(
                            data.optString("role", "")) &&
                            !"legacy_display".equals(data.optString(
                                    "identity_status", ""))));
        }

        private static String strict(JSONObject data, String key) {
            Object raw = data == null ? null : data.opt(key);
            return raw instanceof String
                    ? AssetIds.serverEntityId((String) raw) : "";
        }
    }

    /** Returns the directories of conflicted candidates and of every candidate
     *  that declares an id also declared with another appearance or creator. */
    public static Set<File> bindingConflicts(List<Candidate> candidates) {
        // An id conflicts if a conflicted candidate declares it, or if a later candidate declares
        // it with another appearance or creator than the first. The second pass also flags that
        // first candidate: A(id x, appearance P) then B(id x, appearance Q) flags both.
        Map<String, Candidate> firstById = new HashMap<>();
        Set<String> conflictedIds = new HashSet<>();
        for (Candidate candidate : candidates) {
            if (candidate.conflicted) conflictedIds.addAll(candidate.declaredIds);
            for (String id : candidate.declaredIds) {
                Candidate first = firstById.putIfAbsent(id, candidate);
                if (first != null && (!first.appearance.equals(candidate.appearance) ||
                        !first.creator.equals(candidate.creator))) {
                    conflictedIds.add(id);
                }
            }
        }
        Set<File> result = new HashSet<>();
        for (Candidate candidate : candidates) {
            if (candidate.conflicted) result.add(candidate.directory);
            for (String id : candidate.declaredIds) {
                if (conflictedIds.contains(id)) result.add(candidate.directory);
            }
        }
        return result;
    }

    /** Writing is allowed only without an id conflict and when the appearance
     *  matches the local creator. */
    public static boolean canWrite(boolean idConflict, String appearance,
                            String localCreator) {
        // An empty appearance never qualifies, even when localCreator is empty too.
        return !idConflict && !appearance.isEmpty() &&
                appearance.equals(localCreator);
    }

    public static boolean canBind(boolean idConflict, String appearance,
                           String localCreator, boolean source) {
        return canWrite(idConflict, appearance, localCreator) && source;
    }

    /** Hides a mergeable entry owned by someone else, or an own entry once
     *  its original is cached. */
    public static boolean hide(boolean idConflict, boolean mergeable,
                        String appearance, String localCreator,
                        boolean ownOriginalCurrentlyCached) {
        // && binds tighter than ||, so this reads: mergeable and (a non-empty foreign appearance,
        // or an own appearance with no id conflict and a cached original).
        return mergeable && (!appearance.isEmpty() &&
                !appearance.equals(localCreator) ||
                !idConflict && appearance.equals(localCreator) &&
                        ownOriginalCurrentlyCached);
    }

    /**
     * Ids of conflicted or unmergeable candidates count as conflicted, as does any id whose
     * candidate lacks an appearance or differs from the first candidate of that id.
     */
    public static List<File> select(List<Candidate> candidates) {
        Map<String, Candidate> firstById = new HashMap<>();
        Set<String> conflicted = new HashSet<>();
        for (Candidate candidate : candidates) {
            if (candidate.conflicted || !candidate.mergeable) {
                conflicted.addAll(candidate.declaredIds);
            }
            if (candidate.id.isEmpty()) continue;
            Candidate first = firstById.putIfAbsent(candidate.id, candidate);
            if (candidate.appearance.isEmpty() || (first != null &&
                    (!first.appearance.equals(candidate.appearance) ||
                            !first.creator.equals(candidate.creator)))) {
                conflicted.add(candidate.id);
            }
        }
        // Keeps list order, drops repeated absolute paths and keeps only the first mergeable
        // candidate per unconflicted id. Three distinct mergeable directories with id x and equal
        // appearance and creator give one result; make one unmergeable and all three are returned.
        List<File> result = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        Set<String> ids = new HashSet<>();
        for (Candidate candidate : candidates) {
            if (!paths.add(candidate.directory.getAbsolutePath())) continue;
            if (candidate.mergeable && !conflicted.contains(candidate.id) &&
                    !ids.add(candidate.id)) {
                continue;
            }
            result.add(candidate.directory);
        }
        return result;
    }

    /** Returns the directories whose ownership could not be determined. */
    public static Set<File> uncertainOwnership(List<Candidate> candidates) {
        // Catches both conflicted ownership and a missing appearance.
        Set<File> result = new HashSet<>();
        for (Candidate candidate : candidates) {
            if (!candidate.ownershipKnown) result.add(candidate.directory);
        }
        return result;
    }
}
