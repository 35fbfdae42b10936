package com.example.jishu_yanzheng.data;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stickers of a pet as its committed originals prove them: static expressions with their still
 * file and, when exactly one animated sticker belongs to one, its exported animation.
 */
public final class StickerAssets {
    private StickerAssets() {
    }

    /** A proven sticker. animatedEntityId is "" and animated null while it has no animation. */
    public static final class ReadySticker {
        public final String entityId;
        public final String animatedEntityId;
        public final String appearanceId;
        public final String label;
        public final File still;
        public final File animated;

        public ReadySticker(String entityId, String animatedEntityId, String appearanceId,
                            String label, File still, File animated) {
            this.entityId = entityId;
            this.animatedEntityId = animatedEntityId;
            this.appearanceId = appearanceId;
            this.label = label;
            this.still = still;
            this.animated = animated;
        }
    }

    /** The sticker_assets record whose local "id" is id; null when there is none. */
    public static JSONObject findById(JSONArray stickerAssets, String id) {
        if (stickerAssets == null || id == null) return null;
        for (int index = 0; index < stickerAssets.length(); index++) {
            JSONObject record = stickerAssets.optJSONObject(index);
            if (record != null && id.equals(record.optString("id"))) return record;
        }
        return null;
    }

    /**
     * Every static expression of root's originals that has semantics and is not excluded (nor its
     * appearance or parent). Empty for a package without originals.
     */
    public static List<ReadySticker> provenReady(File root) throws Exception {
        List<ReadySticker> result = new ArrayList<>();
        if (!AccountResourceOriginals.hasOriginals(root)) return result;
        String petId = AssetIds.requireServerId(PetIdentity.of(root));
        JSONObject manifest = AccountResourceOriginals.validatedManifest(root, petId);
        JSONObject semantics = AccountResourceOriginals.originalSemantics(root, manifest);
        Set<String> excluded = AccountResourceOriginals.persistedExclusions(root, manifest);
        Set<String> visible = new LinkedHashSet<>();
        JSONArray entities = manifest.getJSONArray("entities");
        for (int index = 0; index < entities.length(); index++) {
            JSONObject entity = entities.getJSONObject(index);
            String id = entity.getString("entity_id");
            if (!excluded.contains(id) && !excluded.contains(entity.getString("appearance_id"))
                    && !excluded.contains(entity.getString("parent_entity_id"))
                    && AccountResourceOriginals.find(semantics.getJSONArray("entities"), id) != null) {
                visible.add(id);
            }
        }
        for (StaticExpressionInventory.Entry entry
                : StaticExpressionInventory.collect(root, manifest, semantics, visible)) {
            result.add(entry.ready);
        }
        return result;
    }

    /**
     * Brings the expression store up to the proven stickers: an expression whose recorded asset id
     * is a proven sticker with an animation, and that has no animation yet, gets that animation.
     */
    public static void syncDifferentialRecords(Context context, File root, ExpressionStore store)
            throws Exception {
        List<ReadySticker> ready = provenReady(root);
        for (ExpressionStore.Item item : store.list()) {
            if (item.assetId.isEmpty() || item.animated != null) continue;
            for (ReadySticker sticker : ready) {
                if (item.assetId.equals(sticker.entityId) && sticker.animated != null) {
                    store.saveAnimated(item.emotion, item.label,
                            Files.readAllBytes(sticker.animated.toPath()), "ready");
                    break;
                }
            }
        }
    }
}
