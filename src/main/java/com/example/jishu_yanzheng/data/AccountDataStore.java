/*
 * Keeps one JSON account record per signed-in user in app-private storage, under
 * files/account_data/account_<sanitized id>.json. Each public mutator first calls ensureAccount,
 * which reads the file, fills in missing top-level fields and defaults, stamps updated_at and
 * writes it back. The mutator then edits nested pet_relations or user_drafts objects inside that
 * same JSONObject and writes the whole document again through writeJson. The cover readers parse
 * the file directly, so they never create or rewrite it.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.activity.h_2;
import com.example.jishu_yanzheng.config.UserSessionManager;

/**
 * Static-only holder; the private constructor blocks instantiation, and each call goes back to
 * disk rather than caching the account.
 */
public final class AccountDataStore {

    private AccountDataStore() {
    }

    /**
     * Creates the account_data directory on demand. The id goes through safeId with "anonymous" as
     * fallback, so a blank id maps to account_anonymous.json and "ab c" maps to account_ab_c.json.
     */
    private static File accountFile(Context context, String userId) {
        File dir = new File(context.getFilesDir(), "account_data");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "account_" + safeId(userId, "anonymous") + ".json");
    }

    public static String accountUserId(Context context) {
        return UserSessionManager.getInstance().requireUserId(context);
    }

    /**
     * Walks assets.<assetId>.actions.<actionId> and emits one entry per action whose status is not
     * "deleted". A missing status counts as not deleted. A missing assets object gives an empty
     * array, and an asset without an actions object is skipped. Only the action's own status is
     * checked here.
     */
    private static JSONArray acquiredActions(JSONObject herd, long now) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject assets = herd.optJSONObject("assets");
        JSONArray assetIds = assets == null ? null : assets.names();
        if (assetIds == null) {
            return out;
        }
        for (int i = 0; i < assetIds.length(); i++) {
            String assetId = assetIds.optString(i);
            JSONObject asset = assets.optJSONObject(assetId);
            JSONObject actions = asset == null ? null : asset.optJSONObject("actions");
            JSONArray actionIds = actions == null ? null : actions.names();
            if (actionIds == null) {
                continue;
            }
            for (int j = 0; j < actionIds.length(); j++) {
                String actionId = actionIds.optString(j);
                JSONObject action = actions.optJSONObject(actionId);
                if (action != null && !"deleted".equals(action.optString("status", ""))) {
                    JSONObject item = h_2.jsonOf("asset_id", assetId, "action_id", actionId);
                    // Every entry from one call gets the same timestamp, the caller's now.
                    item.put("acquired_at", now);
                    out.put(item);
                }
            }
        }
        return out;
    }

    /**
     * Same walk one level up: one {asset_id, acquired_at} entry per asset whose status is not
     * "deleted", with a missing status kept.
     */
    private static JSONArray acquiredAssets(JSONObject herd, long now) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject assets = herd.optJSONObject("assets");
        JSONArray assetIds = assets == null ? null : assets.names();
        if (assetIds == null) {
            return out;
        }
        for (int i = 0; i < assetIds.length(); i++) {
            String assetId = assetIds.optString(i);
            JSONObject asset = assets.optJSONObject(assetId);
            if (asset != null && !"deleted".equals(asset.optString("status", ""))) {
                JSONObject item = new JSONObject();
                item.put("asset_id", assetId);
                item.put("acquired_at", now);
                out.put(item);
            }
        }
        return out;
    }

    // Keeps a copy of an unparseable account file next to it before it gets overwritten.
    private static void backupBrokenAccountFile(File file) {
        try {
            File parent = file.getParentFile();
            if (parent == null) {
                return;
            }
            File broken = new File(parent, file.getName() + ".broken-" + System.currentTimeMillis());
            try (java.io.FileInputStream in = new java.io.FileInputStream(file);
                 java.io.FileOutputStream out = new java.io.FileOutputStream(broken)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only used when the inventory key is missing or not an object. The fish balance starts at 0
     * and last_granted_date at an empty string.
     */
    private static JSONObject defaultInventory() throws Exception {
        JSONObject inventory = new JSONObject();
        JSONObject fish = new JSONObject();
        fish.put("balance", 0);
        fish.put("last_granted_date", "");
        inventory.put("fish", fish);
        return inventory;
    }

    /**
     * All three generation counters start at 0, so a fresh account has no remaining quota until
     * something else raises them.
     */
    private static JSONObject defaultQuota() throws Exception {
        JSONObject quota = new JSONObject();
        quota.put("pet_generate_remaining", 0);
        quota.put("action_generate_remaining", 0);
        quota.put("refine_generate_remaining", 0);
        return quota;
    }

    private static JSONObject defaultSettings() throws Exception {
        JSONObject settings = new JSONObject();
        settings.put("auto_edge_idle_enabled", false);
        settings.put("default_pet_scale", 0.8);
        settings.put("allow_share_receive", true);
        return settings;
    }

    /**
     * Whitespace-only counts as empty, e.g. "  " returns true, so callers treat blank fields as
     * absent.
     */
    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Never returns a partial account, because parseAccountFile turns any unreadable file into an
     * empty object. The file is rewritten on every call even when nothing else changed, because
     * updated_at is always refreshed.
     */
    public static JSONObject ensureAccount(Context context) throws Exception {
        String userId = accountUserId(context);
        File file = accountFile(context, userId);
        JSONObject account = parseAccountFile(file);
        long now = System.currentTimeMillis();
        if (!account.has("schema_version")) {
            account.put("schema_version", 1);
        }
        // A non-blank stored user_id is kept as is; only a blank one is filled from the session.
        if (empty(account.optString("user_id", ""))) {
            account.put("user_id", userId);
        }
        if (empty(account.optString("phone", ""))) {
            account.put("phone", safePhone());
        }
        String displayName = UserDisplayNamePolicy.resolve(userId, UserSessionManager.getInstance().getNickname());
        // When the stored display name differs from the resolved one, profile_revision is bumped.
        // For example, a stored 3 becomes 4, and a stored negative value is clamped to 0 first, so
        // it becomes 1.
        if (!h_2.trimmedOptStringEquals(account, "display_name", "", displayName)) {
            account.put("display_name", displayName);
            account.put("profile_revision", Math.max(0L, account.optLong("profile_revision", 0L)) + 1L);
            account.put("profile_updated_at", now);
        } else {
            // With the name unchanged, this only seeds the revision at 1 and the timestamp for
            // accounts that lack them.
            if (!account.has("profile_revision")) {
                account.put("profile_revision", 1L);
            }
            if (!account.has("profile_updated_at")) {
                account.put("profile_updated_at", now);
            }
        }
        if (empty(account.optString("status", ""))) {
            account.put("status", "active");
        }
        if (!account.has("created_at")) {
            account.put("created_at", now);
        }
        account.put("updated_at", now);

        // optJSONObject also returns null when the key holds a non-object value, so such a value
        // is replaced by the default section.
        if (account.optJSONObject("quota") == null) {
            account.put("quota", defaultQuota());
        }
        if (account.optJSONObject("inventory") == null) {
            account.put("inventory", defaultInventory());
        }
        if (account.optJSONObject("settings") == null) {
            account.put("settings", defaultSettings());
        }
        if (account.optJSONObject("pet_relations") == null) {
            account.put("pet_relations", new JSONObject());
        }
        if (account.optJSONObject("user_drafts") == null) {
            account.put("user_drafts", new JSONObject());
        }

        writeJson(file, account);
        return account;
    }

    public static String makeDraftId(Context context, String petId, String action, String assetId) {
        return AssetIds.newRequestId("CONTENT");
    }

    /**
     * Never throws. A missing, zero-length, unreadable or blank file yields an empty object with
     * no backup; only text that fails to parse as JSON is copied aside first, since ensureAccount
     * will overwrite it.
     */
    private static JSONObject parseAccountFile(File file) {
        if (file == null || !file.exists() || file.length() <= 0L) {
            return new JSONObject();
        }
        String text;
        try {
            text = readText(file);
        } catch (Exception ignored) {
            return new JSONObject();
        }
        if (text == null || text.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (Exception ignored) {
            backupBrokenAccountFile(file);
            return new JSONObject();
        }
    }

    // Removes other drafts of the same pet and type that are still "generating".
    private static void pruneStaleGeneratingDrafts(JSONObject drafts, String petId, String type,
            String targetAssetId, String keepDraftId) throws Exception {
        // A draft is dropped only when it matches the given pet and type, is still "generating",
        // and is not keepDraftId. The draft ids come from names(), which returns a fresh array or
        // null when there are no keys, so removing entries during the loop does not disturb the
        // indices being walked.
        if (drafts == null) {
            return;
        }
        JSONArray names = drafts.names();
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length(); i++) {
            String draftId = names.optString(i);
            if (draftId == null || draftId.equals(keepDraftId)) {
                continue;
            }
            JSONObject oldDraft = drafts.optJSONObject(draftId);
            if (oldDraft == null) {
                continue;
            }
            if (!petId.equals(oldDraft.optString("pet_id", ""))) {
                continue;
            }
            if (!type.equals(oldDraft.optString("type", ""))) {
                continue;
            }
            if (!"generating".equals(oldDraft.optString("status", ""))) {
                continue;
            }
            // For action drafts the publish target must also match, with a blank target meaning
            // "base". An old draft without publish_target compares as "" and therefore never
            // matches "base".
            if ("action".equals(type)) {
                JSONObject oldTarget = oldDraft.optJSONObject("publish_target");
                String oldTargetAssetId = oldTarget == null ? "" : oldTarget.optString("target_asset_id", "");
                String newTargetAssetId = empty(targetAssetId) ? "base" : targetAssetId;
                if (!newTargetAssetId.equals(oldTargetAssetId)) {
                    continue;
                }
            }
            drafts.remove(draftId);
        }
    }

    /**
     * Read-only: does not go through ensureAccount, so no file is created or rewritten. Any
     * failure, including a missing session user, yields an empty object.
     */
    public static JSONObject readPersonalSelectedCovers(Context context, String petId) {
        if (context == null || empty(petId)) {
            return new JSONObject();
        }
        try {
            return readPersonalSelectedCoversFile(accountFile(context, accountUserId(context)), petId);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Walks pet_relations.<petId>.personal.selected_covers, and a missing level at any step yields
     * an empty object. Unlike parseAccountFile, an unparseable file here just returns empty and
     * leaves no backup copy.
     */
    public static JSONObject readPersonalSelectedCoversFile(File file, String petId) {
        if (file == null || !file.isFile() || empty(petId)) {
            return new JSONObject();
        }
        try {
            JSONObject account = new JSONObject(readText(file));
            JSONObject relations = account.optJSONObject("pet_relations");
            if (relations == null) {
                return new JSONObject();
            }
            JSONObject relation = relations.optJSONObject(petId);
            if (relation == null) {
                return new JSONObject();
            }
            JSONObject personal = relation.optJSONObject("personal");
            if (personal == null) {
                return new JSONObject();
            }
            JSONObject covers = personal.optJSONObject("selected_covers");
            return covers == null ? new JSONObject() : covers;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Loads the whole file into memory and decodes it as UTF-8; the loop stops when read returns
     * -1 at end of stream.
     */
    private static String readText(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Every character outside letters, digits, underscore and hyphen becomes an underscore, e.g.
     * "a.b@c" gives "a_b_c". Ids that differ only in such characters therefore share a file name.
     */
    private static String safeId(String value, String fallback) {
        String id = empty(value) ? fallback : value.trim();
        return id.replaceAll("[^A-Za-z0-9_\\-]", "_");
    }

    /**
     * A null phone becomes an empty string, which ensureAccount treats as blank and retries on its
     * next call.
     */
    private static String safePhone() {
        String phone = UserSessionManager.getInstance().getPhone();
        return phone == null ? "" : phone.trim();
    }

    /**
     * A null large or small argument leaves that stored cover untouched, so one size can be
     * updated alone. A relation created here gets only pet_id, not the defaults that
     * upsertPetRelation fills in.
     */
    public static void setPersonalSelectedCovers(Context context, String petId, String largeBase64, String smallBase64) throws Exception {
        if (context == null || empty(petId)) {
            return;
        }
        JSONObject account = ensureAccount(context);
        JSONObject relations = account.optJSONObject("pet_relations");
        if (relations == null) {
            relations = new JSONObject();
            account.put("pet_relations", relations);
        }
        JSONObject relation = relations.optJSONObject(petId);
        if (relation == null) {
            relation = new JSONObject();
        }
        if (!relation.has("pet_id")) {
            relation.put("pet_id", petId);
        }
        JSONObject personal = relation.optJSONObject("personal");
        if (personal == null) {
            personal = new JSONObject();
        }
        JSONObject covers = personal.optJSONObject("selected_covers");
        if (covers == null) {
            covers = new JSONObject();
        }
        if (largeBase64 != null) {
            covers.put("large", largeBase64);
        }
        if (smallBase64 != null) {
            covers.put("small", smallBase64);
        }
        // Newly created objects are detached until these puts chain them back into the account;
        // for existing objects the puts just re-store the same references.
        personal.put("selected_covers", covers);
        relation.put("personal", personal);
        relations.put(petId, relation);
        account.put("updated_at", System.currentTimeMillis());
        // Writes to the file of the account's stored user_id, falling back to the session id,
        // after ensureAccount has already written once.
        writeJson(accountFile(context, account.optString("user_id", accountUserId(context))), account);
    }

    /**
     * Returns silently when the context is null or the pet id, draft id or type is blank. A blank
     * status is saved as "generated", and created_at is set only the first time a draft id is
     * seen.
     */
    public static void upsertDraft(Context context, String petId, String draftId, String type, String status,
                                   String targetAssetId, JSONObject draftResource) throws Exception {
        if (context == null || empty(petId) || empty(draftId) || empty(type)) {
            return;
        }
        JSONObject account = ensureAccount(context);
        JSONObject drafts = account.optJSONObject("user_drafts");
        if (drafts == null) {
            drafts = new JSONObject();
            account.put("user_drafts", drafts);
        }
        JSONObject draft = drafts.optJSONObject(draftId);
        if (draft == null) {
            draft = new JSONObject();
        }
        long now = System.currentTimeMillis();
        draft.put("draft_id", draftId);
        draft.put("user_id", account.optString("user_id", accountUserId(context)));
        draft.put("pet_id", petId);
        draft.put("type", type);
        draft.put("status", empty(status) ? "generated" : status);
        if (!draft.has("created_at")) {
            draft.put("created_at", now);
        }
        draft.put("updated_at", now);
        if ("action".equals(type)) {
            JSONObject target = draft.optJSONObject("publish_target");
            if (target == null) {
                target = new JSONObject();
            }
            // Action drafts always carry a publish_target, with a blank target stored as "base" so
            // that the pruning comparison lines up.
            target.put("target_asset_id", empty(targetAssetId) ? "base" : targetAssetId);
            draft.put("publish_target", target);
        }
        // A null resource keeps any previously stored draft_resource.
        if (draftResource != null) {
            draft.put("draft_resource", draftResource);
        }
        // Only a draft that has left the "generating" state clears its siblings, so several
        // generating drafts can coexist until one of them completes.
        if (!"generating".equals(draft.optString("status", ""))) {
            pruneStaleGeneratingDrafts(drafts, petId, type, targetAssetId, draftId);
        }
        // Placeholder publish fields are added once and are never reset, so a later publish result
        // stored on the draft survives further upserts.
        if (draft.optJSONObject("publish_result") == null) {
            JSONObject result = h_2.jsonOf("published_asset_id", "", "published_action_id", "");
            result.put("published_at", 0);
            result.put("rejected_reason", "");
            draft.put("publish_result", result);
        }
        drafts.put(draftId, draft);
        account.put("updated_at", now);
        writeJson(accountFile(context, account.optString("user_id", accountUserId(context))), account);
    }

    /**
     * Does nothing when the herd has no non-blank pet_id. Repeated calls refresh status, source
     * and last_seen_revision, while the other fields are only initialized.
     */
    public static void upsertPetRelation(Context context, JSONObject herd, String role, String source) throws Exception {
        if (context == null || herd == null) {
            return;
        }
        JSONObject account = ensureAccount(context);
        String petId = herd.optString("pet_id", "").trim();
        if (petId.isEmpty()) {
            return;
        }
        JSONObject relations = account.optJSONObject("pet_relations");
        if (relations == null) {
            relations = new JSONObject();
            account.put("pet_relations", relations);
        }
        JSONObject relation = relations.optJSONObject(petId);
        if (relation == null) {
            relation = new JSONObject();
        }
        long now = System.currentTimeMillis();
        relation.put("pet_id", petId);
        // Once a role is stored it is kept; the role argument applies only to a new relation, with
        // "creator" as the default.
        if (empty(relation.optString("role", ""))) {
            relation.put("role", empty(role) ? "creator" : role);
        } else {
            relation.put("role", relation.optString("role"));
        }
        relation.put("status", "active");
        // An explicit source wins; otherwise the stored source is kept, or "local" if there is
        // none.
        relation.put("source", empty(source) ? relation.optString("source", "local") : source);
        if (!relation.has("joined_at")) {
            relation.put("joined_at", now);
        }
        // Prefers revision, then pet_version, then 1. For example, a herd with only pet_version 5
        // stores 5.
        relation.put("last_seen_revision", herd.optInt("revision", herd.optInt("pet_version", 1)));
        // The interaction bookkeeping fields are seeded once: notifications on, not muted, nothing
        // pending.
        if (!relation.has("last_seen_interaction_event_id")) {
            relation.put("last_seen_interaction_event_id", "");
        }
        if (!relation.has("last_seen_interaction_at")) {
            relation.put("last_seen_interaction_at", 0);
        }
        if (!relation.has("interaction_notify_enabled")) {
            relation.put("interaction_notify_enabled", true);
        }
        if (!relation.has("muted_until")) {
            relation.put("muted_until", 0);
        }
        if (!relation.has("pending_interaction_count")) {
            relation.put("pending_interaction_count", 0);
        }

        JSONObject personal = relation.optJSONObject("personal");
        if (personal == null) {
            personal = new JSONObject();
        }
        if (!personal.has("pinned")) {
            personal.put("pinned", true);
        }
        if (!personal.has("hidden")) {
            personal.put("hidden", false);
        }
        if (empty(personal.optString("selected_asset_id", ""))) {
            // Falls back to the herd's default_asset_id, or "base" when the herd has none.
            personal.put("selected_asset_id", herd.optString("default_asset_id", "base"));
        }
        if (personal.optJSONArray("personal_deleted_assets") == null) {
            personal.put("personal_deleted_assets", new JSONArray());
        }
        if (personal.optJSONArray("personal_deleted_actions") == null) {
            personal.put("personal_deleted_actions", new JSONArray());
        }
        // The acquired lists are computed from the herd only when absent, so assets added to the
        // herd later are not merged in by this method.
        if (personal.optJSONArray("acquired_assets") == null) {
            personal.put("acquired_assets", acquiredAssets(herd, now));
        }
        if (personal.optJSONArray("acquired_actions") == null) {
            personal.put("acquired_actions", acquiredActions(herd, now));
        }
        relation.put("personal", personal);
        relations.put(petId, relation);
        account.put("updated_at", now);
        writeJson(accountFile(context, account.optString("user_id", accountUserId(context))), account);
    }

    // Writes to a temp file and renames it over the target; falls back to a direct write if the rename fails.
    private static void writeJson(File file, JSONObject data) throws Exception {
        // The temp file sits in the same directory, "<name>.tmp", so the rename stays within one
        // directory. A failed fd sync is ignored, and the output is indented by 2 spaces.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File tmp = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data.toString(2).getBytes(StandardCharsets.UTF_8));
            out.flush();
            try {
                out.getFD().sync();
            } catch (Exception ignored) {
            }
        }
        // When the rename fails, the same text is written straight to the target and the temp file
        // is removed.
        if (!tmp.renameTo(file)) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            tmp.delete();
        }
    }
}
