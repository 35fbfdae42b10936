/*
 * Compares a proposed publication with its public baseline, resource by resource, once a series of
 * permission, completeness and baseline gates pass. `compare` checks those gates in a fixed order.
 * It then uses `resources` to flatten each publication's appearances, actions and expressions into
 * an id-keyed map. Each proposed resource is marked added, unchanged or modified through
 * `semanticEqual`, and ids found only in the baseline are marked removed. Global settings are
 * compared separately through `global` and `bindPaths`, which replace media paths with hashes and
 * sort enabled lists. Any exception during the comparison becomes an unknown result instead of
 * propagating.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 评估每个拥有服务端 ID 的资源相对公开基线的变化。 */
public final class PublicationResourceChanges {
    /**
     * `compare` goes on only with ALLOWED; DENIED and UNKNOWN return different reasons and never
     * reach the content checks.
     */
    public enum Permission {
        ALLOWED,
        DENIED,
        UNKNOWN
    }

    /**
     * PUBLIC needs a complete public publication, CONFIRMED_UNPUBLISHED needs the public
     * publication to be null, and UNKNOWN always gives an unknown result.
     */
    public enum Baseline {
        PUBLIC,
        CONFIRMED_UNPUBLISHED,
        UNKNOWN
    }

    public enum Change {
        ADDED,
        REMOVED,
        MODIFIED,
        UNCHANGED
    }

    public enum State {UNPUBLISHED, UPDATED, SYNCED}

    /**
     * COMPARED and UNPUBLISHED appear only on known results; every other reason comes from
     * `unknown`.
     */
    public enum Reason {
        COMPARED, UNPUBLISHED, UNKNOWN_BASELINE, INVALID_PROPOSED, NO_PERMISSION, UNKNOWN_PERMISSION
    }

    public static final class Item {
        public final String id, kind, appearanceId;
        public final Change change;
        public final boolean inProposed, inBaseline;
        public final State state;

        /**
         * Fields come from the proposed resource when it is present, otherwise from the baseline
         * one, so at least one of the two must be non-null.
         */
        private Item(Resource proposed, Resource baseline, Change change) {
            Resource source = proposed == null ? baseline : proposed;
            id = source.id;
            kind = source.kind;
            appearanceId = source.parent;
            this.change = change;
            inProposed = proposed != null;
            inBaseline = baseline != null;
            // ADDED maps to UNPUBLISHED, REMOVED and MODIFIED both map to UPDATED, and UNCHANGED
            // maps to SYNCED.
            state = change == Change.ADDED ? State.UNPUBLISHED : change == Change.REMOVED ? State.UPDATED
                    : change == Change.MODIFIED ? State.UPDATED : State.SYNCED;
        }
    }

    public static final class Result {
        /**
         * When `known` is false, all three counts are -1, `entities` is empty and `globalChanges`
         * is false.
         */
        public final boolean known, hasChanges, globalChanges;
        public final String summary;
        public final int addedCount, removedCount, updatedCount;
        public final Reason reason;
        public final Map<String, Item> entities;

        private Result(boolean known, boolean hasChanges, String summary, int added, int removed,
                       int updated, Reason reason, Map<String, Item> items, boolean globalChanges) {
            this.known = known;
            this.hasChanges = hasChanges;
            this.globalChanges = globalChanges;
            this.summary = summary;
            addedCount = added;
            removedCount = removed;
            updatedCount = updated;
            this.reason = reason;
            // The map is copied into a new LinkedHashMap before wrapping, so later edits to the
            // caller's map don't show here. Insertion order is kept: proposed resources first,
            // then removed ones.
            entities = Collections.unmodifiableMap(new LinkedHashMap<>(items));
        }

        public Item entity(String id) { return entities.get(id); }
    }

    /**
     * `parent` is the owning appearance id; for an appearance it equals its own id. `comparison`
     * is the per-entity payload that `semanticEqual` compares.
     */
    public static final class Resource {
        final String id, kind, parent;
        final JSONObject comparison;

        public Resource(String id, String kind, String parent, JSONObject comparison) {
            this.id = id;
            this.kind = kind;
            this.parent = parent;
            this.comparison = comparison;
        }
    }

    /** 构建不含媒体绑定的整体发布设置，enabled 列表排序后参与比较。 */
    private static JSONObject global(JSONObject proposed) throws Exception {
        // Starts from the publication with media bindings stripped. The appearances array is then
        // replaced by an id order plus an idle map keyed by appearance id.
        JSONObject value = PublicationSingleItemPolicy.withoutMediaBindings(proposed);
        JSONArray appearances = proposed.getJSONArray("appearances");
        JSONObject hashes = proposed.getJSONObject("_publication_media_sha256");
        JSONArray order = new JSONArray();
        JSONObject idle = new JSONObject();
        // Every appearance adds its id to `appearance_order`, so reordering appearances still
        // counts as a change. Its idle object is stored with paths swapped for hashes.
        for (int i = 0; i < appearances.length(); i++) {
            JSONObject appearance = appearances.getJSONObject(i);
            String id = appearance.getString("id");
            order.put(id);
            idle.put(id, bindPaths(appearance.getJSONObject("idle"), hashes));
        }
        value.remove("appearances");
        value.put("appearance_order", order).put("idle", idle);
        // The cover is bound only when it is present and non-null; a null cover stays as it was in
        // `value`.
        if (!proposed.isNull("cover")) value.put("cover", bindPaths(proposed.getJSONObject("cover"), hashes));
        // Playback is deep-copied through a string round trip so that sorting doesn't change the
        // caller's object. For example, enabled `["b","a"]` becomes `["a","b"]`, so a different
        // order alone is not a change.
        JSONObject playback = new JSONObject(proposed.getJSONObject("playback").toString());
        Iterator<String> appearanceKeys = playback.keys();
        while (appearanceKeys.hasNext()) {
            JSONObject record = playback.getJSONObject(appearanceKeys.next());
            JSONArray enabled = record.getJSONArray("enabled");
            List<String> ordered = new ArrayList<>();
            for (int i = 0; i < enabled.length(); i++) ordered.add(enabled.getString(i));
            Collections.sort(ordered);
            record.put("enabled", new JSONArray(ordered));
        }
        return value.put("playback", playback);
    }

    /**
     * 将 file、image 和 frames 中的路径递归替换为对应的媒体哈希。
     */
    private static Object bindPaths(Object value, JSONObject hashes) throws Exception {
        // Non-object values are returned as they are. Arrays are only rewritten under the `frames`
        // key and are otherwise not searched.
        if (!(value instanceof JSONObject)) return value;
        JSONObject source = (JSONObject) value, result = new JSONObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object child = source.get(key);
            if (child instanceof String && ("file".equals(key) || "image".equals(key))) {
                // `getString` throws when a path has no entry in `hashes`; `compare` catches that
                // and reports an unknown baseline.
                result.put(key, hashes.getString((String) child));
            } else if ("frames".equals(key) && child instanceof JSONArray) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < ((JSONArray) child).length(); i++) {
                    list.put(hashes.getString(((JSONArray) child).getString(i)));
                }
                result.put(key, list);
            } else result.put(key, bindPaths(child, hashes));
        }
        return result;
    }

    /** 浅拷贝顶层字段。 */
    private static JSONObject shallow(JSONObject source) throws Exception {
        // Only the top level is copied; nested objects and arrays are shared with the source, so
        // changing the copy's top-level keys leaves the source alone.
        JSONObject copy = new JSONObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            copy.put(key, source.get(key));
        }
        return copy;
    }

    /**
     * Both sides are built from the proposed publication's top-level fields and differ only in
     * `_resource_comparison_payload`. `PublicationChangePolicy.isUnchanged` is then called with
     * empty property media ids, so only the two payloads can make them unequal.
     */
    private static boolean semanticEqual(JSONObject proposed, JSONObject proposedPayload,
                                         JSONObject baselinePayload) throws Exception {
        JSONObject proposedMeta = shallow(proposed).put("_resource_comparison_payload", proposedPayload);
        JSONObject baselineMeta = shallow(proposed).put("_resource_comparison_payload", baselinePayload);
        proposedMeta.put("_resource_comparison_payload", proposedPayload);
        baselineMeta.put("_resource_comparison_payload", baselinePayload);
        return PublicationChangePolicy.isUnchanged(proposedMeta, "", baselineMeta, "");
    }

    private static boolean rootEqual(JSONObject proposed, JSONObject baseline) throws Exception {
        // Compares the normalized global views of the two publications, using the proposed
        // publication as the shared metadata.
        return semanticEqual(proposed, global(proposed), global(baseline));
    }

    private static void put(Map<String, Resource> target, Resource resource) {
        // An id repeated anywhere, whether across appearances, actions or expressions, throws;
        // `compare` turns this into an unknown result.
        if (target.put(resource.id, resource) != null) throw new IllegalArgumentException("duplicate_entity_id");
    }

    private static Map<String, Resource> resources(JSONObject publication) throws Exception {
        Map<String, Resource> result = new LinkedHashMap<>();
        JSONArray appearances = publication.getJSONArray("appearances");
        for (int i = 0; i < appearances.length(); i++) {
            JSONObject appearance = appearances.getJSONObject(i);
            // An appearance is its own parent, so its Item's `appearanceId` equals its id.
            String appearanceId = entityId(appearance.getString("id"));
            put(result, new Resource(appearanceId, "appearance", appearanceId,
                    PublicationSingleItemPolicy.contentComparison(publication, appearanceId)));
            // Both slots are required arrays; `getJSONArray` throws if either is missing, which
            // ends in an unknown result.
            String[] slots = {"actions", "expressions"};
            for (String slot : slots) {
                JSONArray actions = appearance.getJSONArray(slot);
                for (int j = 0; j < actions.length(); j++) {
                    String id = entityId(actions.getJSONObject(j).getString("id"));
                    String kind = "actions".equals(slot) ? "action" : "expression";
                    put(result, new Resource(id, kind, appearanceId,
                            PublicationSingleItemPolicy.contentComparison(publication, id)));
                }
            }
        }
        return result;
    }

    /** 只接受服务端签发的精确 ID。 */
    private static String entityId(String rawId) throws IOException {
        // `requireServerId` may return a different string. Any difference from the raw value is
        // rejected, so only ids already in exact form pass.
        String id = AssetIds.requireServerId(rawId);
        if (!rawId.equals(id)) throw new IllegalArgumentException("non_exact_entity_id");
        return id;
    }

    /**
     * A null id string is incomplete. Otherwise the publication is passed as both sides, so the
     * result reflects whether `isUnchanged` accepts it rather than any difference between two
     * publications.
     */
    private static boolean complete(JSONObject publication, String propertyMediaIds) {
      return propertyMediaIds != null && PublicationChangePolicy.isUnchanged(
          publication, propertyMediaIds, publication, propertyMediaIds);
    }

    /**
     * `hasChanges` comes from the caller: false for permission failures, true for content or
     * baseline failures.
     */
    private static Result unknown(Reason reason, String summary, boolean hasChanges) {
        return new Result(false, hasChanges, summary, -1, -1, -1, reason, java.util.Collections.<String, Item>emptyMap(), false);
    }

    public static Result compare(JSONObject proposedPublication, String proposedPropertyMediaIds,
                                 JSONObject publicPublication, String publicPropertyMediaIds) {
        // Assumes an allowed permission and a public baseline.
        return compare(proposedPublication, proposedPropertyMediaIds, publicPublication,
                publicPropertyMediaIds, Permission.ALLOWED, Baseline.PUBLIC);
    }

    /** 仅在发布权限已允许、内容完整且公开基线已确认时进行比较。 */
    public static Result compare(JSONObject proposedPublication, String proposedPropertyMediaIds,
                                 JSONObject publicPublication, String publicPropertyMediaIds,
                                 Permission permission, Baseline baseline) {
        // Permission is checked before content, so a denied caller sees the permission reason even
        // when the content is also incomplete.
        if (permission == Permission.DENIED) return unknown(Reason.NO_PERMISSION, "无发布权限", false);
        if (permission != Permission.ALLOWED) return unknown(Reason.UNKNOWN_PERMISSION, "发布权限尚未确认", false);
        if (!complete(proposedPublication, proposedPropertyMediaIds)) {
          return unknown(Reason.INVALID_PROPOSED, "个人内容尚未完整", true);
        }
        boolean unpublished = baseline == Baseline.CONFIRMED_UNPUBLISHED;
        if (!unpublished && baseline != Baseline.PUBLIC) {
            return unknown(Reason.UNKNOWN_BASELINE, "公开版本尚未确认", true);
        }
        // A baseline confirmed as unpublished must not come with a public publication.
        if (unpublished && publicPublication != null) {
            return unknown(Reason.UNKNOWN_BASELINE, "公开版本状态不一致", true);
        }
        if (!unpublished && !complete(publicPublication, publicPropertyMediaIds)) {
          return unknown(Reason.UNKNOWN_BASELINE, "公开版本尚未完整确认", true);
        }
        try {
            Map<String, Resource> proposed = resources(proposedPublication);
            // With an unpublished baseline the published map is empty, so every proposed resource
            // becomes ADDED and none are REMOVED.
            Map<String, Resource> published = unpublished
                    ? java.util.Collections.<String, Resource>emptyMap() : resources(publicPublication);
            Map<String, Item> items = new LinkedHashMap<>();
            int added = 0, removed = 0, updated = 0;
            for (Resource item : proposed.values()) {
                Resource old = published.get(item.id);
                // The same id with a different kind in the two publications throws, which leads to
                // an unknown result.
                if (old != null && !old.kind.equals(item.kind)) throw new IllegalArgumentException("entity_kind_conflict");
                Change change = old == null ? Change.ADDED
                        : semanticEqual(proposedPublication, item.comparison, old.comparison)
                        ? Change.UNCHANGED : Change.MODIFIED;
                if (change == Change.ADDED) added++;
                if (change == Change.MODIFIED) updated++;
                items.put(item.id, new Item(item, old, change));
            }
            // Baseline-only ids are appended after all proposed ones and count as removed.
            for (Resource old : published.values()) {
                if (!proposed.containsKey(old.id)) {
                    removed++;
                    items.put(old.id, new Item(null, old, Change.REMOVED));
                }
            }
            // Global changes are reported when the property media id strings differ
            // (Objects.equals, so null equals null) or the root views differ. They are never
            // reported for an unpublished baseline.
            boolean globalChanges = !unpublished
                  && (!java.util.Objects.equals(proposedPropertyMediaIds, publicPropertyMediaIds)
                    || !rootEqual(proposedPublication, publicPublication));
            // An unpublished baseline always counts as changed, even with zero resources.
            boolean hasChanges = unpublished || added + removed + updated > 0 || globalChanges;
            // For example, added 1, removed 0, updated 2 with global changes gives "新增 1 项 · 移除 0
            // 项 · 更新 2 项 · 整体发布设置有更新". Added and removed always appear; updated appears only when
            // above zero.
            String label = !hasChanges ? "已同步" : unpublished ? "尚未公开 · 新增 " + added + " 项"
                    : "新增 " + added + " 项 · 移除 " + removed + " 项"
                    + (updated > 0 ? " · 更新 " + updated + " 项" : "")
                    + (globalChanges ? " · 整体发布设置有更新" : "");
            return new Result(true, hasChanges, label, added, removed, updated,
                    unpublished ? Reason.UNPUBLISHED : Reason.COMPARED, items, globalChanges);
        } catch (Exception ignored) {
            return unknown(Reason.UNKNOWN_BASELINE, "资源身份或公开基线无法完整比较", true);
        }
    }

    private PublicationResourceChanges() {}
}
