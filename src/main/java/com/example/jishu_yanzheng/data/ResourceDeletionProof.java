/*
 * Decides whether a local file or directory may be deleted along with a resource entity, and
 * whether a legacy image is still referenced. require first binds pet, entity, kind and appearance
 * to the account originals. It then confines target to the package root with no linked path
 * segments. Finally it returns the entity only if the target is one of its recorded files or
 * matches manifest evidence for appearances and actions; otherwise it throws.
 * requireLegacyImageIndependent walks manifest sections recursively and throws a user-facing
 * message while a live record still references the asset.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本机文件删除只接受已经过账号级原文锁定的路径，调用方不能把普通字符串
 * 变成文件删除授权。
 */
public final class ResourceDeletionProof {
    private ResourceDeletionProof() {}

    /**
     * True when the originals' entity list holds the id; the id must first pass the server-id
     * check.
     */
    public static boolean contains(JSONObject originals, String entityId)
            throws Exception {
        return AccountResourceOriginals.find(
                originals.getJSONArray("entities"),
                AssetIds.requireServerId(entityId)) != null;
    }

    public static JSONObject require(File packageRoot,
                                     JSONObject originals,
                                     String petId,
                                     String entityId,
                                     String appearanceId,
                                     File target,
                                     String kind) throws Exception {
        AssetIds.requireServerId(petId);
        AssetIds.requireServerId(entityId);
        AssetIds.requireServerId(appearanceId);
        if (!petId.equals(originals.getString("pet_id"))) {
            throw new IOException("resource_delete_pet_changed");
        }
        JSONObject entity = AccountResourceOriginals.find(
                originals.getJSONArray("entities"), entityId);
        // The entity must exist in the originals with exactly the requested kind and appearance.
        if (entity == null || !kind.equals(entity.getString("kind"))
                || !appearanceId.equals(entity.getString("appearance_id"))) {
            throw new IOException("resource_delete_entity_conflict");
        }
        File canonicalPackageRoot = packageRoot.getCanonicalFile();
        File lexicalPackageRoot = packageRoot.getAbsoluteFile();
        File lexicalTarget = target.getAbsoluteFile();
        String lexicalPrefix = lexicalPackageRoot.getPath() + File.separator;
        String canonicalPrefix = canonicalPackageRoot.getPath() + File.separator;
        // A target spelled under the lexical root is measured against that root, otherwise against
        // the canonical root, so the same prefix can later be cut from each segment. For example,
        // if root /a/pkg resolves to /b/pkg, a target /b/pkg/x.png uses /b/pkg.
        File containmentRoot = lexicalTarget.getPath().startsWith(lexicalPrefix)
                ? lexicalPackageRoot : canonicalPackageRoot;
        String containmentPrefix = containmentRoot.getPath() + File.separator;
        // Both the spelled path and its resolved path must lie under the root. This rejects ../
        // components and links that lead outside.
        if (!lexicalTarget.getPath().startsWith(containmentPrefix)
                || !lexicalTarget.getCanonicalPath().startsWith(
                canonicalPrefix)) {
            throw new IOException("resource_delete_outside_package");
        }
        // Walks up from the target to the containment root. Each segment must resolve exactly to
        // the canonical root plus its relative part, so a link anywhere below the root fails even
        // when it points inside; /a/pkg/d linked to /a/pkg/e resolves to /a/pkg/e rather than
        // /a/pkg/d.
        for (File segment = lexicalTarget; segment != null
                && !segment.equals(containmentRoot);
             segment = segment.getParentFile()) {
            File expected = new File(canonicalPackageRoot,
                    segment.getPath().substring(containmentPrefix.length()));
            if (!expected.getPath().equals(segment.getCanonicalPath())) {
                throw new IOException("resource_delete_linked_path");
            }
        }
        JSONObject files = entity.getJSONObject("files");
        // A regular file is authorized when it resolves to a path recorded under any key of the
        // entity's files.
        if (target.isFile()) {
            for (Iterator<String> keys = files.keys(); keys.hasNext(); ) {
                JSONArray items = files.getJSONArray(keys.next());
                for (int i = 0; i < items.length(); i++) {
                    if (new File(canonicalPackageRoot,
                            items.getJSONObject(i).getString("path"))
                            .getCanonicalFile().equals(
                                    target.getCanonicalFile())) {
                        return entity;
                    }
                }
            }
            // Appearances get two more proofs from co_create_manifest.json. One is the asset's
            // display file. The other is a base_transparent image directly in the package root
            // whose SHA-256 equals the single recorded display hash.
            if ("appearance".equals(kind)) {
                JSONObject manifest = AccountResourceOriginals.read(
                        new File(canonicalPackageRoot,
                                "co_create_manifest.json"));
                JSONObject asset = manifest.optJSONObject("assets") == null
                        ? null : manifest.optJSONObject("assets")
                        .optJSONObject(entityId);
                JSONObject displayFiles = asset == null ? null
                        : asset.optJSONObject("files");
                if (asset != null && entityId.equals(asset.optString("id"))
                        && displayFiles != null) {
                    String displayPath = displayFiles.optString("display");
                    // An empty display path would resolve to the package root itself, so it is not
                    // compared.
                    if (!displayPath.isEmpty() && new File(packageRoot,
                            displayPath).getCanonicalFile().equals(
                            target.getCanonicalFile())) {
                        return entity;
                    }
                }
                if (entityId.equals(manifest.optString("default_asset_id"))
                        && (target.getName().equals("base_transparent.webp")
                        || target.getName().equals("base_transparent.png"))
                        && target.getParentFile().getCanonicalFile().equals(
                        canonicalPackageRoot)) {
                    JSONArray displays = files.optJSONArray("display");
                    if (displays != null && displays.length() == 1
                            && AccountResourceClient.sha256(target).equals(
                            displays.getJSONObject(0).getString(
                                    "byte_sha256"))) {
                        return entity;
                    }
                }
            }
        } else if (target.isDirectory() && "action".equals(kind)) {
            File manifestFile = new File(target, "manifest.json");
            if (manifestFile.isFile()) {
                // Rejects a manifest.json that resolves to a place other than directly inside the
                // resolved directory.
                if (!new File(target.getCanonicalFile(), "manifest.json")
                        .equals(manifestFile.getCanonicalFile())) {
                    throw new IOException("resource_delete_linked_manifest");
                }
                JSONObject manifest = AccountResourceOriginals
                        .read(manifestFile.getCanonicalFile());
                if (entityId.equals(manifest.optString("id",
                        manifest.optString("action_id")))
                        && appearanceId.equals(
                                manifest.optString("base_asset_id"))) {
                    return entity;
                }
            }
        }
        // Reached when no proof matched, including when the target no longer exists.
        throw new IOException("resource_delete_source_unproven");
    }

    /**
     * Blocks removal while the asset is the current or public cover, or while a live record in any
     * of the four listed sections references it.
     */
    public static void requireLegacyImageIndependent(JSONObject manifest,
                                                     String assetId)
            throws Exception {
        AssetIds.requireServerId(assetId);
        for (String field : new String[] {
                "cover_asset_id", "public_cover_asset_id" }) {
            if (assetId.equals(manifest.optString(field))) {
                throw new IOException("请先更换当前封面");
            }
        }
        for (String field : new String[] {
                "actions", "sticker_assets", "covers", "cover_assets" }) {
            requireNoDependency(manifest.opt(field), assetId);
        }
    }

    /**
     * Arrays recurse into each element, while scalars and null are ignored. An object whose status
     * is deleted, hidden, rejected or retired is skipped together with everything nested in it.
     * Otherwise, any of the five reference keys equal to assetId blocks: {"base_asset_id": id}
     * throws, but {"status": "hidden", "base_asset_id": id} does not. Nested arrays and objects
     * are then searched.
     */
    private static void requireNoDependency(Object value, String assetId)
            throws Exception {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                requireNoDependency(array.get(i), assetId);
            }
            return;
        }
        if (!(value instanceof JSONObject)) return;
        JSONObject object = (JSONObject) value;
        String status = object.optString("status");
        if (status.equals("deleted") || status.equals("hidden")
                || status.equals("rejected")
                || status.equals("retired")) {
            return;
        }
        for (String field : new String[] {
                "base_asset_id", "appearance_id", "parent_entity_id",
                "asset_id", "entity_id" }) {
            if (assetId.equals(object.optString(field))) {
                throw new IOException("请先移除这个形象关联的内容或更换封面");
            }
        }
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            Object child = object.get(keys.next());
            if (child instanceof JSONArray || child instanceof JSONObject) {
                requireNoDependency(child, assetId);
            }
        }
    }
}
