/*
 * Filters server-supplied gallery JSON for one pet down to thumbnails and expression variants
 * whose URLs follow strict same-pet path patterns. Each accepted item is copied before it is
 * changed, and the class also builds the Chinese status and error text shown in the gallery.
 * filter and expressions check URLs through publicUrl, expressionUrl and hash. expressions also
 * groups items by id and keeps only consistent groups or per-appearance aliases. owner, appearance
 * and selection resolve an appearance only when its id occurs exactly once, and categorySummary
 * reads availability metadata before handing off to typeSummary.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.GalleryPublicContents;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and no fields, so no state carries over between calls.
 */
final class GalleryLegacyPublicAssets {
    public GalleryLegacyPublicAssets() {}

    /**
     * Passes an empty content hash, which selects the unversioned legacy thumbnail path in the
     * four-argument form.
     */
    public static JSONArray filter(JSONArray items, String petId, long updatedAt) throws Exception {
        return filter(items, petId, updatedAt, "");
    }

    public static JSONArray filter(JSONArray items, String petId, long updatedAt, String contentHash) throws Exception {
        JSONArray filtered = new JSONArray();
        // An invalid pet id gives an empty result instead of throwing, and the id pattern keeps
        // slashes and dots out of the prefix built next.
        if (items == null || petId == null || !petId.matches("[A-Za-z0-9_-]+")) return filtered;
        String prefix = "/v1/gallery/pet/" + petId + "/thumb/";
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            String url = item.optString("thumb_url", "");
            // With a hash, the thumb URL must already end in ?content_hash=<hash> and is kept
            // unchanged; only the display name is normalised.
            if (!contentHash.isEmpty()) {
                if (publicUrl(url, petId, contentHash, "thumb")) {
                    JSONObject copy = new JSONObject(item.toString());
                    copy.put("name", displayName(copy)); filtered.put(copy);
                }
            } else if (url.startsWith(prefix)) {
                String file = url.substring(prefix.length());
                // For example, "/v1/gallery/pet/p1/thumb/a.png" yields "a.png" and is kept,
                // "sub/a.png" fails because a slash is not allowed, and ".x.png" fails because the
                // first character cannot be a dot.
                if (!file.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*\\.png") || file.contains("..")) continue;
                JSONObject copy = new JSONObject(item.toString());
                // A negative updatedAt is clamped, so -5 produces "?public_updated_at=0".
                copy.put("name", displayName(copy)); copy.put("thumb_url", url + "?public_updated_at=" + Math.max(0L, updatedAt));
                filtered.put(copy);
            }
        }
        return filtered;
    }

    public static JSONArray expressions(JSONArray items, String petId, String contentHash) throws Exception {
        // With null appearances the id set stays empty, so no group can qualify as an alias and
        // only fully identical groups survive.
        return expressions(items, petId, contentHash, null);
    }

    public static JSONArray expressions(JSONArray items, String petId, String contentHash, JSONArray appearances) throws Exception {
        JSONArray out = new JSONArray();
        // A malformed hash drops everything; an invalid pet id has the same effect later, because
        // each variant's URL check rejects it.
        if (items == null || !hash(contentHash)) return out;
        java.util.HashSet<String> appearanceIds = new java.util.HashSet<>();
        if (appearances != null) for (int i = 0; i < appearances.length(); i++) {
            // An appearance without an id adds "", which never matches because the alias test
            // requires a non-empty base id.
            JSONObject a = appearances.optJSONObject(i); if (a != null) appearanceIds.add(a.optString("id", ""));
        }
        java.util.LinkedHashMap<String, java.util.List<JSONObject>> groups = new java.util.LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            // The id must be an actual JSON string; numbers, ids outside the pattern and ids
            // starting with REQ_ skip the whole item.
            Object idObject = item.opt("id"); if (!(idObject instanceof String)) continue;
            String id = (String) idObject; if (!id.matches("[A-Za-z0-9_-]+") || id.startsWith("REQ_")) continue;
            // A missing or JSON-null base_asset_id is allowed; any other value must be a valid
            // string id, or the item is dropped.
            Object baseObject = item.opt("base_asset_id"); if (baseObject != null && baseObject != JSONObject.NULL) {
                if (!(baseObject instanceof String)) continue; String baseId = (String) baseObject;
                if (!baseId.matches("[A-Za-z0-9_-]+") || baseId.startsWith("REQ_")) continue;
            }
            JSONObject variants = item.optJSONObject("variants"); if (variants == null) continue;
            JSONObject accepted = new JSONObject();
            // Each variant is judged on its own, so an item whose static variant passes but whose
            // animated one has a single frame keeps only "static".
            for (String key : new String[]{"static", "animated"}) {
                JSONObject variant = variants.optJSONObject(key); if (variant == null) continue;
                if (!expressionUrl(variant.optString("source_url", ""), variant.optString("source", ""), petId, contentHash, "animated".equals(key))) continue;
                if (!publicUrl(variant.optString("thumb_url", ""), petId, contentHash, "thumb")) continue;
                if ("animated".equals(key)) {
                    JSONArray durations = variant.optJSONArray("durations_ms");
                    // An animated variant needs between 2 and 256 frame durations.
                    if (durations == null || durations.length() < 2 || durations.length() > 256) continue;
                    boolean valid = true;
                    for (int frame = 0; frame < durations.length(); frame++) {
                        Object duration = durations.opt(frame);
                        // Every duration must be an Integer from 1 to 60000; a value such as 1.5
                        // or 0 rejects the whole variant.
                        if (!(duration instanceof Integer) || ((Integer) duration) <= 0 || ((Integer) duration) > 60000) valid = false;
                    }
                    if (!valid) continue;
                }
                accepted.put(key, new JSONObject(variant.toString()));
            }
            if (accepted.length() == 0) continue;
            // The variants object is replaced with only the accepted subset, so later code sees
            // validated variants alone.
            JSONObject copy = new JSONObject(item.toString()); copy.put("variants", accepted);
            // Items that share an id are collected together, and groups keep the order in which
            // their ids first appeared.
            groups.computeIfAbsent(id, new SwitchFunction(0)).add(copy);
        }
        for (java.util.List<JSONObject> group : groups.values()) {
            // A group counts as an alias set only if every member is legacy_display and its
            // base_asset_id names a known appearance.
            boolean alias = true; for (JSONObject item : group) {
                String baseId = item.optString("base_asset_id", "");
                alias &= "legacy_display".equals(item.optString("identity_status", ""))
                        && !baseId.isEmpty() && appearanceIds.contains(baseId);
            }
            if (alias) {
                java.util.LinkedHashMap<String, JSONObject> aliases = new java.util.LinkedHashMap<>();
                java.util.HashSet<String> conflicts = new java.util.HashSet<>();
                for (JSONObject item : group) {
                    String baseId = item.getString("base_asset_id");
                    // One entry is kept per base id. Identical duplicates collapse to one, but two
                    // differing entries for the same base id drop that base id entirely. For
                    // example, id "smile" with base A twice (identical) and base B once outputs
                    // two items.
                    JSONObject previous = aliases.putIfAbsent(baseId, item);
                    if (previous != null && !previous.toString().equals(item.toString())) conflicts.add(baseId);
                }
                for (java.util.Map.Entry<String, JSONObject> entry : aliases.entrySet()) {
                    if (!conflicts.contains(entry.getKey())) out.put(entry.getValue());
                }
                continue;
            }
            // Outside alias groups, an id is output only when all its members serialise
            // identically; any difference drops the id completely.
            JSONObject first = group.get(0); boolean consistent = true;
            for (JSONObject item : group) consistent &= first.toString().equals(item.toString());
            if (consistent) out.put(first);
        }
        return out;
    }

    static java.util.List<JSONObject> newEmptyList(String key) { return new java.util.ArrayList<>(); }

    /**
     * When ownedOnly is set, items whose owner resolves to empty are kept. Otherwise items are
     * kept whose owner equals appearanceId, and an empty appearanceId matches nothing.
     */
    public static JSONArray group(JSONArray items, JSONArray appearances, String appearanceId, boolean ownedOnly) {
        JSONArray grouped = new JSONArray();
        if (items == null) return grouped;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            String owner = owner(item, appearances);
            if (ownedOnly ? owner.isEmpty() : (!appearanceId.isEmpty() && appearanceId.equals(owner))) grouped.put(item);
        }
        return grouped;
    }

    /**
     * For example, ("动作", "表情", 3) gives "动作 · 已验证表情 3 个", and a count of 0 or below gives the
     * no-public message.
     */
    public static String localCount(String label, String period, int count) {
        return label + (count > 0 ? " · 已验证" + period + " " + count + " 个" : " · 当前形象没有已公开的可用" + period);
    }

    public static String failureLabel(String error) {
        // Identity failures are tested before classification, so they always get the retry label.
        if (identityFailure(error)) return "资源暂不可用，重试";
        switch (GalleryResourceErrors.classify(error)) {
            case REFRESH_REQUIRED: return "资源已更新，请刷新";
            case PERMANENT_COMPATIBILITY: return "资源不兼容，请刷新";
            case CONFLICT: return "资源冲突，请刷新";
            case ACCESS_DENIED: return "资源不可用，请刷新";
            default: return "下载失败，重试";
        }
    }

    public static String failureDetail(String error) {
        if (identityFailure(error)) {
            return "旧版公开资源身份尚未确认，需服务端追溯修复，暂不能添加或召唤；已验证的公开动作仍可预览";
        }
        switch (GalleryResourceErrors.classify(error)) {
            case REFRESH_REQUIRED: return "公开资源版本已变化，请刷新详情后重新操作";
            case PERMANENT_COMPATIBILITY:
                return "公开资源格式或内容不可用，请刷新详情；已验证的公开动作仍可预览";
            case CONFLICT: return "公开资源发生冲突，请刷新详情后再操作";
            case ACCESS_DENIED: return "公开资源暂不可用或无权下载，请刷新详情";
            default: break;
        }
        // For unclassified errors, the substrings "storage" or "ENOSPC" select the storage
        // message; anything else is reported as a network failure.
        if (error != null && (error.contains("storage") || error.contains("ENOSPC"))) {
            return "存储空间不足或不可写，请检查空间";
        }
        return "网络下载未完成，请重试";
    }

    private static boolean identityFailure(String error) {
        // Strips one leading phase prefix, so "downloading:HTTP_409:legacy_identity_conflict"
        // becomes "HTTP_409:legacy_identity_conflict" and matches.
        String code = error == null ? "" : error.replaceFirst("^(checking|downloading|preparing):", "");
        return "HTTP_409:legacy_identity_unproven".equals(code)
                || "HTTP_409:legacy_entity_identity_unproven".equals(code)
                || "HTTP_409:legacy_identity_conflict".equals(code)
                || "compatibility:missing_or_conflicting_server_id".equals(code);
    }

    /**
     * Compares item counts and total variant counts, not per-item variants. local is expected to
     * be non-null and shaped like the output of expressions, with variants on every entry.
     */
    public static boolean allExpressionVariantsAccepted(JSONArray server, JSONArray local) {
        if (server == null || server.length() != local.length()) return false;
        int serverVariants = 0;
        for (int i = 0; i < server.length(); i++) {
            JSONObject item = server.optJSONObject(i);
            JSONObject variants = item == null ? null : item.optJSONObject("variants");
            if (variants == null) return false;
            serverVariants += variants.length();
        }
        int localVariants = 0;
        for (int i = 0; i < local.length(); i++) {
            localVariants += local.optJSONObject(i).optJSONObject("variants").length();
        }
        return serverVariants == localVariants;
    }

    /**
     * For example, base "A" with appearance "A" returns "A" if A is unique in appearances, while
     * base "A" with appearance "B" returns "". A present but non-string or empty field also
     * returns "", and so does an item with neither field.
     */
    public static String owner(JSONObject item, JSONArray appearances) {
        Object baseId = item.opt("base_asset_id");
        Object appearanceId = item.opt("appearance_id");
        if (item.has("base_asset_id") && (!(baseId instanceof String) || ((String) baseId).isEmpty())) return "";
        if (item.has("appearance_id") && (!(appearanceId instanceof String) || ((String) appearanceId).isEmpty())) return "";
        if (baseId != null && appearanceId != null && !baseId.equals(appearanceId)) return "";
        String canonical = baseId instanceof String ? (String) baseId : appearanceId instanceof String ? (String) appearanceId : "";
        return appearance(appearances, canonical) == null ? "" : canonical;
    }

    public static JSONObject appearance(JSONArray items, String selectedId) {
        if (items == null || selectedId == null || selectedId.isEmpty()) return null;
        JSONObject match = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && selectedId.equals(item.opt("id"))) {
                // A second item with the same id makes the lookup ambiguous, so null is returned.
                if (match != null) return null; match = item;
            }
        }
        return match;
    }

    /**
     * Falls back to the first item whose id is unique in the array; each candidate rescans the
     * whole array.
     */
    public static String selection(JSONArray items, String preferredId) {
        if (appearance(items, preferredId) != null) return preferredId;
        if (items == null) return "";
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            Object id = item == null ? null : item.opt("id");
            if (id instanceof String && appearance(items, (String) id) != null) return (String) id;
        }
        return "";
    }

    /**
     * For example, status complete with confirmed 4 and displayed 4 gives "公开表情 · 4 个", and 0 with
     * 0 gives "暂无公开表情". A complete status with a mismatched count takes the partial wording, and a
     * negative displayed is clamped to 0.
     */
    public static String typeSummary(String label, String status, Integer confirmed, int displayed) {
        int count = Math.max(0, displayed);
        if ("complete".equals(status) && confirmed != null && confirmed == count) {
            return confirmed == 0 ? "暂无公开" + label : "公开" + label + " · " + confirmed + " 个";
        }
        if ("partial".equals(status) || "complete".equals(status)) {
            return count == 0 ? "公开" + label + "信息不完整，数量待更新" : "公开" + label + " · 已验证 " + count + " 个，信息不完整";
        }
        return "公开" + label + (count > 0 ? " · 已验证 " + count + " 个，信息待更新" : "信息待更新");
    }

    public static String categorySummary(JSONObject item, String key, String label, int displayed) {
        return categorySummary(item, key, label, displayed, true);
    }

    /**
     * Metadata is read only for schema version 1 with an entry for the key; otherwise the status
     * stays unknown. The status is downgraded to partial, with the count cleared, in four cases:
     * display_count is not an Integer equal to displayed, verified_count is present but differs
     * from it, a complete status has a mismatched count, or suppressWrittenTotal is false.
     */
    public static String categorySummary(JSONObject item, String key, String label, int displayed,
                                  boolean suppressWrittenTotal) {
        JSONObject availability = item.optJSONObject("availability");
        JSONObject value = availability == null ? null : availability.optJSONObject(key);
        Object schema = item.opt("availability_schema_version");
        String status = "unknown";
        Integer confirmed = null;
        if (schema instanceof Integer && (Integer) schema == 1 && value != null) {
            status = value.optString("status", "unknown");
            Object countValue = value.opt("count");
            if (countValue instanceof Integer && ((Integer) countValue) >= 0) confirmed = (Integer) countValue;
            Object publicDisplayed = value.opt("display_count");
            Object verified = value.opt("verified_count");
            if (!(publicDisplayed instanceof Integer) || (Integer) publicDisplayed != displayed
                    || verified != null && !(verified instanceof Integer && verified.equals(publicDisplayed))
                    || "complete".equals(status) && (confirmed == null || confirmed != displayed)
                    || !suppressWrittenTotal) {
                status = "partial"; confirmed = null;
            }
        }
        return typeSummary(label, status, confirmed, displayed);
    }

    public static boolean variantSupported(String url, boolean formatSupported, int sdkInt) {
        // Returns false only when the format is supported, the URL ends in .webp and sdkInt is
        // below 28.
        return !formatSupported || !url.endsWith(".webp") || sdkInt >= 28;
    }

    public static boolean currentPackageReady(boolean prepared, long cachedVersion, long expectedVersion,
                                       String cachedHash, String expectedHash) {
        // A null cached hash is never ready.
        return prepared && cachedVersion == expectedVersion && cachedHash != null && cachedHash.equals(expectedHash);
    }

    public static boolean currentMedia(long cachedSize, long expectedSize, long cachedVersion, long expectedVersion,
                                String cachedHash, String expectedHash, boolean formatSupported,
                                boolean sdkSupported, boolean entryExists) {
        return formatSupported && sdkSupported && entryExists
                && cachedSize == expectedSize && cachedVersion == expectedVersion
                && cachedHash != null && cachedHash.equals(expectedHash);
    }

    /**
     * Caps input at 8 MiB (8 × 1024 × 1024 bytes), 16,000,000 pixels per frame and 32,000,000
     * pixels across all frames. The long casts prevent int overflow: 4000×4000 passes with 2
     * frames, but 3 frames (48,000,000) fails.
     */
    public static boolean expressionDecodeBudget(int width, int height, int frames, long bytes) {
        return width > 0 && height > 0 && frames > 0 && frames <= 256 && bytes > 0
                && bytes <= 8_388_608L && (long) width * height <= 16_000_000L
                && (long) width * height * frames <= 32_000_000L;
    }

    /**
     * serverAvailability is passed as suppressWrittenTotal, so false forces the base text to the
     * partial wording.
     */
    public static String expressionVariantSummary(JSONObject item, int displayed, boolean serverAvailability,
                                          String label, int publicCount) {
        String base = categorySummary(item, "expressions", "表情", displayed, serverAvailability);
        GalleryPublicContents.Category category = GalleryPublicContents.fromJson(item).expressions;
        // The count counts as confirmed only if the item carries availability, server availability
        // is in use, and the parsed expression category is COMPLETE with a confirmed count equal
        // to displayed.
        boolean aliasEligible = item.has("availability") && serverAvailability
                && category.state == GalleryPublicContents.State.COMPLETE
                && category.confirmed != null && category.confirmed == displayed;
        String countText = publicCount > 0 || aliasEligible ? "已验证" + label + " " + Math.max(0, publicCount) + " 个" : label + "数量待更新";
        return base + " · " + countText;
    }

    public static String displayName(JSONObject item) {
        String id = item.optString("id", ""); String name = item.optString("name", "");
        // A name that is non-empty and differs from the id is kept. Otherwise three known ids get
        // fixed labels, so id "ACT_HAPPY" named "ACT_HAPPY" becomes "开心", and other ids fall back
        // to the name or "动作".
        if (!name.isEmpty() && !name.equals(id)) return name;
        switch (id) {
            case "ACT_SAY_HELLO": return "打招呼";
            case "ACT_HAPPY": return "开心";
            case "ACT_IDLE_NORMAL": return "待机";
            default: return name.isEmpty() ? "动作" : name;
        }
    }

    /**
     * For example, pet "p1", kind "thumb" and hash h accept
     * "/v1/gallery/pet/p1/thumb/a.png?content_hash=h". Kinds other than thumb and file always
     * return false.
     */
    public static boolean publicUrl(String url, String petId, String hash, String kind) {
        if (!hash(hash) || petId == null || !petId.matches("[A-Za-z0-9_-]+")) return false;
        String prefix = "/v1/gallery/pet/" + petId + "/" + kind + "/", suffix = "?content_hash=" + hash;
        if (url == null || !url.startsWith(prefix) || !url.endsWith(suffix)) return false;
        String file = url.substring(prefix.length(), url.length() - suffix.length());
        if (file.contains("..")) return false;
        return "thumb".equals(kind) ? file.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*\\.png")
                : "file".equals(kind) && GalleryLegacyReplay.safeSource(file);
    }

    public static boolean expressionUrl(String url, String source, String petId, String hash, boolean animated) {
        if (!hash(hash) || petId == null || !petId.matches("[A-Za-z0-9_-]+") || source == null || source.contains("..") || source.contains("raw_green")) return false;
        // Admits plain file names and relative expression roots; no traversal or absolute paths.
        String extensions = animated ? "(?:gif|webp)" : "(?:png|webp|jpg|jpeg)";
        // This admits "expressions/happy/a.gif" and "assets/p1/expressions/a/b/c.webp", but
        // rejects three nested folders or an extension not allowed for the variant type.
        if (!source.matches("(?:(?:assets/[A-Za-z0-9_-]+/)?expressions/(?:[A-Za-z0-9_-]+/){0,2})?[A-Za-z0-9_-][A-Za-z0-9._-]*\\." + extensions)) return false;
        // The URL must equal this exact rebuild, so extra query parameters or a different hash
        // fail.
        return ("/v1/gallery/pet/" + petId + "/file/" + source + "?content_hash=" + hash).equals(url);
    }

    /**
     * The hash must be exactly 64 lowercase hex characters; uppercase is rejected.
     */
    public static boolean hash(String hash) { return hash != null && hash.matches("[0-9a-f]{64}"); }
}
