/*
 * Builds a map from action id to Entry for the legacy action folders listed in a pet root's
 * co_create_manifest.json. load returns no entries when the root has account originals, when the
 * manifest has entity_ids, or when it has no assets object. Missing or incomplete data is skipped,
 * but contradictory references, bad paths or bad timing throw an IOException. Every file the code
 * touches first goes through exact, which confines it to the canonical root. Each Entry keeps
 * private copies of the frame paths and timings, and matching later maps a supplied folder and
 * product JSON back to one of them.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.PersonalContentState;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.pet.PetAction;
import com.example.jishu_yanzheng.pet.PetActionLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resolves only complete, owner- and provenance-approved actions from legacy manifests. */
final class LegacyActionBindings {
    /**
     * Canonical form of the supplied root, because exact's prefix test compares against this path
     * as text.
     */
    final File root;
    final String pet;
    final String owner;
    /**
     * Keyed by action id in manifest iteration order; load throws rather than let a second
     * declaration replace an existing id.
     */
    final Map<String, Entry> entries = new LinkedHashMap<>();

    public static final class Entry {
        final String id;
        final String appearance;
        final File directory;
        final JSONObject declaration;
        private final String[] frames;
        private final int[] timing;

        /**
         * The declaration is copied through toString so that adding id, base_asset_id and
         * appearance_id does not change the caller's object; with no loaded durations, 4 frames
         * get timing [100, 100, 100, 100].
         */
        public Entry(String id, String appearance, File directory, JSONObject declaration, PetAction action) throws Exception {
            this.id = id;
            this.appearance = appearance;
            this.directory = directory;
            this.declaration = new JSONObject(declaration.toString())
                    .put("id", id).put("base_asset_id", appearance).put("appearance_id", appearance);
            frames = action.getImagePaths().clone();
            int[] sourceTiming = action.getFrameDurationsMs();
            timing = sourceTiming == null ? new int[frames.length] : sourceTiming.clone();
            if (sourceTiming == null) Arrays.fill(timing, 100);
        }

        /**
         * Builds a new PetAction on each call with cloned arrays, so callers cannot alter the
         * stored frames or timing; timing[0] is the base duration passed with the per-frame array.
         */
        public PetAction action(boolean loop) {
            return new PetAction(frames.clone(), timing[0], loop, PetAction.SourceType.FILE, timing.clone());
        }
    }

    private LegacyActionBindings(File root, String pet, String owner) {
        this.root = root;
        this.pet = pet;
        this.owner = owner;
    }

    /**
     * Accepts a path only if its absolute form equals its canonical form and it lies strictly
     * below root; root/actions/../x canonicalises to root/x and is rejected, a symlinked entry
     * differs and is rejected, and root itself fails the separator prefix.
     */
    private static File exact(File root, File candidate) throws IOException {
        File file = candidate.getAbsoluteFile();
        if (!file.equals(candidate.getCanonicalFile()) || !file.getPath().startsWith(root.getPath()
                + java.io.File.separator)) throw new IOException("legacy_action_unsafe_path");
        return file;
    }

    public static LegacyActionBindings load(File supplied, String pet, String owner) throws Exception {
        File root = supplied.getCanonicalFile();
        LegacyActionBindings result = new LegacyActionBindings(root, AssetIds.requireServerId(pet), owner);
        if (AccountResourceOriginals.hasOriginals(root)) return result;
        JSONObject manifest = read(root, new File(root, "co_create_manifest.json"));
        if (manifest.has("entity_ids")) return result;
        // Once originals and entity_ids are ruled out, a missing owner or a mismatch with the
        // manifest creator, the manifest pet_id or the root's own pet identity is a hard error
        // rather than an empty result.
        if (owner == null || owner.isEmpty()
                || !owner.equals(manifest.optString("creator_user_id")) || !pet.equals(manifest.optString("pet_id"))
                || !pet.equals(PetIdentity.of(root))) throw new IOException("legacy_action_owner_or_pet_conflict");
        JSONObject assets = manifest.optJSONObject("assets");
        if (assets == null) return result;
        Map<String, Set<String>> tombstones = new LinkedHashMap<>();
        Set<String> assetTombstones = new HashSet<>();
        // Fills per-appearance sets of tombstoned action ids and a set of fully tombstoned
        // appearances, which the two loops use to skip entries.
        InteractionAssetIndex.collectPlaybackTombstones(manifest, tombstones, assetTombstones);
        // Folder paths already bound, so two different ids that resolve to one folder are caught
        // as ambiguous.
        Set<String> paths = new HashSet<>();
        Iterator<String> assetKeys = assets.keys();
        while (assetKeys.hasNext()) {
            String appearance = assetKeys.next();
            JSONObject asset = assets.optJSONObject(appearance);
            if (asset == null || !ready(asset) || assetTombstones.contains(appearance))
                continue;
            AssetIds.requireServerId(appearance);
            // same passes when a key is absent, so these only reject an id or asset_id that is
            // present and disagrees with the map key.
            same(asset, "id", appearance); same(asset, "asset_id", appearance);
            if (!owner.equals(asset.optString("created_by"))) continue;
            JSONObject actions = asset.optJSONObject("actions");
            if (actions == null) continue;
            Iterator<String> actionKeys = actions.keys();
            while (actionKeys.hasNext()) {
                String id = actionKeys.next();
                JSONObject declaration = actions.optJSONObject(id);
                if (declaration == null || !ready(declaration)
                        || tombstones.getOrDefault(appearance, Collections.emptySet()).contains(id)) continue;
                AssetIds.requireServerId(id);
                same(declaration, "id", id); same(declaration, "action_id", id);
                // Because same ignores absent keys, this line additionally requires the
                // declaration to name itself through id or action_id.
                if (!(declaration.has("id") || declaration.has("action_id"))
                        || !owner.equals(declaration.optString("created_by"))) continue;
                JSONObject files = declaration.optJSONObject("files");
                JSONObject source = declaration.optJSONObject("source");
                String dir = files == null ? "" : files.optString("dir");
                if (dir.isEmpty() || source == null || !appearance.equals(source.optString("base_asset_id"))) continue;
                same(declaration, "base_asset_id", appearance); same(declaration, "appearance_id", appearance);
                // The interaction index must attribute this folder to the same appearance,
                // otherwise two sources disagree and loading stops.
                if (!appearance.equals(InteractionAssetIndex.owner(manifest, dir)))
                    throw new IOException("legacy_action_index_conflict");
                // For id walk under appearance a1, only actions/walk or assets/a1/actions/walk are
                // accepted; any other dir throws.
                String global = "actions/" + id, nested = "assets/" + appearance + "/actions/" + id;
                if (!dir.equals(global) && !dir.equals(nested)) throw new IOException("legacy_action_path_binding_invalid");
                File directory = exact(root, new File(root, dir));
                if (!directory.isDirectory()) continue;
                // The per-action manifest.json is optional; when absent an empty object stands in,
                // so only the status check below can exclude the action.
                File metaFile = exact(root, new File(directory, "manifest.json"));
                JSONObject meta = metaFile.isFile() ? read(root, metaFile) : new JSONObject();
                same(meta, "id", id); same(meta, "action_id", id); same(meta, "base_asset_id", appearance);
                same(meta, "appearance_id", appearance);
                if (meta.has("created_by")) same(meta, "created_by", owner);
                JSONObject metaSource = meta.optJSONObject("source");
                if (metaSource != null) same(metaSource, "base_asset_id", appearance);
                if (!ready(meta)) continue;
                // Playback metadata is read two levels above the action folder: root for
                // actions/<id> and assets/<appearance> for the nested layout.
                JSONObject playback = readOptional(root, new File(directory.getParentFile().getParentFile(), "app_idle_metadata.json"));
                File[] children = directory.listFiles();
                if (children == null) throw new IOException("legacy_action_directory_unreadable");
                // Every child of the folder must pass exact, so a symlink or other escaping entry
                // anywhere in it aborts the whole load.
                for (File child : children) exact(root, child);
                PetAction action = PetActionLoader.loadFromFileFolder(directory.getPath(), 100, false);
                // Entries need at least two frames, which also guarantees that Entry.action has a
                // timing[0] when the default timings apply.
                if (action.getImagePaths().length < 2) continue;
                for (String frame : action.getImagePaths()) requireImage(exact(root, new File(frame)));
                JSONObject actionPlayback = playback.optJSONObject("actions") == null ? null : playback.optJSONObject("actions").optJSONObject(id);
                JSONArray delays = actionPlayback == null ? playback.optJSONArray("durations_ms") : actionPlayback.optJSONArray("durations_ms");
                // A declared durations_ms array must have one value per frame and the loader must
                // have produced durations; only the length is checked here, as Entry takes its
                // timing from the loaded action. Three frames with four delays throws.
                if (delays != null && (delays.length() != action.getImagePaths().length || action.getFrameDurationsMs() == null))
                    throw new IOException("legacy_action_timing_invalid");
                if (result.entries.containsKey(id) || !paths.add(directory.getPath()))
                    throw new IOException("legacy_action_ambiguous_reference");
                // Exposed declaration is a fresh copy carrying a display name chosen from meta,
                // the declaration and a stub whose entity_id and role are both the action id.
                JSONObject exposed = new JSONObject(declaration.toString());
                exposed.put("name", ActionDisplayNamePolicy.label(meta, declaration,
                        new JSONObject().put("entity_id", id).put("role", id), null));
                result.entries.put(id, new Entry(id, appearance, directory, exposed, action));
            }
        }
        return result;
    }

    /**
     * Caps metadata at 4194304 bytes (4 × 1024 × 1024), checked on the reported length and again
     * while reading so that bytes read beyond the earlier length check are still bounded; the text
     * is decoded as UTF-8 and parsed by org.json.
     */
    private static JSONObject read(File root, File file) throws Exception {
        exact(root, file);
        if (file.length() > 4194304L) throw new IOException("legacy_action_metadata_oversized");
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                if (out.size() + n > 4194304)
                    throw new IOException("legacy_action_metadata_oversized");
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The path check runs even when the file is absent, so an escaping path throws instead of
     * quietly reading as empty.
     */
    private static JSONObject readOptional(File root, File file) throws Exception {
        exact(root, file);
        return file.isFile() ? read(root, file) : new JSONObject();
    }

    /**
     * A missing status becomes an empty string before the completion check.
     */
    private static boolean ready(JSONObject object) {
        return PersonalContentState.canBeCompleted(object.optString("status", ""));
    }

    /**
     * Checks leading signature bytes from one read of up to 12 bytes: PNG needs 8 bytes read, WebP
     * needs 12 with RIFF at offset 0 and WEBP at offset 8, and JPEG needs the first 3; anything
     * else throws.
     */
    private static void requireImage(File file) throws Exception {
        if (!file.isFile() || file.length() < 8) throw new IOException("legacy_action_frame_invalid");
        byte[] h = new byte[12];
        int n;
        try (InputStream in = new FileInputStream(file)) {
            n = in.read(h);
        }
        boolean png = n >= 8 && h[0] == (byte) 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G';
        boolean webp = n >= 12 && new String(h, 0, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("RIFF")
                && new String(h, 8, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("WEBP");
        boolean jpg = n >= 3 && h[0] == (byte) 0xFF && h[1] == (byte) 0xD8 && h[2] == (byte) 0xFF;
        if (!png && !webp && !jpg) throw new IOException("legacy_action_frame_invalid");
    }

    /**
     * An absent key passes; a present key must be a String equal to expected, so "id": 5 against
     * expected "5" still throws.
     */
    private static void same(JSONObject object, String key, String expected) throws IOException {
        if (object.has(key) && (!(object.opt(key) instanceof String)
                || !expected.equals(object.optString(key))))
            throw new IOException("legacy_action_reference_conflict");
    }

    /**
     * Finds the entry whose folder equals the checked supplied folder, throws when the product
     * names a different id or appearance, and returns the entry only when the product status is
     * completable; no folder match or an incomplete product gives null.
     */
    public Entry matching(File supplied, JSONObject product) throws Exception {
        File directory = exact(root, supplied);
        for (Entry entry : entries.values()) {
            if (!entry.directory.equals(directory)) continue;
            same(product, "id", entry.id); same(product, "action_id", entry.id);
            same(product, "base_asset_id", entry.appearance); same(product, "appearance_id", entry.appearance);
            JSONObject source = product.optJSONObject("source");
            if (source != null) same(source, "base_asset_id", entry.appearance);
            return ready(product) ? entry : null;
        }
        return null;
    }
}
