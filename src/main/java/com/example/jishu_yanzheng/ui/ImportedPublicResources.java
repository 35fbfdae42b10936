/*
 * Copies public media and metadata from one copy of a pet package into another without overwriting
 * local state. mergeCanonical checks that both directories have the same pet and creator and no
 * publication.json. It then builds a set of unavailable ids from the destination's deletions, its
 * private exclusions and any source entry whose status is not accepted. Source metadata sections
 * are folded into the destination manifest by mergeValue, and image files outside unavailable ids
 * and paths are copied only where absent. Finally the manifest is rewritten through a temporary
 * file once its bytes are confirmed unchanged.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.PetIdentity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ImportedPublicResources {
    private ImportedPublicResources() {}

    /**
     * Walks the tree depth first and collects files ending in .webp, .png, .jpg or .gif, in any
     * case; other files are ignored, but every child must still pass requireDestination against
     * root.
     */
    private static void collect(File root, File directory, List<File> output) throws Exception {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("public_backfill_unreadable");
        for (File child : children) {
            // A directory would fail requireDestination's regular-file test, so a path inside it
            // is checked instead, which still tests the directory's own canonical location.
            File checked = child.isDirectory() ? new File(child, ".containment-check") : child;
            requireDestination(root, checked);
            if (Files.isSymbolicLink(child.toPath())) throw new IOException("public_backfill_symlink");
            if (child.isDirectory()) collect(root, child, output);
            else {
                String name = child.getName().toLowerCase(java.util.Locale.ROOT);
                if (name.endsWith(".webp") || name.endsWith(".png") || name.endsWith(".jpg")
                        || name.endsWith(".gif")) {
                    output.add(child);
                }
            }
        }
    }

    /**
     * Adds the id of every object whose status is deleted, at any depth, and keeps descending into
     * that object's children as well.
     */
    private static void collectDeleted(Object node, Set<String> unavailable) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if ("deleted".equals(object.optString("status")) && !object.optString("id").isEmpty()) {
                unavailable.add(object.getString("id"));
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) collectDeleted(object.get(keys.next()), unavailable);
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) collectDeleted(array.get(i), unavailable);
        }
    }

    /**
     * An object with an id that is already unavailable, or whose status is set and not accepted,
     * has its id and file-like paths recorded, and its children are not visited. Objects without
     * an id are only searched. Because the set grows during the walk, a later object reusing such
     * an id is excluded too.
     */
    private static void collectIgnored(Object node, Set<String> unavailable,
                                      Set<String> unavailablePaths) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (!object.optString("id").isEmpty() && excluded(object, "", unavailable)) {
                unavailable.add(object.getString("id"));
                collectPaths(object, unavailablePaths);
                return;
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) collectIgnored(object.get(keys.next()), unavailable, unavailablePaths);
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) collectIgnored(array.get(i), unavailable, unavailablePaths);
        }
    }

    /**
     * Collects non-empty strings stored under file, gif, local_file, local_gif, dir, display or
     * transparent at any depth; other strings are ignored.
     */
    private static void collectPaths(Object node, Set<String> output) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                if (java.util.Arrays.asList("file", "gif", "local_file", "local_gif", "dir", "display",
                        "transparent").contains(key) && value instanceof String
                        && !((String) value).isEmpty()) output.add((String) value);
                else if (value instanceof JSONObject || value instanceof JSONArray) collectPaths(value, output);
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) collectPaths(array.get(i), output);
        }
    }

    /**
     * The key serves as the fallback id for entries stored under map keys. For example, status
     * "draft" excludes, status "ready" keeps, and an object with no status is excluded only when
     * its id is listed.
     */
    private static boolean excluded(JSONObject object, String key, Set<String> unavailable) {
        String id = object.optString("id", key);
        String status = object.optString("status");
        return unavailable.contains(id) || !status.isEmpty()
                && !java.util.Arrays.asList("shared", "active", "ready", "complete").contains(status);
    }

    public static void merge(File source, File destination, String packagePetId) throws Exception {
        // Both directories are canonicalized first, so the same-directory test and all relative
        // paths use resolved locations.
        mergeCanonical(source.getCanonicalFile(), destination.getCanonicalFile(), packagePetId);
    }

    private static void mergeCanonical(File source, File destination, String packagePetId) throws Exception {
        if (destination.getCanonicalFile().equals(source.getCanonicalFile())) return;
        // A publication.json in either directory, or an identity differing from packagePetId,
        // stops the merge before any manifest is read.
        if (new File(source, "publication.json").exists()
                || new File(destination, "publication.json").exists()) throw new IOException("public_backfill_requires_publication_transaction");
        if (!packagePetId.equals(PetIdentity.of(source)) || !packagePetId.equals(PetIdentity.of(destination))) {
            throw new IOException("public_backfill_identity_conflict");
        }
        File destinationManifest = new File(destination, "co_create_manifest.json");
        // The original bytes are kept so the final write can detect whether the manifest changed
        // while media was being copied.
        byte[] destinationManifestBytes = Files.readAllBytes(destinationManifest.toPath());
        JSONObject destinationJson = new JSONObject(new String(destinationManifestBytes, StandardCharsets.UTF_8));
        JSONObject sourceJson = read(new File(source, "co_create_manifest.json"));
        if (!destinationJson.optString("creator_user_id")
                .equals(sourceJson.optString("creator_user_id"))) {
            throw new IOException("public_backfill_creator_conflict");
        }
        Set<String> unavailable = new HashSet<>();
        // Deletion lists may hold plain ids or objects with an id; collectDeleted then adds any
        // deleted-status object found elsewhere in the destination manifest.
        for (String key : new String[] {
                "deleted_assets", "deleted_actions", "deleted_expressions", "deleted_sticker_assets" }) {
            JSONArray deleted = destinationJson.optJSONArray(key);
            if (deleted == null) continue;
            for (int i = 0; i < deleted.length(); i++) {
                Object item = deleted.opt(i);
                unavailable.add(item instanceof JSONObject
                        ? ((JSONObject) item).optString("id") : String.valueOf(item));
            }
        }
        collectDeleted(destinationJson, unavailable);
        File destinationPrivate = new File(destination, "private_asset_semantics.json");
        if (destinationPrivate.exists()) {
            JSONObject semantics = read(destinationPrivate);
            if (!packagePetId.equals(semantics.optString("pet_id"))) {
                throw new IOException("public_backfill_private_scope_conflict");
            }
            // Each excluded_entity_ids entry must be a string, or getString throws.
            JSONArray excluded = semantics.optJSONArray("excluded_entity_ids");
            if (excluded != null) for (int i = 0; i < excluded.length(); i++) {
                unavailable.add(excluded.getString(i));
            }
        }
        Set<String> unavailablePaths = new HashSet<>();
        // The source walk runs after every destination-side id is known, so source entries reusing
        // those ids have their paths dropped too.
        collectIgnored(sourceJson, unavailable, unavailablePaths);
        // Only these top-level sections are merged. An absent or JSON null section leaves the
        // destination value untouched, and other destination keys are never changed.
        for (String key : new String[] {
                "assets", "image_assets", "actions", "sticker_assets",
                "expressions", "expression_assets", "covers", "cover_assets" }) {
            Object incoming = sourceJson.opt(key);
            if (incoming == null || incoming == JSONObject.NULL) continue;
            destinationJson.put(key, mergeValue(destinationJson.opt(key), incoming, unavailable));
        }
        List<File> files = new ArrayList<>();
        collect(source, source, files);
        // A file is dropped if its slash-separated relative path equals or lies under an
        // unavailable path, or if any path segment equals an unavailable id. For example, with
        // actions/wave listed, actions/wave/1.png is dropped but actions/wave2/1.png is kept.
        files.removeIf(file -> {
            Path relative = source.toPath().relativize(file.toPath());
            for (String path : unavailablePaths) {
                if (relative.toString().replace('\\', '/').equals(path)
                        || relative.toString().replace('\\', '/').startsWith(path + "/")) return true;
            }
            for (Path part : relative) if (unavailable.contains(part.toString())) return true;
            return false;
        });
        // Every destination is checked before anything is copied, so an unsafe location or an
        // existing file with different bytes aborts before any media is copied.
        for (File input : files) {
            File output = new File(destination, source.toPath().relativize(input.toPath()).toString());
            requireDestination(destination, output);
            if (output.exists() && !java.util.Arrays.equals(Files.readAllBytes(input.toPath()),
                    Files.readAllBytes(output.toPath()))) throw new IOException("public_backfill_existing_media_conflict");
        }
        for (File input : files) {
            File output = new File(destination, source.toPath().relativize(input.toPath()).toString());
            // Existing files were shown to be byte-identical above and are left as they are;
            // parent directories are created on demand.
            if (output.exists()) continue;
            if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) {
                throw new IOException("public_backfill_mkdir_failed");
            }
            SystemApiHelper.copyFile(input.toPath(), output.toPath(), new CopyOption[0]);
        }
        // The manifest is compared with the bytes read at the start, so a concurrent local change
        // is not overwritten by the merged JSON.
        if (!java.util.Arrays.equals(destinationManifestBytes,
                Files.readAllBytes(destinationManifest.toPath()))) throw new IOException("public_backfill_local_version_changed");
        byte[] nextBytes = destinationJson.toString().getBytes(StandardCharsets.UTF_8);
        // The temporary file sits in the destination directory so the atomic move stays on one
        // file system. After a successful move it no longer exists, and after a failure the
        // finally block removes it.
        File temporary = File.createTempFile(".public-metadata-", ".tmp", destination);
        try {
            Files.write(temporary.toPath(), nextBytes, new OpenOption[0]);
            Files.move(temporary.toPath(), destinationManifest.toPath(),
                    new CopyOption[] {StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING});
        } finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Returns a newly built container and leaves both arguments unchanged. A scalar source,
     * reachable only as a top-level section, replaces the destination value.
     */
    private static Object mergeValue(Object destination, Object source, Set<String> unavailable) throws Exception {
        if (source instanceof JSONObject) {
            JSONObject output = destination instanceof JSONObject ? new JSONObject(destination.toString())
                    : new JSONObject();
            JSONObject incoming = (JSONObject) source;
            Iterator<String> keys = incoming.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = incoming.get(key);
                // Keys that are unavailable ids, object values that are excluded, and keys whose
                // destination value is already marked deleted are all skipped.
                if (unavailable.contains(key)) continue;
                if ((value instanceof JSONObject && excluded((JSONObject) value, key, unavailable))
                        || (output.opt(key) instanceof JSONObject
                        && "deleted".equals(((JSONObject) output.opt(key)).optString("status")))) continue;
                // Containers merge recursively, but scalars are added only when the key is
                // missing, so local values win: {name:A} merged with {name:B,size:3} gives
                // {name:A,size:3}.
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    output.put(key, mergeValue(output.opt(key), value, unavailable));
                } else if (!output.has(key)) output.put(key, value);
            }
            return output;
        }
        if (source instanceof JSONArray) {
            JSONArray output = destination instanceof JSONArray ? new JSONArray(destination.toString())
                    : new JSONArray();
            JSONArray incoming = (JSONArray) source;
            for (int i = 0; i < incoming.length(); i++) {
                JSONObject item = incoming.optJSONObject(i);
                // Array items merge by id. Incoming items that are not objects, lack an id or are
                // excluded are dropped, and destination items without an id stay as they are.
                if (item == null || item.optString("id").isEmpty() || excluded(item, "", unavailable)) continue;
                int match = -1;
                // The scan includes items appended earlier in this loop, so a repeated source id
                // merges into its first copy. Two destination items sharing an incoming id raise
                // an error.
                for (int j = 0; j < output.length(); j++) {
                    JSONObject existing = output.optJSONObject(j);
                    if (existing != null && item.getString("id").equals(existing.optString("id"))) {
                        if (match >= 0) throw new IOException("public_backfill_duplicate_id");
                        match = j;
                    }
                }
                if (match < 0) output.put(new JSONObject(item.toString()));
                else {
                    JSONObject existing = output.getJSONObject(match);
                    // A parent link may be filled in but never changed; a conflict arises only
                    // when both sides hold different non-empty values.
                    for (String key : new String[] {
                            "base_asset_id", "appearance_id", "parent_entity_id" }) {
                        if (!existing.optString(key).isEmpty() && !item.optString(key).isEmpty()
                                && !existing.getString(key).equals(item.getString(key))) {
                            throw new IOException("public_backfill_parent_conflict");
                        }
                    }
                    // An existing item whose own status is not accepted is kept unchanged rather
                    // than updated.
                    if (!excluded(existing, "", unavailable)) {
                        output.put(match, mergeValue(existing, item, unavailable));
                    }
                }
            }
            return output;
        }
        return source;
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * A path passes only when appendAndIsPrefixOf accepts it against the canonical root plus a
     * separator, its canonical and absolute forms agree, it is not a symbolic link, and, if it
     * exists, it is a regular file.
     */
    private static void requireDestination(File root, File file) throws Exception {
        String filePath = file.getCanonicalPath();
        if (!androidx.activity.h_2.appendAndIsPrefixOf(
                new StringBuilder().append(root.getCanonicalPath()), File.separator, filePath)
                || !file.getCanonicalFile().equals(file.getAbsoluteFile())
                || Files.isSymbolicLink(file.toPath())
                || (file.exists() && !file.isFile())) {
            throw new IOException("public_backfill_unsafe_destination");
        }
    }
}
