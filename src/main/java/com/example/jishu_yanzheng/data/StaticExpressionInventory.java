/*
 * Lists the static expression stickers the user can see by cross-checking a server catalog JSON, a
 * local inventory JSON and the media files under a root directory. Both "entities" arrays are
 * indexed by server entity id, and every visible id must appear in both. Each kept expression
 * needs a consistent visible parent appearance and a display file of the recorded size inside
 * root. A single matching animated sticker adds its export file. Any inconsistency aborts the
 * whole collection with an IOException instead of skipping the entry, and Audit separately counts
 * server asset ids once each.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StaticExpressionInventory {
    private StaticExpressionInventory() {}

    public static List<Entry> collect(File root, JSONObject catalog,
            JSONObject inventory, Set<String> visibleEntityIds) throws Exception {
        return collect(root, catalog, inventory, visibleEntityIds,
                Collections.<String, String>emptyMap());
    }

    /** 展示名只影响视图，不参与素材、身份或资格判断。 */
    public static List<Entry> collect(File root, JSONObject catalog,
            JSONObject inventory, Set<String> visibleEntityIds,
            Map<String, String> publicNames) throws Exception {
        Map<String, JSONObject> entries = indexed(catalog.getJSONArray("entities"));
        Map<String, JSONObject> active = indexed(inventory.getJSONArray("entities"));
        List<Entry> result = new ArrayList<>();
        // Result order follows the iteration order of the given set.
        for (String entityId : visibleEntityIds) {
            JSONObject entry = entries.get(entityId);
            JSONObject local = active.get(entityId);
            // A missing id fails the whole collection, even for entries that would have been
            // skipped for their usage.
            if (entry == null || local == null) {
                throw new IOException("static_inventory_identity_missing");
            }
            String usage = local.getString("usage");
            if (!"expression_static".equals(usage)
                    && !"sticker_static".equals(usage)) continue;
            // 父外观必须同样可见，且目录与本地清单的外观 ID 一致。
            String parentId = entry.getString("appearance_id");
            JSONObject parent = entries.get(parentId);
            // The entry must be an expression. Its parent must be present, visible, of kind
            // appearance and name itself as its appearance_id, and the local inventory must name
            // that same parent.
            if (!"expression".equals(entry.getString("kind"))
                    || parent == null || !visibleEntityIds.contains(parentId)
                    || !"appearance".equals(parent.getString("kind"))
                    || !parentId.equals(parent.getString("appearance_id"))
                    || !parentId.equals(local.getString("appearance_id"))) {
                throw new IOException("static_inventory_parent_conflict");
            }
            File stillFile = component(root, entry, "display");
            JSONObject activeAnimated = null;
            int animatedCount = 0;
            // Every visible id is scanned again for each kept entry, so the cost grows with the
            // square of the visible count.
            for (String animatedId : visibleEntityIds) {
                JSONObject animated = entries.get(animatedId);
                JSONObject animatedLocal = active.get(animatedId);
                if (animated == null || animatedLocal == null) continue;
                // 动态表情只贡献导出图，不能证明静态表情独立拥有资格。
                if ("action".equals(animated.optString("kind"))
                        && "sticker_animated".equals(animatedLocal.optString("usage"))
                        && entityId.equals(animated.optString("parent_entity_id"))
                        && parentId.equals(animated.optString("appearance_id"))) {
                    animatedCount++;
                    activeAnimated = animated;
                }
            }
            // 缺少动画导出时仍保留静态贴纸。
            File animationFile = null;
            // The export is attached only when exactly one animated sticker matches. With two
            // matches there is no animation file and the animated id is "", yet hasAnimation is
            // still true.
            if (animatedCount == 1
                    && activeAnimated.getJSONObject("files").has("export")) {
                animationFile = component(root, activeAnimated, "export");
            }
            String publicName = publicNames.get(entityId);
            // A missing or blank public name falls back to the policy label built from the local
            // and catalog entries.
            if (publicName == null || publicName.trim().isEmpty()) {
                publicName = ExpressionDisplayNamePolicy.label(local, entry);
            }
            StickerAssets.ReadySticker sticker =
                    new StickerAssets.ReadySticker(entityId,
                    animationFile == null ? "" : activeAnimated.getString("entity_id"),
                    parentId, publicName,
                    stillFile, animationFile);
            result.add(new Entry(sticker, animatedCount > 0));
        }
        return result;
    }

    public static final class Entry {
        public final StickerAssets.ReadySticker ready;
        public final boolean hasAnimation;

        public Entry(StickerAssets.ReadySticker ready, boolean hasAnimation) {
            this.ready = ready;
            this.hasAnimation = hasAnimation;
        }
    }

    /**
     * 服务器身份审计入口。
     */
    public static final class Audit {
        /**
         * Ids are remembered per Audit instance, in insertion order.
         */
        private final Set<String> seen = new LinkedHashSet<>();

        /** 资产身份和目录资格不能分别证明对方，两者同时成立才能进入审计成功集。 */
        public String register(String assetId, Set<String> eligible) {
            String entityId = AssetIds.serverEntityId(assetId);
            if (entityId.isEmpty()) return "identity_missing_readonly";
            // A null eligible set skips the catalog filter. Ineligible ids are not recorded, so a
            // later call with a set that contains them can still return "included".
            if (eligible != null && !eligible.contains(entityId)) {
                return "not_catalog_eligible";
            }
            return seen.add(entityId) ? "included" : "duplicate_entity";
        }
    }

    private static File component(File root, JSONObject entry,
            String component) throws Exception {
        // Only the first descriptor in the component array is used.
        JSONObject file = entry.getJSONObject("files").getJSONArray(component)
                .getJSONObject(0);
        File result = new File(root, file.getString("path"));
        // Comparing the absolute path with the canonical path rejects paths that contain symlinks
        // or "..". The prefix test with a separator keeps files under root, so a root /a/b does
        // not admit /a/bc/x. The size must equal byte_size exactly.
        if (!result.getAbsoluteFile().equals(result.getCanonicalFile())
                || !result.getCanonicalPath().startsWith(root.getCanonicalPath()
                + File.separator)
                || !result.isFile()
                || result.length() != file.getLong("byte_size")) {
            throw new IOException("static_inventory_media_missing");
        }
        return result;
    }

    private static Map<String, JSONObject> indexed(JSONArray entries)
            throws Exception {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Each id is checked by AssetIds.requireServerId, and a second entry with the same id
            // aborts indexing.
            String entityId = AssetIds.requireServerId(entry.getString("entity_id"));
            if (result.put(entityId, entry) != null) {
                throw new IOException("static_inventory_duplicate_id");
            }
        }
        return result;
    }
}
