/*
 * Rebuilds a preview state from a bare playback object by wrapping it in a schema-version-1 root
 * and decoding it with InteractionPreviewCodec against the previous state. The account's persisted
 * original IDs are excluded for every appearance. The scoped overload normalizes the directory and
 * runs the ownership check around the restore. The result keeps the previous signatures, and an
 * incomplete scan raises an IOException.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AccountReadyResources;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class PublicationPlaybackBaseline {
    public PublicationPlaybackBaseline() {}

    public static InteractionPreviewState restore(AccountReadyResources.Scope scope, File resourcesDir, String ownerId,
                                                  JSONObject playback, InteractionPreviewState previous) throws Exception {
        File resources = scope.normalize(resourcesDir);
        scope.requireOwned(resources, ownerId);
        InteractionPreviewState restored = restore(resources, ownerId, playback, previous);
        // Ownership is checked again after the restore, not only before it, before the restored
        // state is returned.
        scope.requireOwned(resources, ownerId);
        return restored;
    }

    public static InteractionPreviewState restore(File resourcesDir, String ownerId, JSONObject playback,
                                                  InteractionPreviewState previous) throws Exception {
        // Every appearance key in playback is mapped to this same set instance, so all appearances
        // share one exclusion set.
        Set<String> originalIds = AccountResourceOriginals.persistedExclusions(resourcesDir, ownerId);
        Map<String, Set<String>> excluded = new LinkedHashMap<>();
        Iterator<String> appearanceIds = playback.keys();
        while (appearanceIds.hasNext()) excluded.put(appearanceIds.next(), originalIds);

        // The signatures are read from previous before decoding and written back afterwards. The
        // returned state therefore carries the previous signatures whatever decode put there.
        String appearanceVersion = previous.signatureAppearance;
        String mediaVersion = previous.signatureMedia;
        JSONObject root = new JSONObject()
                .put("schema_version", 1)
                .put("playback", playback);
        // 已持久化的原始 ID 同时用作每个外观的排除集合和致命排除集合。
        InteractionPreviewState result = InteractionPreviewCodec.decode(root.toString(), previous,
                excluded, originalIds);
        // An incomplete scan fails the whole restore rather than returning a partly resolved
        // baseline.
        if (!result.scanComplete) throw new IOException("publication_baseline_resources_missing");
        result.signatureAppearance = appearanceVersion;
        result.signatureMedia = mediaVersion;
        return result;
    }
}
