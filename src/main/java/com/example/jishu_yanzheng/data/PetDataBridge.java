/*
 * Normalizes a pet's JSON record in place into a shared-pet layout and keeps its asset and action
 * index in step with image and action folders in the pet's directory. ensureSharedPetFields fills
 * each missing top-level section with defaults, builds members and covers, guarantees the default
 * asset entry and mirrors subfolders of "actions" into that asset's action map. syncImageAsset and
 * syncAction merge one incoming item into the "assets" tree, and each runs ensureSharedPetFields
 * first so the tree exists. touchRevision advances the revision counters and sync metadata. The
 * shared counters in "stats" are recomputed by updateStats at the end of each of these, so counts
 * reflect non-deleted entries after the change.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PetDataBridge {
    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private PetDataBridge() {}

    /**
     * Key of the front base asset: the fallback for default_asset_id, the asset whose type is
     * "front", and the asset_id written into cover entries.
     */
    public static final String BASE_ASSET_ID = "base";
    /**
     * Delegates to isImageCandidate: a regular file whose lower-cased name ends in webp, png, jpg
     * or jpeg and is not an action preview name.
     */
    public static boolean isImageFile(File file) { return isImageCandidate(file); }

    /**
     * Returns true when any field was added or rewritten, so the caller knows whether to save; a
     * null pet returns false. The stats recount at the end is not included in the result. Only
     * absent or blank fields get defaults; existing values are kept, apart from pet_id, member
     * display names and the mirrored action entries.
     */
    public static boolean ensureSharedPetFields(JSONObject pet, File petDir, String editorUserId, String editorDisplayName) throws Exception {
        if (pet == null) return false;
        boolean changed = false;
        long now = System.currentTimeMillis();
        String editor = clean(editorUserId);
        // pet_id is rewritten only when the resolved id is valid and differs from the trimmed
        // stored one; guardSame runs before the put, so an exception from it leaves pet_id
        // untouched.
        String resolved = PetIdentity.resolve(pet, petDir);
        if (PetIdentity.isValid(resolved) && !resolved.equals(clean(pet.optString("pet_id", "")))) {
            AssetIds.guardSame("pet", pet.optString("pet_id", ""), resolved);
            pet.put("pet_id", resolved); changed = true;
        }
        if (!pet.has("shared_pet_schema_version")) { pet.put("shared_pet_schema_version", 1); changed = true; }
        if (clean(pet.optString("status", "")).isEmpty()) { pet.put("status", "active"); changed = true; }
        String creator = clean(pet.optString("creator_user_id", ""));
        // The editor becomes creator only when no creator is stored and the editor id is
        // non-blank; the local creator is updated so the owner, members and base asset below use
        // it.
        if (creator.isEmpty() && !editor.isEmpty()) { pet.put("creator_user_id", editor); creator = editor; changed = true; }
        if (clean(pet.optString("current_owner_user_id", "")).isEmpty()) { pet.put("current_owner_user_id", creator); changed = true; }
        // default_asset_id falls back to current_asset_id, then to "base".
        if (clean(pet.optString("default_asset_id", "")).isEmpty()) {
            String active = clean(pet.optString("current_asset_id", ""));
            pet.put("default_asset_id", active.isEmpty() ? BASE_ASSET_ID : active);
            changed = true;
        }
        // Revision starts from the larger of pet_version and sync.revision, at least 1. Example:
        // pet_version 3 and sync.revision 5 give 5; pet_version 0 with no sync gives 1. A sync
        // object without revision leaves petVersion unchanged because the default passed is
        // petVersion itself.
        if (!pet.has("revision")) {
            int petVersion = pet.optInt("pet_version", 1);
            JSONObject sync = pet.optJSONObject("sync");
            if (sync != null) petVersion = Math.max(petVersion, sync.optInt("revision", petVersion));
            pet.put("revision", Math.max(1, petVersion)); changed = true;
        }
        if (clean(pet.optString("visibility", "")).isEmpty()) { pet.put("visibility", "shared_link"); changed = true; }
        if (pet.optJSONObject("stats") == null) { pet.put("stats", defaultStats(pet)); changed = true; }
        if (pet.optJSONObject("interaction_settings") == null) { pet.put("interaction_settings", defaultInteractionSettings()); changed = true; }
        if (pet.optJSONObject("moderation") == null) { pet.put("moderation", defaultModeration()); changed = true; }
        if (pet.optJSONObject("permissions") == null) { pet.put("permissions", defaultPermissions()); changed = true; }
        // Members are built from the owners array only when no members object exists; an existing
        // members map is never rebuilt from owners.
        if (pet.optJSONObject("members") == null) {
            pet.put("members", buildMembers(pet.optJSONArray("owners"), creator, editor, editorDisplayName)); changed = true;
        }
        // Display names are re-resolved on every call, even for an existing members map, so this
        // can report a change on a pet that was otherwise complete.
        changed |= normalizeMemberDisplayNames(pet.optJSONObject("members"), editor, editorDisplayName);
        if (pet.optJSONObject("covers") == null) { pet.put("covers", buildCovers(petDir, editor, now)); changed = true; }
        if (pet.optJSONArray("deleted_assets") == null) { pet.put("deleted_assets", new JSONArray()); changed = true; }
        if (pet.optJSONArray("deleted_actions") == null) { pet.put("deleted_actions", new JSONArray()); changed = true; }
        if (pet.optJSONObject("assets") == null) { pet.put("assets", new JSONObject()); changed = true; }
        // Base asset and mirrored actions record the creator as author, or the editor when the pet
        // still has no creator.
        changed |= ensureBaseAsset(pet, petDir, creator.isEmpty() ? editor : creator, now);
        changed |= mirrorLegacyActions(pet, petDir, creator.isEmpty() ? editor : creator, now);
        updateStats(pet);
        return changed;
    }

    /**
     * Converts the owners array into a map keyed by trimmed user_id. Non-object entries and blank
     * ids are skipped; a repeated id overwrites the earlier entry. Role is "creator" for the
     * creator id, "claimant" is kept, and every other role becomes "manager", so an owner with
     * role "viewer" becomes a manager.
     */
    private static JSONObject buildMembers(JSONArray owners, String creator, String fallback, String fallbackName) throws Exception {
        JSONObject members = new JSONObject();
        if (owners != null) for (int i = 0; i < owners.length(); i++) {
            JSONObject old = owners.optJSONObject(i); if (old == null) continue;
            String uid = clean(old.optString("user_id", "")); if (uid.isEmpty()) continue;
            JSONObject member = new JSONObject();
            String oldRole = old.optString("role", "").trim();
            member.put("role", uid.equals(creator) ? "creator" : ("claimant".equals(oldRole) ? "claimant" : "manager"));
            member.put("status", old.optString("status", "active"));
            // joined_at prefers joined_at, then created_at, then the current time.
            member.put("display_name", UserDisplayNamePolicy.resolve(uid, old.optString("display_name", ""))); member.put("joined_at", old.optLong("joined_at", old.optLong("created_at", System.currentTimeMillis())));
            members.put(uid, member);
        }
        // The creator, or the fallback id when the creator is blank, is added as an active creator
        // only if the owners array did not already supply that id.
        String uid = clean(creator).isEmpty() ? clean(fallback) : clean(creator);
        if (!uid.isEmpty() && members.optJSONObject(uid) == null) {
            JSONObject owner = androidx.activity.h_2.jsonOf("role", "creator", "status", "active");
            owner.put("display_name", UserDisplayNamePolicy.resolve(uid, fallbackName)); owner.put("joined_at", System.currentTimeMillis());
            members.put(uid, owner);
        }
        return members;
    }


    /**
     * Merges one image item into assets under its trimmed id. For most fields the item's value
     * wins, then the existing asset's value, then a default. A blank id returns only after
     * ensureSharedPetFields has run, so the pet can still be modified.
     */
    public static void syncImageAsset(JSONObject pet, JSONObject item, File petDir, String editorUserId) throws Exception {
        if (pet == null || item == null) return;
        ensureSharedPetFields(pet, petDir, editorUserId, "");
        String id = clean(item.optString("id", "")); if (id.isEmpty()) return;
        JSONObject assets = pet.optJSONObject("assets"); if (assets == null) { assets = new JSONObject(); pet.put("assets", assets); }
        JSONObject asset = assets.optJSONObject(id); if (asset == null) asset = new JSONObject();
        asset.put("asset_id", id); asset.put("id", id);
        // A non-blank name is stored as given, untrimmed; a blank one gets the default title.
        asset.put("title", clean(item.optString("name", "")).isEmpty() ? "新增形象" : item.optString("name"));
        asset.put("type", BASE_ASSET_ID.equals(id) ? "front" : "front_variant");
        // The status goes through publicStatus, so "shared" or a blank status is stored as
        // "active".
        asset.put("status", publicStatus(item.optString("status", asset.optString("status", "active"))));
        String draft = clean(item.optString("draft_id", asset.optString("draft_id", ""))); if (!draft.isEmpty()) asset.put("draft_id", draft);
        asset.put("base_asset_id", clean(item.optString("base_asset_id", asset.optString("base_asset_id", BASE_ASSET_ID))));
        asset.put("created_by", clean(item.optString("created_by", asset.optString("created_by", editorUserId))));
        asset.put("created_at", item.optLong("created_at", asset.optLong("created_at", System.currentTimeMillis())));
        // updated_at never keeps the old asset value: it is the item's value or the current time.
        asset.put("updated_at", item.optLong("updated_at", System.currentTimeMillis()));
        asset.put("source", sourceFromItem(item, asset.optJSONObject("source")));
        asset.put("aigc", aigcObject(asset.optJSONObject("aigc")));
        JSONObject files = asset.optJSONObject("files"); if (files == null) files = new JSONObject();
        // The transparent file defaults to the display file when the item has no transparent_file.
        // File keys the item does not mention stay as they were.
        String display = clean(item.optString("file", "")); if (!display.isEmpty()) { files.put("display", display); files.put("transparent", clean(item.optString("transparent_file", display))); }
        String raw = clean(item.optString("raw_green_file", "")); if (!raw.isEmpty()) { files.put("raw", raw); files.put("raw_green", raw); }
        asset.put("files", files); if (asset.optJSONObject("actions") == null) asset.put("actions", new JSONObject());
        assets.put(id, asset); updateStats(pet);
    }

    /**
     * Returns quietly when no binding can be resolved from the item alone. When the pet directory
     * holds an originals manifest, that manifest is validated against the pet's server id and the
     * binding must agree with it. Binding checks run before ensureSharedPetFields, so a rejected
     * item throws without the pet being normalized.
     */
    public static void syncAction(JSONObject pet, JSONObject item, File petDir, String editorUserId) throws Exception {
        if (pet == null || item == null) return;
        if (ActionIndexMirrorPolicy.resolve(item, null) == null) return;
        boolean committed = petDir != null && new File(petDir, "resource_originals/manifest.json").isFile();
        JSONObject originals = committed ? AccountResourceOriginals.validatedManifest(petDir, AssetIds.requireServerId(PetIdentity.resolve(pet, petDir))) : null;
        ActionIndexMirrorPolicy.Binding binding = ActionIndexMirrorPolicy.requireSyncBinding(pet, item, originals, committed || pet.has("entity_ids"));
        ensureSharedPetFields(pet, petDir, editorUserId, "");
        String actionId = binding.id; String assetId = binding.appearance;
        // Without an explicit dir, the path is built from the binding. Example: appearance "base"
        // and action "ACT_HAPPY" give "assets/base/actions/ACT_HAPPY".
        String dir = clean(item.optString("dir", "")); if (dir.isEmpty()) dir = "assets/" + assetId + "/actions/" + actionId;
        ActionIndexMirrorPolicy.requireIndexAgreement(pet, binding, dir);
        // getJSONObject throws if the bound appearance has no asset entry, so an action is never
        // attached to an unknown asset.
        JSONObject assets = pet.getJSONObject("assets"); JSONObject asset = assets.getJSONObject(assetId);
        JSONObject actions = asset.optJSONObject("actions"); if (actions == null) actions = new JSONObject();
        JSONObject action = actions.optJSONObject(actionId); if (action == null) action = new JSONObject();
        action.put("action_id", actionId); action.put("id", actionId);
        String title = clean(item.optString("name", "")).isEmpty() ? actionId : item.optString("name");
        // An explicit category wins; otherwise it is derived from the action id.
        action.put("title", title); action.put("category", categoryForAction(actionId, item.optString("category", "")));
        action.put("status", publicStatus(item.optString("status", action.optString("status", "active"))));
        String draftId = clean(item.optString("draft_id", action.optString("draft_id", ""))); if (!draftId.isEmpty()) action.put("draft_id", draftId);
        action.put("created_by", clean(item.optString("created_by", action.optString("created_by", editorUserId))));
        action.put("created_at", item.optLong("created_at", action.optLong("created_at", System.currentTimeMillis())));
        action.put("updated_at", item.optLong("updated_at", System.currentTimeMillis()));
        action.put("source", sourceFromItem(item, action.optJSONObject("source")));
        action.put("aigc", aigcObject(action.optJSONObject("aigc")));
        JSONObject files = action.optJSONObject("files"); if (files == null) files = new JSONObject();
        files.put("dir", dir); if (clean(item.optString("preview", "")).length() > 0) files.put("preview", item.optString("preview"));
        action.put("files", files);
        // Playback settings are created once and never overwritten by later syncs.
        if (action.optJSONObject("playback") == null) action.put("playback", defaultPlayback(actionId));
        actions.put(actionId, action); asset.put("actions", actions); updateStats(pet);
    }

    /**
     * next is one above the larger of revision and pet_version. Example: revision 4 and
     * pet_version 6 give 7, and both fields become 7. A missing sync object is created, and its
     * revision, time and last editor match the pet.
     */
    public static void touchRevision(JSONObject pet, String editorUserId) throws Exception {
        if (pet == null) return;
        long now = System.currentTimeMillis(); int next = Math.max(pet.optInt("revision", 1), pet.optInt("pet_version", 1)) + 1;
        pet.put("revision", next); pet.put("pet_version", Math.max(pet.optInt("pet_version", 1), next)); pet.put("updated_at", now);
        JSONObject sync = pet.optJSONObject("sync"); if (sync == null) sync = new JSONObject(); sync.put("revision", next); sync.put("updated_at", now); sync.put("last_editor", clean(editorUserId)); pet.put("sync", sync);
        updateStats(pet);
    }

    /**
     * Copies the old source through a string round trip so the caller's object is not modified,
     * then fills only absent keys. A null item fills empty strings; task_id falls back to job_id.
     */
    private static JSONObject sourceFromItem(JSONObject item, JSONObject old) throws Exception {
        JSONObject source = old == null ? new JSONObject() : new JSONObject(old.toString());
        if (!source.has("source_type")) source.put("source_type", "ai_generated");
        if (!source.has("base_asset_id")) source.put("base_asset_id", item == null ? "" : item.optString("base_asset_id", ""));
        if (!source.has("prompt")) source.put("prompt", item == null ? "" : item.optString("prompt", ""));
        if (!source.has("provider")) source.put("provider", item == null ? "" : item.optString("provider", ""));
        if (!source.has("model")) source.put("model", item == null ? "" : item.optString("model", ""));
        if (!source.has("task_id")) source.put("task_id", item == null ? "" : item.optString("task_id", item.optString("job_id", "")));
        return source;
    }

    /**
     * Every counter starts at zero except member_count, which is taken from the pet at the time of
     * the call.
     */
    private static JSONObject defaultStats(JSONObject pet) throws Exception { JSONObject s = new JSONObject(); s.put("likes", 0); s.put("fish_received", 0); s.put("share_count", 0); s.put("receive_count", 0); s.put("member_count", memberCount(pet)); s.put("asset_count", 0); s.put("action_count", 0); s.put("co_care_days", 0); s.put("interaction_count", 0); s.put("co_creation_count", 0); s.put("last_interaction_at", 0); return s; }
    private static JSONObject defaultInteractionSettings() throws Exception { JSONObject s = new JSONObject(); s.put("shared_interaction_enabled", true); s.put("notify_members", true); s.put("event_retention_days", 7); s.put("online_poll_interval_seconds", 2); return s; }
    private static JSONObject defaultModeration() throws Exception { JSONObject m = new JSONObject(); m.put("status", "passed"); m.put("report_count", 0); m.put("removed_reason", ""); return m; }
    private static JSONObject defaultPermissions() throws Exception { JSONObject p = androidx.activity.h_2.jsonOf("rename", "creator_only", "add_image", "members"); p.put("add_action", "members"); p.put("delete_shared_asset", "creator_only"); p.put("delete_shared_action", "creator_only"); p.put("transfer_owner", "creator_only"); return p; }
    /**
     * Only ACT_IDLE_NORMAL and ACT_EDGE_IDLE loop. All actions play at 12 fps; ACT_IDLE_NORMAL
     * lasts 1800 ms and every other action 1600 ms.
     */
    private static JSONObject defaultPlayback(String actionId) throws Exception { JSONObject p = new JSONObject(); p.put("loop", "ACT_IDLE_NORMAL".equals(actionId) || "ACT_EDGE_IDLE".equals(actionId)); p.put("fps", 12); p.put("duration_ms", "ACT_IDLE_NORMAL".equals(actionId) ? 1800 : 1600); return p; }
    /**
     * Same copy-and-fill rule as sourceFromItem: existing aigc keys are kept and only missing
     * labels are set.
     */
    private static JSONObject aigcObject(JSONObject old) throws Exception { JSONObject o = old == null ? new JSONObject() : new JSONObject(old.toString()); if (!o.has("is_ai_generated")) o.put("is_ai_generated", true); if (!o.has("visible_label_required")) o.put("visible_label_required", true); if (!o.has("metadata_label_required")) o.put("metadata_label_required", true); if (!o.has("label_text")) o.put("label_text", "AI生成"); return o; }
    /**
     * Counts the keys of members. org.json's names() is null for an empty object, so an empty
     * members map falls back to the length of owners, and then to 0.
     */
    private static int memberCount(JSONObject pet) { JSONObject m = pet == null ? null : pet.optJSONObject("members"); JSONArray names = m == null ? null : m.names(); if (names != null) return names.length(); JSONArray owners = pet == null ? null : pet.optJSONArray("owners"); return owners == null ? 0 : owners.length(); }

    /**
     * The large cover prefers illustration, then preview, then base_transparent; the small cover
     * checks the same names in reverse order. A cover with no matching file is omitted, so covers
     * can be an empty object.
     */
    private static JSONObject buildCovers(File petDir, String editor, long now) throws Exception {
        JSONObject covers = new JSONObject(); String display = firstExisting(petDir, "illustration.webp", "illustration.png", "preview.webp", "preview.png", "base_transparent.webp", "base_transparent.png");
        if (!display.isEmpty()) { JSONObject c = androidx.activity.h_2.jsonOf("asset_id", BASE_ASSET_ID, "file_role", "display"); c.put("file", display); c.put("updated_by", clean(editor)); c.put("updated_at", now); covers.put("large", c); }
        String trans = firstExisting(petDir, "base_transparent.webp", "base_transparent.png", "preview.webp", "preview.png", "illustration.webp", "illustration.png");
        if (!trans.isEmpty()) { JSONObject c = androidx.activity.h_2.jsonOf("asset_id", BASE_ASSET_ID, "file_role", "transparent"); c.put("file", trans); c.put("updated_by", clean(editor)); c.put("updated_at", now); covers.put("small", c); }
        return covers;
    }

    /**
     * Returns the first name that exists in dir, in argument order, or "" when dir is null or none
     * exist.
     */
    private static String firstExisting(File dir, String... names) { if (dir == null || names == null) return ""; for (String n : names) if (n != null && new File(dir, n).exists()) return n; return ""; }
    /**
     * The editor's own entry takes the supplied editor display name; every other entry re-resolves
     * its stored name. A name is written, and changed set, only for an entry whose stored value
     * does not match the resolved one.
     */
    private static boolean normalizeMemberDisplayNames(JSONObject members, String editorUserId, String editorDisplayName) throws Exception { if (members == null) return false; JSONArray names = members.names(); if (names == null) return false; boolean changed = false; for (int i = 0; i < names.length(); i++) { String uid = names.optString(i, "").trim(); JSONObject member = members.optJSONObject(uid); if (uid.isEmpty() || member == null) continue; String name = UserDisplayNamePolicy.resolve(uid, uid.equals(editorUserId) ? editorDisplayName : member.optString("display_name", "")); if (!androidx.activity.h_2.trimmedOptStringEquals(member, "display_name", "", name)) { member.put("display_name", name); changed = true; } } return changed; }
    /**
     * Returns the image with the lexically smallest name, or null when the folder is missing,
     * unreadable or has no image.
     */
    private static File firstFrame(File dir) { File[] files = dir == null ? null : dir.listFiles(f -> isImageCandidate(f)); if (files == null || files.length == 0) return null; Arrays.sort(files, Comparator.comparing(File::getName)); return files[0]; }
    /**
     * Scans the subfolders of actions in name order and skips names that are request ids. Each
     * manifest is read, bound to an action id and appearance, and mirrored only when that
     * appearance already has an asset entry. Only missing fields are added. An IOException for one
     * folder is logged and the scan moves on; other exceptions end the call.
     */
    private static boolean mirrorLegacyActions(JSONObject pet, File petDir, String editor, long now) throws Exception {
        if (petDir == null) return false; boolean changed = false;
        File actionsDir = new File(petDir, "actions"); File[] actionDirs = actionsDir.listFiles(f -> f.isDirectory());
        if (actionDirs == null || actionDirs.length == 0) return false; Arrays.sort(actionDirs, Comparator.comparing(File::getName));
        // Originals can be authoritative only when their manifest file exists; they are loaded
        // lazily, at most once.
        boolean indexCanBeAuthoritative = new File(petDir, "resource_originals/manifest.json").isFile();
        JSONObject originals = null; Exception originalError = null; boolean verified = false;
        for (File actionDir : actionDirs) {
            if (AssetIds.isRequestId(actionDir.getName())) continue;
            try {
                JSONObject action = PetIdentity.readJson(new File(actionDir, "manifest.json"));
                ActionIndexMirrorPolicy.Binding binding = ActionIndexMirrorPolicy.resolve(action, null);
                if (binding == null) continue;
                JSONObject assets = pet.optJSONObject("assets");
                JSONObject asset = assets == null ? null : assets.optJSONObject(binding.appearance);
                if (asset == null) continue;
                // The originals manifest is validated only once, for the first usable action directory.
                if (indexCanBeAuthoritative && !verified) { try { originals = AccountResourceOriginals.validatedManifest(petDir, AssetIds.requireServerId(PetIdentity.resolve(pet, petDir))); } catch (Exception e) { originalError = e; } verified = true; }
                // After a failed validation, this throw repeats for each later usable folder, so
                // each is logged as rejected and none is mirrored.
                if (originalError != null) throw new IOException("action_mirror_originals_unavailable", originalError);
                // With validated originals the binding is resolved again against them, and a
                // folder they reject is skipped.
                if (originals != null) binding = ActionIndexMirrorPolicy.resolve(action, originals); if (binding == null) continue;
                String actionId = binding.id, appearance = binding.appearance;
                ActionIndexMirrorPolicy.requireIndexAgreement(pet, binding, "actions/" + actionDir.getName());
                JSONObject actions = asset.optJSONObject("actions"); if (actions == null) actions = new JSONObject();
                // A new action entry goes into the map at once and counts as a change even if
                // every field below was already set.
                JSONObject item = actions.optJSONObject(actionId); if (item == null) { item = new JSONObject(); actions.put(actionId, item); changed = true; }
                changed |= putIfMissing(item, "action_id", actionId); changed |= putIfMissing(item, "id", actionId); changed |= putIfMissing(item, "title", actionId);
                changed |= putIfMissing(item, "category", categoryForAction(actionId, "")); changed |= putIfMissing(item, "status", action.optString("status", "active"));
                changed |= putIfMissing(item, "created_by", action.optString("created_by", editor)); if (!item.has("created_at")) { item.put("created_at", action.optLong("created_at", now)); changed = true; }
                if (!item.has("updated_at")) { item.put("updated_at", action.optLong("updated_at", now)); changed = true; }
                if (item.optJSONObject("source") == null) { JSONObject source = new JSONObject(); source.put("source_type", "ai_generated"); source.put("base_asset_id", appearance); source.put("prompt", ""); source.put("provider", ""); source.put("model", ""); source.put("task_id", ""); item.put("source", source); changed = true; }
                if (item.optJSONObject("aigc") == null) { item.put("aigc", aigcObject(null)); changed = true; }
                JSONObject files = item.optJSONObject("files"); if (files == null) { files = new JSONObject(); item.put("files", files); changed = true; }
                // Mirrored folders store dir as "actions/<folder>", relative to the pet directory,
                // unlike the "assets/..." layout in syncAction.
                changed |= putIfMissing(files, "dir", "actions/" + actionDir.getName()); File preview = firstFrame(actionDir);
                if (preview != null) changed |= putIfMissing(files, "preview", "actions/" + actionDir.getName() + "/" + preview.getName());
                if (item.optJSONObject("playback") == null) { item.put("playback", defaultPlayback(actionId)); changed = true; }
                // Needed when the actions map was created above, since it was not yet attached to
                // the asset.
                asset.put("actions", actions);
            } catch (IOException e) { Logger.getLogger(PetDataBridge.class.getName()).warning("action_mirror_rejected: directory=actions/" + actionDir.getName() + ", reason=" + e.getMessage()); }
        }
        return changed;
    }

    /**
     * Returns the asset under assetId, creating it with default title, type, source, aigc and
     * empty files and actions when absent. Existing entries are returned unchanged.
     */
    private static JSONObject ensureAssetObject(JSONObject pet, String assetId, String editor, long now) throws Exception {
        JSONObject assets = pet.optJSONObject("assets"); if (assets == null) { assets = new JSONObject(); pet.put("assets", assets); }
        JSONObject asset = assets.optJSONObject(assetId);
        if (asset == null) {
            asset = androidx.activity.h_2.jsonOf("asset_id", assetId, "id", assetId);
            asset.put("title", BASE_ASSET_ID.equals(assetId) ? "正面基础形象" : "新增形象"); asset.put("type", BASE_ASSET_ID.equals(assetId) ? "front" : "front_variant");
            asset.put("status", "active"); asset.put("created_by", editor); asset.put("created_at", now); asset.put("updated_at", now);
            asset.put("source", sourceFromItem(null, null)); asset.put("aigc", aigcObject(null)); asset.put("files", new JSONObject()); asset.put("actions", new JSONObject());
            assets.put(assetId, asset);
        }
        return asset;
    }

    /**
     * Ensures the asset named by default_asset_id exists and has every required field, adding only
     * what is missing. Its timestamps default to the pet's own created_at and updated_at, then to
     * now.
     */
    private static boolean ensureBaseAsset(JSONObject pet, File petDir, String editor, long now) throws Exception {
        boolean changed = false; JSONObject assets = pet.optJSONObject("assets"); if (assets == null) { assets = new JSONObject(); pet.put("assets", assets); }
        // ensureSharedPetFields has already set default_asset_id; the "base" default covers a pet
        // without that key.
        String id = pet.optString("default_asset_id", BASE_ASSET_ID); JSONObject asset = assets.optJSONObject(id);
        if (asset == null) { asset = new JSONObject(); assets.put(id, asset); changed = true; }
        changed |= putIfMissing(asset, "asset_id", id); changed |= putIfMissing(asset, "id", id); changed |= putIfMissing(asset, "title", "正面基础形象"); changed |= putIfMissing(asset, "type", "front"); changed |= putIfMissing(asset, "status", "active"); changed |= putIfMissing(asset, "created_by", editor);
        if (!asset.has("created_at")) { asset.put("created_at", pet.optLong("created_at", now)); changed = true; }
        if (!asset.has("updated_at")) { asset.put("updated_at", pet.optLong("updated_at", now)); changed = true; }
        if (asset.optJSONObject("source") == null) { JSONObject source = androidx.activity.h_2.jsonOf("source_type", "ai_generated", "base_asset_id", ""); source.put("prompt", ""); source.put("provider", ""); source.put("model", ""); source.put("task_id", ""); asset.put("source", source); changed = true; }
        if (asset.optJSONObject("aigc") == null) { asset.put("aigc", aigcObject(null)); changed = true; }
        JSONObject files = asset.optJSONObject("files"); if (files == null) { files = new JSONObject(); asset.put("files", files); changed = true; }
        // raw and raw_green come only from base_raw_green.png, transparent only from
        // base_transparent, and display uses the same preference order as the large cover. Keys
        // already present are kept.
        changed |= putExistingFile(files, petDir, "raw", "base_raw_green.png"); changed |= putExistingFile(files, petDir, "raw_green", "base_raw_green.png"); changed |= putExistingFile(files, petDir, "transparent", firstExisting(petDir, "base_transparent.webp", "base_transparent.png")); changed |= putExistingFile(files, petDir, "display", firstExisting(petDir, "illustration.webp", "illustration.png", "preview.webp", "preview.png", "base_transparent.webp", "base_transparent.png"));
        if (asset.optJSONObject("actions") == null) { asset.put("actions", new JSONObject()); changed = true; }
        return changed;
    }

    /**
     * A blank name or an existing key leaves files unchanged. When petDir is null the name is
     * recorded without an existence check.
     */
    private static boolean putExistingFile(JSONObject files, File petDir, String key, String name) throws Exception { if (name == null || name.trim().isEmpty()) return false; if (files.has(key)) return false; if (petDir != null && !new File(petDir, name).exists()) return false; files.put(key, name); return true; }
    /**
     * Reports true only when the key was absent and has now been set.
     */
    private static boolean putIfMissing(JSONObject target, String key, Object value) throws Exception { if (target == null || target.has(key)) return false; target.put(key, value); return true; }
    /**
     * Recomputes member, asset and action counts and leaves the other counters as they are.
     * Example: one deleted asset with 3 actions, plus a live asset with 2 actions of which one is
     * deleted, gives asset_count 1 and action_count 1. A missing stats object is recreated from
     * defaults.
     */
    private static void updateStats(JSONObject pet) throws Exception {
        if (pet == null) return;
        JSONObject stats = pet.optJSONObject("stats"); if (stats == null) stats = defaultStats(pet);
        JSONObject assets = pet.optJSONObject("assets"); JSONArray assetIds = assets == null ? null : assets.names();
        int assetCount = 0, actionCount = 0;
        // Deleted assets and deleted actions are left out of the counts.
        if (assetIds != null) for (int i = 0; i < assetIds.length(); i++) {
            JSONObject asset = assets.optJSONObject(assetIds.optString(i));
            if (asset == null || "deleted".equals(asset.optString("status", ""))) continue;
            assetCount++;
            JSONObject actions = asset.optJSONObject("actions"); JSONArray actionIds = actions == null ? null : actions.names();
            if (actionIds != null) for (int j = 0; j < actionIds.length(); j++) {
                JSONObject action = actions.optJSONObject(actionIds.optString(j));
                if (action != null && !"deleted".equals(action.optString("status", ""))) actionCount++;
            }
        }
        stats.put("member_count", memberCount(pet)); stats.put("asset_count", assetCount); stats.put("action_count", actionCount);
        pet.put("stats", stats);
    }
    /**
     * A non-blank category passed in wins. Otherwise idle ids map to idle and edge_idle, custom,
     * happy and sad actions to "interaction", and anything else to "other".
     */
    private static String categoryForAction(String actionId, String category) { String c = clean(category); if (!c.isEmpty()) return c; if ("ACT_IDLE_NORMAL".equals(actionId)) return "idle"; if ("ACT_EDGE_IDLE".equals(actionId)) return "edge_idle"; if (actionId != null && actionId.startsWith("ACT_CUSTOM_")) return "interaction"; if ("ACT_HAPPY".equals(actionId) || "ACT_SAD".equals(actionId)) return "interaction"; return "other"; }
    /**
     * The name is lower-cased with Locale.US, so "FRAME.PNG" counts; preview names are excluded
     * before the extension test.
     */
    private static boolean isImageCandidate(File f) { if (!f.isFile()) return false; String n = f.getName().toLowerCase(Locale.US); if (PetMediaFiles.isActionPreviewName(n)) return false; return n.endsWith(".webp") || n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg"); }
    /**
     * "shared" and blank map to "active"; any other value is returned trimmed and lower-cased, so
     * "Pending " becomes "pending".
     */
    private static String publicStatus(String status) { String value = clean(status).toLowerCase(Locale.US); if ("deleted".equals(value)) return "deleted"; if ("retired".equals(value)) return "retired"; if ("shared".equals(value)) return "active"; if ("active".equals(value)) return "active"; if ("".equals(value)) return "active"; return value; }
    /**
     * Trims the string and turns null into "", so callers can test for blank with isEmpty.
     */
    private static String clean(String s) { return s == null ? "" : s.trim(); }
}
