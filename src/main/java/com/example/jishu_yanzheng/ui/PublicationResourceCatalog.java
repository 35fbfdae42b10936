/*
 * Builds the catalog of publishable pet resources from an unpacked package directory: appearances
 * with their attached media, cover candidates, the default idle action, owner-ready ids and static
 * expressions. prepare scopes the work to the account and calls load. load reads the validated
 * manifest, the original semantics, co_create_manifest.json and the persisted exclusions, then
 * hands them to collect. collect indexes the entities and makes two passes over them, using
 * localRecord and eligible to filter by the status and publisher of each manifest record. If the
 * first load fails, prepare restores the ready originals from the server and loads once more.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.util.Log;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.AccountReadyResources;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.ExpressionDisplayNamePolicy;
import com.example.jishu_yanzheng.data.PersonalContentReadiness;
import com.example.jishu_yanzheng.data.PersonalContentState;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.data.StaticExpressionInventory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PublicationResourceCatalog {
    /**
     * Mutable accumulator filled only by collect; eligible also adds to ownDrafts as a side
     * effect. The linked collections keep package order, so appearances and media come out in the
     * order they appear in the entities array.
     */
    public static final class Result {
        final List<InteractionPreviewState.Appearance> appearances = new ArrayList<>();
        final List<PetInteractionPreviewSheet.CoverCandidate> covers = new ArrayList<>();
        final Map<String, String> defaultIdle = new LinkedHashMap<>();
        final Set<String> entityIds = new LinkedHashSet<>();
        final Set<String> ownDrafts = new LinkedHashSet<>();
        final Set<String> personalReadyIds = new LinkedHashSet<>();
        /**
         * Maps each excluded entity id to its appearance id, and is filled only when the user is
         * the manifest's creator.
         */
        final Map<String, String> removedEntityParents = new LinkedHashMap<>();
        final List<StaticExpressionInventory.Entry> staticExpressions = new ArrayList<>();
    }

    public PublicationResourceCatalog() {}

    /**
     * Here entities is the validated manifest and manifest is the parsed co_create_manifest.json,
     * as load passes them. Every inconsistency is reported as an IOException with a code string.
     */
    public static Result collect(
            File packageDir, String userId, JSONObject entities, JSONObject semantics, JSONObject manifest,
            Set<String> excludedEntities) throws Exception {
        Result result = new Result();
        JSONArray entityArray = entities.getJSONArray("entities");
        JSONArray semanticArray = semantics.getJSONArray("entities");
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        Map<String, InteractionPreviewState.Appearance> appearances = new LinkedHashMap<>();
        JSONObject ids = manifest.optJSONObject("entity_ids");
        // A missing entity_ids block gives empty baseId and idleId instead of failing, so no
        // entity gets the base name or the default idle from it.
        String baseId = ids == null ? "" : ids.optString("base_asset_id");
        JSONObject actionIds = ids == null ? null : ids.optJSONObject("action_ids");
        String idleId = actionIds == null ? "" : actionIds.optString("ACT_IDLE_NORMAL");
        for (int index = 0; index < entityArray.length(); index++) {
            JSONObject entity = entityArray.getJSONObject(index);
            String id = AssetIds.requireServerId(entity.getString("entity_id"));
            // Duplicate ids are fatal, so byId holds exactly one entity per id and both passes
            // visit them in package order.
            if (byId.put(id, entity) != null) throw new IOException("publication_duplicate_entity:" + id);
        }
        // The creator check is a plain string comparison. Each entity needs all three id keys,
        // because getString throws when one is missing.
        boolean creatorBoundary = userId.equals(manifest.optString("creator_user_id"));
        if (creatorBoundary) {
            for (JSONObject entity : byId.values()) {
                if (excludedEntities.contains(entity.getString("entity_id"))
                        || excludedEntities.contains(entity.getString("appearance_id"))
                        || excludedEntities.contains(entity.getString("parent_entity_id"))) {
                    result.removedEntityParents.put(entity.getString("entity_id"), entity.getString("appearance_id"));
                }
            }
        }
        // First pass: appearances, so that children can be attached to them afterwards.
        for (JSONObject entity : byId.values()) {
            String entityId = entity.getString("entity_id");
            String parentId = entity.getString("appearance_id");
            // find is a linear scan, so every pass costs entities times semantics comparisons.
            JSONObject semantic = find(semanticArray, entityId);
            if (semantic == null) throw new IOException("publication_semantics_missing:" + entityId);
            // The parent must match the semantics for every entity, excluded or not, because this
            // check runs before eligibility.
            if (!parentId.equals(semantic.optString("appearance_id"))) {
                throw new IOException("publication_parent_conflict:" + entityId);
            }
            // Only eligible entities whose semantic usage is appearance pass here; eligible may
            // also record the id in ownDrafts.
            if (!"appearance".equals(semantic.optString("usage")) || !eligible(entity, manifest, userId, excludedEntities, result)) continue;
            // An appearance must be its own parent; an appearance whose appearance_id names
            // another entity is a conflict.
            if (!entityId.equals(parentId)) throw new IOException("publication_parent_conflict:" + entityId);
            File image = component(packageDir, entity, "display", 0);
            JSONObject draft = localRecord(manifest, entityId);
            String defaultName = entityId.equals(baseId) ? "默认形象" : "形象";
            // Name order is the draft's name, title or label, then the semantic display_name, then
            // the default chosen above.
            String name = label(draft, semantic, defaultName);
            List<InteractionPreviewState.Media> media = new ArrayList<>();
            // The appearance's own display image becomes its first, non-animated media item.
            media.add(new InteractionPreviewState.Media(entityId, name, image.getAbsolutePath(), false));
            appearances.put(entityId, new InteractionPreviewState.Appearance(
                    entityId, name, image.getAbsolutePath(),
                    draft == null ? "" : draft.optString("framing"), media));
            result.entityIds.add(entityId);
            if (PersonalContentReadiness.ownerReady(
                    userId, manifest.optString("creator_user_id"), draft, entity, semantic)) {
                result.personalReadyIds.add(entityId);
            }
        }
        // Second pass: covers, actions and stickers under their appearance.
        for (JSONObject entity : byId.values()) {
            String entityId = entity.getString("entity_id");
            String parentId = entity.getString("appearance_id");
            // semantic cannot be null here, since the first pass threw for any entity without
            // semantics; getString still throws if usage is absent.
            JSONObject semantic = find(semanticArray, entityId);
            String usage = semantic.getString("usage");
            if ("appearance".equals(usage) || !eligible(entity, manifest, userId, excludedEntities, result)) continue;
            InteractionPreviewState.Appearance appearance = appearances.get(parentId);
            // The child's parent was not collected as an appearance. It is skipped if the parent
            // is excluded, and also if the parent exists but fails eligibility, such as a hidden
            // status. It is an error if the parent is missing from the package or is itself
            // eligible, which means it was never a usable appearance.
            if (appearance == null) {
                if (excludedEntities.contains(parentId)) continue;
                JSONObject parent = byId.get(parentId);
                if (parent == null || eligible(parent, manifest, userId, excludedEntities, result)) {
                    throw new IOException("publication_parent_not_ready:" + entityId);
                }
                continue;
            }
            // Static expressions and stickers are named from their sticker_assets entry and the
            // merged record; every other usage is named through the action policy with the
            // manifest's action ids.
            String name = "expression_static".equals(usage) || "sticker_static".equals(usage)
                    ? ExpressionDisplayNamePolicy.label(
                            expressionRecord(manifest, entityId), localRecord(manifest, entityId),
                            semantic, entity)
                    : ActionDisplayNamePolicy.label(localRecord(manifest, entityId), semantic, entity, actionIds);
            JSONObject files = entity.getJSONObject("files");
            // Explicit covers go to the cover list only, not to the media, entityIds or
            // personalReadyIds, and skip the usage check below.
            if ("cover".equals(usage)) {
                result.covers.add(new PetInteractionPreviewSheet.CoverCandidate(
                        entityId, component(packageDir, entity, "display", 0).getAbsolutePath()));
                continue;
            }
            // Frames take priority: animated entities use their first frame. Animated stickers
            // without frames use their first export file; everything else uses the display image.
            boolean animated = files.has("frames");
            File file = animated
                    ? component(packageDir, entity, "frames", 0)
                    : "sticker_animated".equals(usage)
                            ? component(packageDir, entity, "export", 0)
                            : component(packageDir, entity, "display", 0);
            // The usage is checked after the file is resolved, so a missing file is reported
            // before an unknown usage.
            if (!java.util.Arrays.asList("interaction_action", "sticker_animated", "expression_static", "sticker_static").contains(usage)) {
                throw new IOException("publication_usage_invalid:" + entityId);
            }
            appearance.media.add(new InteractionPreviewState.Media(
                    entityId, name, file.getAbsolutePath(), animated, !animated && "sticker_animated".equals(usage), usage));
            result.entityIds.add(entityId);
            if (PersonalContentReadiness.ownerReady(
                    userId, manifest.optString("creator_user_id"), localRecord(manifest, entityId), entity, semantic)) {
                result.personalReadyIds.add(entityId);
            }
            // idleId is a single id, so defaultIdle gets at most one entry, keyed by the parent
            // appearance, and only when that entity is animated.
            if (entityId.equals(idleId) && animated) result.defaultIdle.put(parentId, entityId);
        }
        result.appearances.addAll(appearances.values());
        // Every appearance image is added as a cover candidate after the explicit covers, so
        // explicit covers stay first in the list.
        for (InteractionPreviewState.Appearance appearance : result.appearances) {
            result.covers.add(new PetInteractionPreviewSheet.CoverCandidate(appearance.id, appearance.imagePath));
        }
        if (result.appearances.isEmpty()) throw new IOException("publication_no_ready_appearance");
        // Media ids are unique, because byId is keyed by id, so each label maps to exactly one
        // media item.
        Map<String, String> labels = new LinkedHashMap<>();
        for (InteractionPreviewState.Appearance appearance : result.appearances) {
            for (InteractionPreviewState.Media media : appearance.media) labels.put(media.id, media.name);
        }
        result.staticExpressions.addAll(StaticExpressionInventory.collect(
                packageDir, entities, semantics, result.entityIds, labels));
        return result;
    }

    // Resolves a file entry and rejects anything that is not a regular file inside the package directory.
    private static File component(File packageDir, JSONObject entity, String field, int index) throws Exception {
        // Only the entry at the given index of files[field] is used; a missing files object, field
        // or path throws JSONException.
        JSONObject component = entity.getJSONObject("files").getJSONArray(field).getJSONObject(index);
        File file = new File(packageDir, component.getString("path"));
        // Comparing the absolute path to the canonical path rejects paths reached through symlinks
        // or dot segments. The separator suffix stops a sibling such as /data/pkg2/a.png from
        // passing as being inside /data/pkg.
        if (!file.isFile()
                || !file.getAbsoluteFile().equals(file.getCanonicalFile())
                || !file.getCanonicalPath().startsWith(packageDir.getCanonicalPath() + File.separator)) {
            throw new IOException("publication_original_missing:" + entity.getString("entity_id"));
        }
        return file;
    }

    /**
     * Returns false when the entity, its appearance or its parent is excluded, or when the merged
     * record has a removed status. Ready and legacy records are accepted only when their publisher
     * is empty or equals the user, and are then recorded as own drafts. Entities with no record or
     * another status are eligible but are not own drafts.
     */
    private static boolean eligible(
            JSONObject entity, JSONObject manifest, String userId, Set<String> excluded, Result result) throws Exception {
        String id = entity.getString("entity_id");
        if (excluded.contains(id) || excluded.contains(entity.getString("appearance_id"))
                || excluded.contains(entity.getString("parent_entity_id"))) return false;
        JSONObject draft = localRecord(manifest, id);
        String status = draft == null ? "" : draft.optString("status");
        if (Arrays.asList("deleted", "hidden", "failed", "generating", "pending",
                "discarded", "dismissed", "cancelled").contains(status)) return false;
        if ("ready".equals(status) || PersonalContentState.isLegacy(status)) {
            String publisher = draft.optString("created_by");
            if (publisher.isEmpty()) publisher = draft.optString("submitted_by");
            if (!publisher.isEmpty() && !userId.equals(publisher)) return false;
            result.ownDrafts.add(id);
        }
        return true;
    }

    // Merges every manifest record that refers to the id; removed states outrank ready ones, ready outranks the rest.
    public static JSONObject localRecord(JSONObject manifest, String id) throws IOException {
        List<JSONObject> matches = new ArrayList<>();
        // Keyed sections match a record stored directly under the id, and also nested actions
        // under any image whose key or id/action_id matches through ActionDisplayNamePolicy.
        String[] sections = {"assets", "cover_assets"};
        for (String section : sections) {
            JSONObject root = manifest.optJSONObject(section);
            if (root != null && root.optJSONObject(id) != null) matches.add(root.optJSONObject(id));
            if (root == null) continue;
            for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
                JSONObject image = root.optJSONObject(keys.next());
                JSONObject nestedActions = image == null ? null : image.optJSONObject("actions");
                if (nestedActions == null) continue;
                if (nestedActions.optJSONObject(id) != null) matches.add(nestedActions.optJSONObject(id));
                for (Iterator<String> actionKeys = nestedActions.keys(); actionKeys.hasNext(); ) {
                    JSONObject action = nestedActions.optJSONObject(actionKeys.next());
                    if (action != null && ActionDisplayNamePolicy.matches(
                            manifest, id, action.optString("id", action.optString("action_id")))) {
                        matches.add(action);
                    }
                }
            }
        }
        // Array records match by policy id, entity_id or animated_entity_id. One object may be
        // added more than once, and this does not change the result.
        String[] arrays = {"image_assets", "actions", "sticker_assets"};
        for (String key : arrays) {
            JSONArray array = manifest.optJSONArray(key);
            if (array == null) continue;
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object != null && (ActionDisplayNamePolicy.matches(manifest, id, object.optString("id"))
                        || id.equals(object.optString("entity_id"))
                        || id.equals(object.optString("animated_entity_id")))) matches.add(object);
            }
        }
        // Rank 2 is a removed status, 1 is ready or legacy, and 0 is anything else. Because of the
        // strict greater-than, the first record of the highest rank wins: for matches [ready A,
        // hidden B, deleted C], B is chosen.
        int chosenRank = -1;
        JSONObject chosen = null;
        String displayName = "";
        String publisher = "";
        String parent = "";
        for (JSONObject object : matches) {
            // Parent comes from appearance_id, falling back to base_asset_id. Two non-empty
            // parents or publishers that differ across the matches make the id ambiguous, so it
            // throws.
            String candidateParent = object.optString("appearance_id", object.optString("base_asset_id"));
            String candidatePublisher = object.optString("created_by");
            if (candidatePublisher.isEmpty()) candidatePublisher = object.optString("submitted_by");
            if (!candidateParent.isEmpty()) {
                if (!parent.isEmpty() && !parent.equals(candidateParent)) {
                    throw new IOException("publication_index_parent_conflict:" + id);
                }
                parent = candidateParent;
            }
            if (!candidatePublisher.isEmpty()) {
                if (!publisher.isEmpty() && !publisher.equals(candidatePublisher)) {
                    throw new IOException("publication_index_author_conflict:" + id);
                }
                publisher = candidatePublisher;
            }
            String status = object.optString("status");
            int rank = Arrays.asList("deleted", "hidden", "failed", "generating", "pending",
                    "discarded", "dismissed", "cancelled").contains(status) ? 2
                    : "ready".equals(status) || PersonalContentState.isLegacy(status) ? 1 : 0;
            if (rank > chosenRank) {
                chosenRank = rank;
                chosen = object;
            }
        }
        if (chosen == null) return null;
        try {
            // Parsing from the string produces a separate object, so the puts below leave the
            // manifest untouched.
            JSONObject copy = new JSONObject(chosen.toString());
            // A publisher found on any match is stamped onto the chosen record, even if the chosen
            // record lacks one.
            if (!publisher.isEmpty()) copy.put("created_by", publisher);
            // The first usable name wins, in match order and then in key order. Values equal to
            // the id or judged technical are skipped.
            for (JSONObject object : matches) {
                String[] names = {"name", "title", "label", "display_name"};
                for (String key : names) {
                    String value = object.optString(key).trim();
                    if (!value.isEmpty() && !value.equals(id) && !ActionDisplayNamePolicy.technical(value)) {
                        displayName = value;
                        break;
                    }
                }
                if (!displayName.isEmpty()) break;
            }
            if (!displayName.isEmpty()) copy.put("name", displayName);
            return copy;
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private static String label(JSONObject draft, JSONObject semantic, String fallback) {
        // optString falls back only when a key is absent, so an empty name that is present stops
        // the chain and leads to the semantic display_name without trying title.
        String value = draft == null ? "" : draft.optString("name", draft.optString("title", draft.optString("label")));
        return value.trim().isEmpty() ? semantic.optString("display_name", fallback) : value;
    }

    private static JSONObject expressionRecord(JSONObject manifest, String entityId) {
        JSONArray entries = manifest.optJSONArray("sticker_assets");
        if (entries == null) return null;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            // Entries match on entity_id, or on id only when entity_id is absent; the first match
            // is returned.
            if (entry != null && entityId.equals(entry.optString("entity_id", entry.optString("id")))) return entry;
        }
        return null;
    }

    /**
     * Returns the first entry whose entity_id matches, or null when there is none.
     */
    private static JSONObject find(JSONArray array, String id) throws Exception {
        for (int index = 0; index < array.length(); index++) {
            if (id.equals(array.getJSONObject(index).optString("entity_id"))) return array.getJSONObject(index);
        }
        return null;
    }

    public static Result load(File packageDir, String userId) throws Exception {
        // The validated manifest is looked up by the server id derived from the package directory,
        // which must be a valid server id.
        JSONObject manifest = AccountResourceOriginals.validatedManifest(
                packageDir, AssetIds.requireServerId(PetIdentity.of(packageDir)));
        return collect(packageDir, userId, manifest,
                AccountResourceOriginals.originalSemantics(packageDir, manifest),
                new JSONObject(read(new File(packageDir, "co_create_manifest.json"))),
                AccountResourceOriginals.persistedExclusions(packageDir, manifest));
    }

    /**
     * Scopes the work to the account: the directory is normalized and must be owned by the pet
     * before anything is read. scope.check runs after each step, so a change of scope fails even
     * when loading succeeds.
     */
    public static Result prepare(Context context, File packageDir, PetRecord pet) throws Exception {
        AccountReadyResources.Scope scope = AccountReadyResources.capture(context, pet);
        packageDir = scope.normalize(packageDir);
        String serverPetId = AssetIds.requireServerId(PetIdentity.of(packageDir));
        scope.requireOwned(packageDir, serverPetId);
        try {
            Result result = load(packageDir, pet.name);
            scope.check();
            return result;
        } catch (Exception error) {
            scope.check();
            Log.i("AMI_PUBLICATION_TIMING", "catalog_recovery pet=" + serverPetId
                    + " reason=" + error.getClass().getSimpleName());
        }
        // Restore the ready originals from the server and load again.
        AccountResourceOriginals.saveReady(context, packageDir,
                AccountReadyResources.fetchOwnedPetAuthority(scope, packageDir, serverPetId), pet);
        scope.check();
        return load(packageDir, pet.name);
    }

    private static String read(File file) throws IOException {
        // The cap is 4 MiB, that is 4 * 1024 * 1024 = 4194304 bytes.
        long maxManifestBytes = 4L * 1024L * 1024L;
        if (!file.isFile() || file.length() > maxManifestBytes) {
            throw new IOException("publication_manifest_missing");
        }
        try (FileInputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The length check above happens before opening, so the size is counted again
                // while reading in case the file grows in between.
                if (output.size() + count > maxManifestBytes) {
                    throw new IOException("publication_manifest_too_large");
                }
                output.write(buffer, 0, count);
            }
            // Decodes the bytes as UTF-8 only after the whole file is read.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
