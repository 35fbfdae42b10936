/*
 * Holds a snapshot of detail page metadata tied to a root, an account generation and a page epoch.
 * imageForRender reuses the snapshot only while all three still match the page and the caller says
 * it is current; otherwise it falls back to a fresh read.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.PetProvenance;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

final class DetailRenderMetadata {
    final File root;
    final String petId;
    final String user;
    final long accountGeneration;
    final long pageEpoch;
    final JSONObject co;
    final JSONObject share;
    final JSONObject pet;
    final PetProvenance provenance;
    final boolean provenanceExists;
    final String configuredName;

    public DetailRenderMetadata(
            File root,
            String petId,
            String user,
            long accountGeneration,
            long pageEpoch,
            JSONObject co,
            JSONObject share,
            JSONObject pet,
            PetProvenance provenance,
            boolean provenanceExists,
            String configuredName) throws IOException {
        this.root = root;
        // The stored pet id is the value returned by AssetIds.requireServerId, not the raw
        // argument.
        this.petId = AssetIds.requireServerId(petId);
        this.user = user;
        this.accountGeneration = accountGeneration;
        this.pageEpoch = pageEpoch;
        this.co = co;
        this.share = share;
        this.pet = pet;
        this.provenance = provenance;
        this.provenanceExists = provenanceExists;
        this.configuredName = configuredName;
    }

    public boolean current(File currentRoot, long currentGeneration, long currentPageEpoch) {
        // The root is compared with File.equals on the pathname, and both counters must match
        // exactly.
        return root.equals(currentRoot)
                && accountGeneration == currentGeneration
                && pageEpoch == currentPageEpoch;
    }

    // 元数据仍属当前页面时返回其投影结果的副本；否则或投影失败时重新读取。
    public static JSONObject imageForRender(
            DetailRenderMetadata metadata,
            File currentRoot,
            long currentGeneration,
            long currentPageEpoch,
            boolean current,
            ImageProjection projection,
            FreshImageRead fallback) {
        if (!current || metadata == null || !metadata.current(currentRoot, currentGeneration, currentPageEpoch)) {
            return fallback.read();
        }
        try {
            // Rebuilding from toString hands the caller a separate object. Any exception,
            // including one thrown by the projection, falls back to the fresh read.
            return new JSONObject(projection.read(metadata.co).toString());
        } catch (Exception error) {
            return fallback.read();
        }
    }

    public interface ImageProjection {
        JSONObject read(JSONObject persistedCover);
    }

    public interface FreshImageRead {
        JSONObject read();
    }
}
