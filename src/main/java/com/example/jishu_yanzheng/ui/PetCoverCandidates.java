/*
 * Gathers the image files that can serve as a pet's cover. It reads the pet JSON's cover_assets
 * and assets maps and checks each referenced file on disk under the pet directory. Published cover
 * assets are added first and tagged cover_asset. Shared or active assets then add their display
 * and transparent images, and the base asset also adds two fixed illustration file names. Because
 * duplicate paths are dropped on insertion, a file first listed as a cover keeps its cover title
 * and flag.
 */
package com.example.jishu_yanzheng.ui;

import androidx.activity.h_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class PetCoverCandidates {
    public PetCoverCandidates() {
    }

    public static List<JSONObject> collect(JSONObject pet, File petDirectory) throws Exception {
        List<JSONObject> candidates = new ArrayList<>();
        JSONObject coverAssets = pet.optJSONObject("cover_assets");
        if (coverAssets != null) {
            Iterator<String> coverKeys = coverAssets.keys();
            while (coverKeys.hasNext()) {
                String assetId = coverKeys.next();
                JSONObject asset = coverAssets.optJSONObject(assetId);
                // Only assets whose status is exactly published are used here; unlike the second
                // pass, this status is not trimmed.
                if (asset == null || !"published".equals(asset.optString("status"))) continue;
                JSONObject files = asset.optJSONObject("files");
                if (files == null) continue;
                int before = candidates.size();
                add(candidates, petDirectory, assetId, files.optString("large_webp"),
                        "已确认封面");
                // The size comparison flags only an entry that add actually appended, not an older
                // entry that happened to be last.
                if (candidates.size() > before) candidates.get(candidates.size() - 1).put("cover_asset", true);
            }
        }
        // Shared or active assets also contribute their display and transparent images.
        JSONObject assets = pet.optJSONObject("assets");
        if (assets != null) {
            Iterator<String> keys = assets.keys();
            while (keys.hasNext()) {
                String assetId = keys.next();
                JSONObject value = assets.optJSONObject(assetId);
                if (value == null) continue;
                String status = value.optString("status").trim();
                if (!"shared".equals(status) && !"active".equals(status)) continue;
                JSONObject files = value.optJSONObject("files");
                if (files == null) continue;
                add(candidates, petDirectory, assetId, files.optString("display"),
                        value.optString("title", "形象"));
                add(candidates, petDirectory, assetId, files.optString("transparent"), "透明形象");
                if ("base".equals(assetId)) {
                    // Both illustration formats are offered, and each is kept only if it exists as
                    // a file.
                    add(candidates, petDirectory, assetId, "illustration.webp", "原始封面");
                    add(candidates, petDirectory, assetId, "illustration.png", "原始封面");
                }
            }
        }
        return candidates;
    }

    /** Adds a candidate when the relative path stays inside root, names an existing file and is not listed yet. */
    private static void add(List<JSONObject> target, File root, String assetKey, String file, String title) throws Exception {
        // Null, empty or whitespace-only paths are ignored silently rather than raising an error.
        if (root == null || file == null || file.trim().isEmpty()) return;
        String normalized = file.replace('\\', '/');
        // Backslashes are converted first, so these substring checks also catch Windows-style
        // separators. Paths containing raw_green or actions/ are never offered as covers.
        if (normalized.startsWith("/") || normalized.contains("..") || normalized.contains(":")
                || normalized.contains("raw_green") || normalized.contains("actions/")) return;
        File candidate = new File(root, normalized);
        String rootPath = root.getCanonicalPath();
        String candidatePath = candidate.getCanonicalPath();
        // Canonical paths resolve symlinks and relative parts, and getCanonicalPath can throw an
        // IOException that propagates through collect. A path that is not a regular file is also
        // rejected.
        if (!h_2.appendAndIsPrefixOf(new StringBuilder().append(rootPath), File.separator, candidatePath) || !candidate.isFile()) return;
        // Deduplication compares the normalized relative path only, so the same file reached under
        // a different asset id is listed once.
        for (JSONObject existing : target) if (normalized.equals(existing.optString("file"))) return;
        target.add(new JSONObject().put("id", assetKey).put("file", normalized).put("title", title));
    }
}
