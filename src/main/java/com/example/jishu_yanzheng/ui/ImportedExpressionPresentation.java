/*
 * Lists the shared sticker expressions of an imported pet package, in manifest order. read
 * confirms the package identity and gathers ids that are deleted or excluded by the optional
 * private semantics file. It then keeps each shared sticker asset with a usable relative path as
 * an Entry of id, display name and file.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.data.PrivateAssetSemantics;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ImportedExpressionPresentation {
    public static final class Entry {
        final String id;
        final String name;
        final File file;

        public Entry(String id, String name, File file) {
            this.id = id;
            this.name = name;
            this.file = file;
        }
    }

    public ImportedExpressionPresentation() {}

    public static List<Entry> read(File petDir, String packagePetId) throws Exception {
        // The directory is canonicalized first, so the identity check, the entry files and the
        // containment check all use the resolved location.
        petDir = petDir.getCanonicalFile();
        if (!packagePetId.equals(PetIdentity.of(petDir))) {
            throw new IOException("imported_expression_identity_conflict");
        }
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(
                new File(petDir, "co_create_manifest.json").toPath()), StandardCharsets.UTF_8));
        Set<String> unavailable = new HashSet<>();
        // Entries of the three deletion lists are stored as strings; both a sticker's own id and
        // its base_asset_id are tested against this set.
        for (String key : new String[] {
                "deleted_expressions", "deleted_sticker_assets", "deleted_assets" }) {
            JSONArray deleted = manifest.optJSONArray(key);
            if (deleted != null) {
                for (int i = 0; i < deleted.length(); i++) unavailable.add(deleted.optString(i));
            }
        }
        File semanticsFile = new File(petDir, "private_asset_semantics.json");
        if (semanticsFile.isFile()) {
            JSONObject semantics = new JSONObject(new String(Files.readAllBytes(semanticsFile.toPath()),
                    StandardCharsets.UTF_8));
            // A semantics file naming another pet makes read fail instead of applying that pet's
            // exclusions.
            if (!packagePetId.equals(semantics.optString("pet_id"))) {
                throw new IOException("imported_expression_scope_conflict");
            }
            unavailable.addAll(PrivateAssetSemantics.excludedIds(semantics));
        }
        LinkedHashMap<String, Entry> result = new LinkedHashMap<>();
        JSONArray assets = manifest.optJSONArray("sticker_assets");
        if (assets != null) for (int i = 0; i < assets.length(); i++) {
            JSONObject item = assets.optJSONObject(i);
            // Non-objects, non-shared assets and assets without a file are skipped before the id
            // is validated.
            if (item == null || !"shared".equals(item.optString("status"))
                    || item.optString("file").isEmpty()) continue;
            String id = AssetIds.requireServerId(item.optString("id"));
            if (unavailable.contains(id)
                    || unavailable.contains(item.optString("base_asset_id"))) continue;
            String relative = item.getString("file");
            // Such paths are skipped, not rejected, and any ".." counts: a/..b.png is skipped too.
            if (relative.startsWith("/") || relative.contains("\\")
                    || relative.contains(":") || relative.contains("..")) continue;
            File file = new File(petDir, relative);
            GalleryPackageValidation.requireContained(petDir, file);
            // Duplicates only count among assets that survive the filters above, so a deleted copy
            // of an id does not trigger this error.
            if (result.containsKey(id)) throw new IOException("imported_expression_duplicate_id");
            // The display name falls back from label to name to a fixed default.
            result.put(id, new Entry(id, item.optString("label", item.optString("name", "表情")), file));
        }
        return new ArrayList<>(result.values());
    }
}
