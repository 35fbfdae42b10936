/*
 * Decides whether a preview qualifies for a quick update. Every appearance, action and expression
 * ID in the preview must occur once. Each ID must be either a private original ID or mapped in
 * resolvedParentIds to its owning appearance. Afterwards, every private original must be unmapped
 * and either resolved or present in the preview. Missing inputs, a failed PublicationChangePolicy
 * check or any exception while reading the JSON yield false.
 */
package com.example.jishu_yanzheng.ui;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicationQuickUpdatePolicy {
    private PublicationQuickUpdatePolicy() {}

    /**
     * add runs first, so a repeated ID returns false even if it would otherwise be allowed, and
     * every seen ID is recorded whether or not it is accepted. For example, resource "x" under
     * appearance "a" passes if "x" is an original or resolvedParentIds maps "x" to "a".
     */
    private static boolean acceptPublicId(Set<String> remaining, Set<String> allowedIds,
                                          Map<String, String> resolvedParentIds,
                                          String publicId, String credentialParentId) {
        return remaining.add(publicId)
                && (allowedIds.contains(publicId) || credentialParentId.equals(resolvedParentIds.get(publicId)));
    }

    public static boolean allowed(Set<String> privateOriginalIds, Set<String> resolverResolvedIds, JSONObject preview) {
        // With an empty parent map, only private original IDs can be accepted.
        return allowed(privateOriginalIds, resolverResolvedIds, preview, Collections.<String, String>emptyMap());
    }

    public static boolean allowed(Set<String> privateOriginalIds, Set<String> resolverResolvedIds,
                                  JSONObject preview, Map<String, String> resolvedParentIds) {
        // An empty set of private originals never qualifies.
        if (privateOriginalIds == null || privateOriginalIds.isEmpty() || resolverResolvedIds == null
                || preview == null || resolvedParentIds == null
                || !PublicationChangePolicy.isUnchanged(preview, "", preview, "")) return false;

        try {
            // This single set spans all appearances, so an ID reused in another appearance, or
            // used both as an appearance and as a resource, fails.
            HashSet<String> unmatched = new HashSet<>();
            JSONArray appearances = preview.getJSONArray("appearances");
            for (int i = 0; i < appearances.length(); i++) {
                JSONObject appearance = appearances.getJSONObject(i);
                String appearanceId = appearance.getString("id");
                // An appearance is its own credential parent, so it passes only as an original or
                // when resolvedParentIds maps it to itself.
                if (!acceptPublicId(unmatched, privateOriginalIds, resolvedParentIds, appearanceId, appearanceId)) {
                    return false;
                }
                // Both arrays are required on every appearance. A missing one throws and ends in
                // the false returned by the catch.
                String[] keys = new String[]{"actions", "expressions"};
                for (String key : keys) {
                    JSONArray resources = appearance.getJSONArray(key);
                    for (int j = 0; j < resources.length(); j++) {
                        String resourceId = resources.getJSONObject(j).getString("id");
                        if (!acceptPublicId(unmatched, privateOriginalIds, resolvedParentIds, resourceId, appearanceId)) {
                            return false;
                        }
                    }
                }
            }

            // 每个私有原始 ID 都不能有已解析的父 ID，且必须已被解析或出现在预览中。
            for (String originalId : privateOriginalIds) {
                if (resolvedParentIds.containsKey(originalId)) return false;
                if (!resolverResolvedIds.contains(originalId) && !unmatched.contains(originalId)) return false;
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }
}
