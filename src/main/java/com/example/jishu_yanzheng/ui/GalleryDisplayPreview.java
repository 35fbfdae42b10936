/*
 * Validates the public display-preview JSON of a gallery share and turns it into immutable rows,
 * image URLs and counts. Any broken rule throws an IOException whose message starts with
 * "display_preview:". parse first runs Strict over the raw body to bound nesting and value count,
 * reject duplicate keys and reject trailing text. It then builds a JSONObject and passes its
 * "data" object to the private constructor, which checks the schema, identity flags, share and
 * version binding, availability counts, item rows and root images. Each URL goes through resource,
 * which pins it to the base URL and an exact path and query. Summary checks list cards, Session
 * keeps one card and one detail consistent, and validateNegotiatedItem routes a list item to the
 * right check.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.GalleryPublicContents;
import com.example.jishu_yanzheng.data.PetIdentity;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Parses and validates the negotiated public display preview of a gallery share. */
public final class GalleryDisplayPreview {
    /**
     * Walks exactly one JSON value with org.json's JSONTokener and does not build a tree. Nesting
     * may reach depth 64, with at most 200,000 values in total. It rejects duplicate keys,
     * misplaced separators and non-finite numbers. Callers run value(0) once, then check that
     * nextClean returns 0 so that no text follows.
     */
    public static final class Strict {
        /**
         * Package-private so that callers can read the position after value returns and detect
         * trailing content.
         */
        final JSONTokener tokens;
        /**
         * Counts values across the whole walk, not per level, so the 200,000 budget covers the
         * entire document.
         */
        int nodes;

        public Strict(String body) {
            tokens = new JSONTokener(body);
        }

        /**
         * Recurses with depth + 1 for each member or element, so the top level is depth 0 and any
         * value at depth 65 fails json_budget.
         */
        public void value(int depth) throws Exception {
            // Because of &&, nodes only advances when the depth is in range. Either failure throws
            // before any character is read.
            requireChecked("json_budget", depth <= 64 && ++nodes <= 200_000);
            char token = tokens.nextClean();
            if (token == '{') {
                // Keys are tracked per object, so the same key in two sibling objects is allowed.
                java.util.HashSet<String> keys = new java.util.HashSet<>();
                token = tokens.nextClean();
                if (token != '}') {
                    // Steps back so the loop's first read sees the opening quote again. The empty
                    // object {} was already handled by the check above.
                    tokens.back();
                    while (true) {
                        // Keys must be double-quoted. Single-quoted or bare keys fail json_key.
                        requireChecked("json_key", tokens.nextClean() == '"');
                        String key = tokens.nextString('"');
                        requireChecked("duplicate_key", keys.add(key));
                        requireChecked("json_object", tokens.nextClean() == ':');
                        value(depth + 1);
                        // After each member only '}' ends the object and ',' continues. For
                        // {"a":1,} the next pass reads '}' where a quote is needed and fails
                        // json_key.
                        token = tokens.nextClean();
                        if (token == '}') break;
                        requireChecked("json_object", token == ',');
                    }
                }
            } else if (token == '[') {
                // Arrays follow the same pattern as objects. For [1,] the element after the comma
                // starts with ']' and fails json_scalar below.
                token = tokens.nextClean();
                if (token != ']') {
                    tokens.back();
                    while (true) {
                        value(depth + 1);
                        token = tokens.nextClean();
                        if (token == ']') break;
                        requireChecked("json_array", token == ',');
                    }
                }
            } else if (token == '"') {
                // The string content is consumed but not kept.
                tokens.nextString('"');
            } else {
                // A token of 0 means end of input. The other three characters mark an empty slot,
                // as in [,] or {"a":}.
                requireChecked("json_scalar", token != 0 && token != ',' && token != ']' && token != '}');
                // Steps back so that nextValue re-reads the literal from its first character.
                tokens.back();
                Object literal = tokens.nextValue();
                // Only null, true, false and numbers pass. A single-quoted string or a bare word
                // comes back as another type and fails here.
                requireChecked("json_scalar", literal == JSONObject.NULL || literal instanceof Boolean
                    || literal instanceof Number);
                if (literal instanceof Number) {
                    // Rejects numbers whose double value is NaN or infinite.
                    requireChecked("json_number", Double.isFinite(((Number) literal).doubleValue()));
                }
            }
        }
    }

    /**
     * 4,194,304 = 4 × 1024 × 1024. It is measured in Java chars, not in encoded bytes.
     */
    static final int MAX_BODY_CHARS = 4_194_304;

    /**
     * One validated item row. Its lists are copied into unmodifiable lists, and source, sourceUrl
     * and thumbUrl are empty strings unless the row is playable.
     */
    public static final class Row {
        final int ordinal;
        final String kind;
        /**
         * Holds null, a String, or an unmodifiable List<String> of at most 16 entries, as
         * normalized by the constructor.
         */
        final Object scope;
        final String status;
        final String availability;
        final String reason;
        final String source;
        final String sourceUrl;
        final String thumbUrl;
        final List<String> references;
        final List<String> existingEntityIdClaims;
        /**
         * Validated frame URLs of a playable action row, in member order. Empty for all other
         * rows.
         */
        final List<String> frames;
        /**
         * One duration per frame, each between 1 and 60,000 ms.
         */
        final List<Integer> durationsMs;
        final boolean playable;
        /**
         * Empty unless the item declares display_media_variant, which then can only be
         * "static_original_v1".
         */
        final String displayMediaVariant;

        public Row(int ordinal, String kind, Object scope, String status, String availability,
            String reason, String source, String sourceUrl, String thumbUrl, List<String> references,
            List<String> existingEntityIdClaims, List<String> frames, List<Integer> durationsMs,
            boolean playable) {
            // Delegates with an empty displayMediaVariant.
            this(ordinal, kind, scope, status, availability, reason, source, sourceUrl, thumbUrl,
                references, existingEntityIdClaims, frames, durationsMs, playable, "");
        }

        public Row(int ordinal, String kind, Object scope, String status, String availability,
            String reason, String source, String sourceUrl, String thumbUrl, List<String> references,
            List<String> existingEntityIdClaims, List<String> frames, List<Integer> durationsMs,
            boolean playable, String displayMediaVariant) {
            this.ordinal = ordinal; this.kind = kind; this.scope = scope; this.status = status;
            this.availability = availability; this.reason = reason; this.source = source;
            this.sourceUrl = sourceUrl; this.thumbUrl = thumbUrl;
            // Copies each list, so later changes to the caller's lists do not reach the row. A
            // null list would fail in the ArrayList copy.
            this.references = unmodifiableCopy(references);
            this.existingEntityIdClaims = unmodifiableCopy(existingEntityIdClaims);
            this.frames = unmodifiableCopy(frames); this.durationsMs = unmodifiableCopy(durationsMs);
            this.playable = playable; this.displayMediaVariant = displayMediaVariant;
        }

    }
    /**
     * Set from the caller's expected id after it is matched against share_id in the body.
     */
    final String shareId;
    final String version;
    final String contentHash;
    final String state;
    final String assetsUrl;
    final GalleryPublicContents contents;
    final List<Row> rows;
    /**
     * Validated file URLs of the root_static entries marked playable, in input order.
     */
    final List<String> rootImages;
    final GalleryPublicResourcePolicy.Cover selectedCover;

    /**
     * Takes a snapshot copy before wrapping it, so the result does not follow changes to the
     * source list.
     */
    private static <T> List<T> immutable(List<T> items) {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }
    private GalleryDisplayPreview(JSONObject data, String baseUrl, String expectedShareId,
                                  String expectedVersion) throws Exception {
        // Checks run in a fixed order. version and contentHash must be assigned before any row
        // calls query(). A missing key makes org.json throw JSONException rather than the
        // display_preview IOException.
        require(integer(data.get("public_preview_schema"), 1, 1) == 1, "schema");
        require("reference_media_v1".equals(data.get("display_preview_capability")), "capability");
        // Boolean.equals needs real JSON booleans, so the string "true" or "false" fails
        // identity_boundary.
        require(Boolean.TRUE.equals(data.get("legacy_display_only")) &&
            Boolean.FALSE.equals(data.get("identity_operations_available")) &&
            Boolean.FALSE.equals(data.get("identity_authority")), "identity_boundary");
        // Any of these keys means the payload carries publication or package data, which this
        // preview refuses.
        for (String key : new String[]{"publication", "publication_revision", "public_catalog_schema",
            "public_archive", "package_url", "verified_package_url"})
            require(!data.has(key), "mixed_business_capability");
        // The regex needs at least one character, so an empty id fails. The id is later embedded
        // in every resource path.
        require(expectedShareId.matches("[A-Za-z0-9_-]+") &&
            expectedShareId.equals(data.get("share_id")), "share");
        shareId = expectedShareId;
        version = string(data, "version");
        contentHash = string(data, "content_hash");
        // archive_sha256 must equal content_hash exactly, and both strings must pass the policy's
        // hash check.
        require(GalleryPublicResourcePolicy.hash(version) &&
            GalleryPublicResourcePolicy.hash(contentHash) &&
            contentHash.equals(data.get("archive_sha256")), "version");
        // A null expectedVersion accepts whatever version the body declares. A non-null one must
        // match it exactly.
        require(expectedVersion == null || expectedVersion.equals(version), "version_changed");
        // The cover is selected by the shared legacy resource policy.
        selectedCover = GalleryPublicResourcePolicy.legacy(
            data, baseUrl, expectedShareId).cover;
        state = string(data, "view_state");
        require(state.equals("ready") || state.equals("loading") || state.equals("unresolved"), "state");
        // Only the assets URL carries the extra display_preview=1 parameter. File and thumb URLs
        // use query() without it.
        assetsUrl = resource(baseUrl, shareId, string(data, "assets_url"), "assets",
            "view_version=" + version + "&content_hash=" + contentHash + "&display_preview=1");
        JSONObject availability = data.getJSONObject("availability");
        int availabilitySchema = integer(data.get("availability_schema_version"), 1, 1);
        require(availabilitySchema == 1, "availability_schema");
        String[] availabilityKeys = {"images", "actions", "expressions"};
        // The index order images, actions, expressions matches readyCounts indices 0, 1 and 2 used
        // after the row loop.
        for (int kindIndex = 0; kindIndex < availabilityKeys.length; kindIndex++) {
            String key = availabilityKeys[kindIndex];
            JSONObject item = availability.getJSONObject(key);
            String availabilityStatus = string(item, "status");
            require(availabilityStatus.equals("complete") || availabilityStatus.equals("partial") ||
                availabilityStatus.equals("unknown"), "availability");
            String publicKey = key.equals("images") ? "image_count"
                : key.equals("actions") ? "action_count" : "expression_count";
            // For a ready view, display_count must be 0..2048. A complete category needs count and
            // the top-level count to equal it; for example, display_count 3 with image_count 4
            // fails count. Partial or unknown categories need both to be null. A view that is not
            // ready needs status unknown and all three counts null. isNull is also true for an
            // absent key.
            if (state.equals("ready")) {
                int displayCount = integer(item.get("display_count"), 0, 2_048);
                if (availabilityStatus.equals("complete"))
                    require(integer(item.get("count"), 0, 2_048) == displayCount &&
                        integer(data.get(publicKey), 0, 2_048) == displayCount, "count");
                else require(item.isNull("count") && data.isNull(publicKey), "unknown_count");
            } else require(availabilityStatus.equals("unknown") && item.isNull("count") &&
                item.isNull("display_count") && data.isNull(publicKey), "loading_count");
        }
        contents = GalleryPublicContents.fromJson(data);
        JSONArray items = data.getJSONArray("items");
        // Rows are only allowed for a ready view and are never truncated.
        require(items.length() <= 2_048 && (state.equals("ready") || items.length() == 0), "rows");
        ArrayList<Row> parsedRows = new ArrayList<>();
        HashSet<Integer> ordinals = new HashSet<>();
        // Counts playable rows per kind: 0 appearance, 1 action, 2 expression. These are compared
        // to each display_count after the loop.
        int[] readyCounts = new int[3];
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Ordinals must be unique within 0..2047 but need not be sorted or contiguous. Rows
            // keep the array order.
            int ordinal = integer(item.get("view_ordinal"), 0, 2_047);
            require(ordinals.add(ordinal), "duplicate_ordinal");
            // identity_ready must be present with an explicit null. An absent key fails because
            // has is checked first.
            require(!item.has("id") && !item.has("entity_id") &&
                Boolean.FALSE.equals(item.get("identity_authority")) && item.has("identity_ready") &&
                item.isNull("identity_ready"), "row_identity");
            String kind = string(item, "kind");
            // Normalizes scope: JSON null becomes Java null, and an array becomes an unmodifiable
            // list of up to 16 strings. A string is kept, and any other type fails.
            Object scope = item.get("scope");
            if (scope == JSONObject.NULL) scope = null;
            else if (scope instanceof JSONArray)
                scope = immutable(strings((JSONArray) scope, 16));
            else require(scope instanceof String, "scope");
            require(kind.equals("appearance") || kind.equals("action") || kind.equals("expression"), "kind");
            String status = string(item, "status");
            String availabilityState = string(item, "availability");
            require(status.equals("playable") || status.equals("reference_only") ||
                status.equals("unresolved") || status.equals("excluded"), "row_state");
            // The type check comes first because getBoolean alone also accepts the strings "true"
            // and "false".
            require(item.get("playable") instanceof Boolean, "playable");
            boolean playable = item.getBoolean("playable");
            // Ties playable, status and availability together: playable rows are "available",
            // excluded rows are "excluded", and reference_only or unresolved rows are "unknown".
            // Example: status "excluded" with playable false needs availability "excluded".
            require(playable == status.equals("playable") &&
                availabilityState.equals(playable ? "available" :
                    status.equals("excluded") ? "excluded" : "unknown"), "row_availability");
            List<String> references = strings(item.getJSONArray("references"), 256);
            List<String> existingClaims = strings(item.getJSONArray("existing_entity_id_claims"), 256);
            ArrayList<String> resources = new ArrayList<>();
            JSONArray verified = item.getJSONArray("verified_media");
            // Playable rows need 1..2000 verified media entries and others need none. media_urls
            // is a parallel array of the same length.
            require(verified.length() <= 2_000 &&
                (playable ? verified.length() > 0 : verified.length() == 0), "media");
            JSONArray urls = item.getJSONArray("media_urls");
            require(verified.length() == urls.length(), "media_urls");
            ArrayList<String> members = new ArrayList<>();
            HashMap<String, String> memberHashes = new HashMap<>();
            for (int j = 0; j < verified.length(); j++) {
                JSONObject descriptor = verified.getJSONObject(j);
                String member = string(descriptor, "member");
                // Checks the member path before the member is put into a URL.
                path(member);
                String digest = string(descriptor, "sha256");
                require(GalleryPublicResourcePolicy.hash(digest), "media_hash");
                // A repeated member is allowed only in a non-action row and only with the same
                // digest. An expression listing the same file twice with equal sha256 passes, but
                // any repeat in an action row fails.
                require(!memberHashes.containsKey(member) ||
                    (!kind.equals("action") && digest.equals(memberHashes.get(member))), "duplicate_media");
                memberHashes.put(member, digest);
                members.add(member);
                // Each media URL must resolve to file/<member> with the version query. resources
                // keeps the same order as members.
                resources.add(resource(baseUrl, shareId, urls.getString(j), "file/" + member, query()));
            }
            String source = "", sourceUrl = "", thumbUrl = "";
            // A playable row's source must be its first verified member. The thumb path is
            // "thumb/thumb_" plus the first 24 of the 64 hex characters of the source's SHA-256,
            // plus ".png". Non-playable rows need null source fields and no frame_urls key.
            if (playable) {
                source = string(item, "source");
                require(source.equals(members.get(0)), "source_binding");
                sourceUrl = resource(baseUrl, shareId, string(item, "source_url"), "file/" + source, query());
                thumbUrl = resource(baseUrl, shareId, string(item, "thumb_url"),
                    "thumb/thumb_" + sha(source).substring(0, 24) + ".png", query());
                readyCounts[kind.equals("appearance") ? 0 : kind.equals("action") ? 1 : 2]++;
            } else require(item.isNull("source") && item.isNull("source_url") &&
                item.isNull("thumb_url") && !item.has("frame_urls"), "unresolved_media");
            ArrayList<String> frames = new ArrayList<>();
            ArrayList<Integer> durations = new ArrayList<>();
            // Playable action rows must list frame_sources exactly equal to the member list, in
            // order. Each frame URL is checked against the member at the same index.
            if (playable && kind.equals("action")) {
                require(strings(item.getJSONArray("frame_sources"), 2_000).equals(members), "frame_source_order");
                // This size check keeps members.get(j) below in range. strings also enforces
                // string type and the 2000 cap.
                require(strings(item.getJSONArray("frame_urls"), 2_000).size() == resources.size(), "frame_urls");
                JSONArray frameUrls = item.getJSONArray("frame_urls");
                for (int j = 0; j < frameUrls.length(); j++) frames.add(resource(baseUrl, shareId,
                    frameUrls.getString(j), "file/" + members.get(j), query()));
                // Both lists hold normalized ASCII URLs built from the same members. This means
                // frame_urls[j] must normalize to the same string as media_urls[j].
                require(frames.equals(resources), "frame_url_order");
                JSONArray timings = item.getJSONArray("playback_durations_ms");
                require(timings.length() == frames.size(), "timing_count");
                // Each duration must be an integer from 1 to 60,000.
                for (int j = 0; j < timings.length(); j++) durations.add(integer(timings.get(j), 1, 60_000));
                // The playback proof must be a non-empty JSON object.
                require(item.getJSONObject("playback_proof").length() > 0,
                    "playback_proof");
            }
            // The static variant is allowed only on a playable expression row with a scope and
            // exactly one verified .webp source, and parent_scope_binding_verified must be true.
            String displayMediaVariant = "";
            if (item.has("display_media_variant")) {
                displayMediaVariant = string(item, "display_media_variant");
                require(displayMediaVariant.equals("static_original_v1") &&
                    kind.equals("expression") && playable && scope != null &&
                    verified.length() == 1 && source.endsWith(".webp") &&
                    Boolean.TRUE.equals(item.get("parent_scope_binding_verified")),
                    "static_variant");
                JSONObject proof = item.getJSONObject("display_media_proof");
                // The five keys are exactly variant, frame_count, sha256, original_bytes and
                // identity_authority, so length 5 leaves room for no other key. The sha256 must
                // match the single verified descriptor.
                require(proof.length() == 5 &&
                    displayMediaVariant.equals(proof.get("variant")) &&
                    integer(proof.get("frame_count"), 1, 1) == 1 &&
                    verified.getJSONObject(0).getString("sha256").equals(proof.get("sha256")) &&
                    Boolean.TRUE.equals(proof.get("original_bytes")) &&
                    Boolean.FALSE.equals(proof.get("identity_authority")), "static_variant_proof");
            }
            // An absent or null reason is stored as "".
            parsedRows.add(new Row(ordinal, kind, scope, status, availabilityState,
                nullable(item, "reason"), source, sourceUrl, thumbUrl, references, existingClaims,
                frames, durations, playable, displayMediaVariant));
        }
        rows = immutable(parsedRows);
        // After all rows are read, each ready category's display_count must equal its playable row
        // count. For example, display_count 2 for actions needs exactly two playable action rows.
        if (state.equals("ready")) for (int i = 0; i < availabilityKeys.length; i++) {
            int displayCount = integer(availability.getJSONObject(availabilityKeys[i])
                .get("display_count"), 0, 2_048);
            require(displayCount == readyCounts[i], "visible_count");
        }
        ArrayList<String> parsedRootImages = new ArrayList<>();
        // Entries with playable true give a file URL for member.member. Any other playable value
        // needs a null source_url, and a missing playable key throws JSONException.
        JSONArray rootStatic = data.getJSONArray("root_static");
        require(rootStatic.length() <= 2_048, "root_static_limit");
        for (int j = 0; j < rootStatic.length(); j++) {
            JSONObject item = rootStatic.getJSONObject(j);
            if (Boolean.TRUE.equals(item.get("playable"))) {
                JSONObject member = item.getJSONObject("member");
                String memberName = string(member, "member");
                path(memberName);
                parsedRootImages.add(resource(baseUrl, shareId, string(item, "source_url"),
                    "file/" + memberName, query()));
            } else require(item.isNull("source_url"), "root_unavailable");
        }
        rootImages = immutable(parsedRootImages);
    }

    /**
     * Returns false only when the marker key is absent. If it is present, it must be an object
     * with exactly schema 1 (an Integer, so a Long fails), capability "declined" and reason
     * "outside_scope". The payload must also carry none of the preview, publication or version
     * keys; any mismatch throws.
     */
    public static boolean isDeclined(JSONObject data) throws Exception {
        if (!data.has("display_preview_declined")) return false;
        JSONObject declined = data.getJSONObject("display_preview_declined");
        require(declined.length() == 3 && declined.opt("schema") instanceof Integer &&
            declined.getInt("schema") == 1 && "declined".equals(declined.opt("capability")) &&
            "outside_scope".equals(declined.opt("reason")), "invalid_display_declined");
        for (String key : new String[]{"public_preview_schema", "display_preview_capability",
            "publication", "publication_revision", "public_catalog_schema", "signature", "view_state",
            "version", "hash", "identity_authority", "view_version", "display_version", "display_hash",
            "view_hash"})
            require(!data.has(key), "mixed_display_declined");
        return true;
    }

    /**
     * The Strict pass runs before the JSONObject is built, so the budget, duplicate-key and
     * trailing checks apply to the raw text. version may be null to accept any version.
     */
    public static GalleryDisplayPreview parse(String body, String baseUrl, String shareId, String version)
        throws Exception {
        require(body != null && body.length() <= MAX_BODY_CHARS, "body_budget");
        Strict tokenGuard = new Strict(body);
        tokenGuard.value(0);
        // nextClean returns 0 only at the end of input. Any other character, such as a second
        // object, fails trailing.
        require(tokenGuard.tokens.nextClean() == 0, "trailing");
        JSONObject root = new JSONObject(body);
        // The envelope needs code exactly 200 as an integer. The preview itself is read from its
        // data object.
        require(integer(root.get("code"), 200, 200) == 200, "response");
        return new GalleryDisplayPreview(root.getJSONObject("data"), baseUrl, shareId, version);
    }

    /**
     * Query used for file and thumb URLs. It reads version and contentHash, so it only works after
     * the constructor has assigned them.
     */
    private String query() { return "view_version=" + version + "&content_hash=" + contentHash; }

    /**
     * Accepts only Integer or Long, so 1.0 or "1" fails integer. The inclusive range check keeps
     * the int cast in range; for example, integer(5, 0, 3) fails integer_range.
     */
    private static int integer(Object value, int min, int max) throws IOException {
        require(value instanceof Integer || value instanceof Long, "integer");
        long number = ((Number) value).longValue();
        require(number >= min && number <= max, "integer_range");
        return (int) number;
    }
    /**
     * JSON null is JSONObject.NULL, not a String, so it fails here. Use nullable where null is
     * allowed.
     */
    private static String string(JSONObject object, String key) throws Exception {
        Object value = object.get(key); require(value instanceof String && ((String) value).length() <= 2_048, "string"); return (String) value;
    }
    /**
     * Maps an absent or null field to "". Otherwise the value must meet the same rules as string.
     */
    private static String nullable(JSONObject object, String key) throws Exception {
        if (object.isNull(key)) return ""; return string(object, key);
    }
    /**
     * Checks the array size before reading elements. Each element must be a String of at most
     * 1,024 chars.
     */
    private static List<String> strings(JSONArray array, int max) throws Exception {
        require(array.length() <= max, "strings_budget");
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) { Object item = array.get(i); require(item instanceof String && ((String) item).length() <= 1_024, "string"); result.add((String) item); }
        return result;
    }
    /**
     * The -1 limit keeps empty trailing segments, so "a/", "/a" and "a//b" fail, as do "." and
     * ".." segments. "img/a.png" passes, while "img/../x" fails.
     */
    private static void path(String value) throws IOException {
        require(value.length() <= 1_024 && value.matches("[A-Za-z0-9_./-]+"), "path");
        for (String part : value.split("/", -1)) require(!part.isEmpty() && !part.equals(".") && !part.equals(".."), "path");
    }
    private static String resource(String baseUrl, String shareId, String exact, String suffix,
                                   String query) throws Exception {
        // Malformed URI text throws URISyntaxException, which is not the display_preview
        // IOException.
        URI base = new URI(baseUrl.replaceAll("/+$", ""));
        URI candidate = new URI(exact.startsWith("/v1/") ? base + exact : exact);
        // Plain http is allowed only when the base host is localhost or 127.0.0.1.
        boolean local = ("http".equals(base.getScheme()) &&
            ("localhost".equals(base.getHost()) || "127.0.0.1".equals(base.getHost())));
        // Ports compare as given, so an explicit :443 against a base without a port (port -1)
        // fails. Hosts compare case-insensitively, while paths and queries must match exactly in
        // raw form.
        require(("https".equals(base.getScheme()) || local) && base.getHost() != null &&
            base.getRawQuery() == null && base.getRawFragment() == null &&
            base.getUserInfo() == null && candidate.getUserInfo() == null &&
            candidate.getRawFragment() == null && base.getScheme().equals(candidate.getScheme()) &&
            base.getHost().equalsIgnoreCase(candidate.getHost()) &&
            base.getPort() == candidate.getPort() &&
            (base.getRawPath() + "/v1/gallery/pet/" + shareId + "/" + suffix)
                .equals(candidate.getRawPath()) && query.equals(candidate.getRawQuery()), "public_url");
        return candidate.toASCIIString();
    }
    /**
     * Returns the digest as 64 lowercase hex characters, with each byte masked to 0..255 before
     * formatting.
     */
    private static String sha(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte part : digest) result.append(String.format(Locale.ROOT, "%02x", part & 255));
        return result.toString();
    }
    /**
     * Every rule failure in this class ends here, including the list_ and page reasons that come
     * through requireChecked.
     */
    private static void require(boolean condition, String reason) throws IOException {
        if (!condition) throw new IOException("display_preview:" + reason);
    }

    /**
     * Public wrapper that checks a URL against the share's assets path with the given query.
     */
    public static String assetResource(String baseUrl, String shareId, String exact,
                                       String query) throws Exception {
        return resource(baseUrl, shareId, exact, "assets", query);
    }

    /**
     * Public wrapper with the arguments reordered to min, max, value.
     */
    public static int boundedInteger(int min, int max, Object value) throws IOException {
        return integer(value, min, max);
    }

    /**
     * Public wrapper with the key before the object.
     */
    public static String stringField(String key, JSONObject object) throws Exception {
        return string(object, key);
    }

    /**
     * Public wrapper with the reason before the condition.
     */
    public static void requireChecked(String reason, boolean condition) throws IOException {
        require(condition, reason);
    }

    /**
     * List-card form of the preview. It repeats the header, version and availability checks
     * without rows, root images or cover. Its count checks also need the count keys to be present,
     * through has.
     */
    public static final class Summary {
        public final String shareId;
        public final String version;
        public final String contentHash;
        public final String state;
        public final String assetsUrl;
        public final GalleryPublicContents contents;

        /**
         * Runs the same Strict pass as parse. Unlike parse, the body itself is the card, with no
         * code/data envelope.
         */
        public static Summary parse(String body, String baseUrl, String shareId) throws Exception {
            requireChecked("list_body_budget", body != null && body.length() <= MAX_BODY_CHARS);
            Strict tokenGuard = new Strict(body);
            tokenGuard.value(0);
            requireChecked("list_trailing", tokenGuard.tokens.nextClean() == 0);
            return new Summary(new JSONObject(body), baseUrl, shareId);
        }

        /**
         * Compares state and contents as well as the version identity. assetsUrl is not compared.
         */
        public boolean matches(GalleryDisplayPreview preview) {
            // The list card and the detail must describe the same immutable view.
            return shareId.equals(preview.shareId) &&
                version.equals(preview.version) &&
                contentHash.equals(preview.contentHash) &&
                state.equals(preview.state) &&
                contents.equals(preview.contents);
        }

        /**
         * Builds a card from an already validated detail, with no further checks.
         */
        private Summary(GalleryDisplayPreview preview) {
            shareId = preview.shareId;
            version = preview.version;
            contentHash = preview.contentHash;
            state = preview.state;
            assetsUrl = preview.assetsUrl;
            contents = preview.contents;
        }

        /**
         * Has no expected-version parameter, so any valid version is accepted here. Session
         * compares versions later.
         */
        private Summary(JSONObject data, String baseUrl, String expectedShareId) throws Exception {
            require(integer(data.get("public_preview_schema"), 1, 1) == 1 &&
                "reference_media_v1".equals(data.get("display_preview_capability")), "list_capability");
            require(Boolean.TRUE.equals(data.get("legacy_display_only")) &&
                Boolean.FALSE.equals(data.get("identity_operations_available")) &&
                Boolean.FALSE.equals(data.get("identity_authority")), "list_identity");
            for (String key : new String[]{"public_catalog_schema", "publication",
                "publication_revision", "public_archive", "package_url"})
                require(!data.has(key), "list_business_capability");
            require(expectedShareId.matches("[A-Za-z0-9_-]+") &&
                expectedShareId.equals(data.get("share_id")), "list_share");
            shareId = expectedShareId;
            version = string(data, "version");
            contentHash = string(data, "content_hash");
            require(GalleryPublicResourcePolicy.hash(version) &&
                GalleryPublicResourcePolicy.hash(contentHash) &&
                contentHash.equals(data.get("archive_sha256")), "list_version");
            state = string(data, "view_state");
            require(state.equals("ready") || state.equals("loading") || state.equals("unresolved"), "list_state");
            int availabilitySchema = boundedInteger(1, 1, data.get("availability_schema_version"));
            require(availabilitySchema == 1, "list_availability_schema");
            JSONObject availability = data.getJSONObject("availability");
            for (String key : new String[]{"images", "actions", "expressions"}) {
                JSONObject item = availability.getJSONObject(key);
                String availabilityStatus = string(item, "status");
                require(availabilityStatus.equals("complete") ||
                    availabilityStatus.equals("partial") || availabilityStatus.equals("unknown"),
                    "list_availability");
                String publicKey = key.equals("images") ? "image_count"
                    : key.equals("actions") ? "action_count" : "expression_count";
                if (state.equals("ready")) {
                    int displayCount = boundedInteger(0, 2_048, item.get("display_count"));
                    if (availabilityStatus.equals("complete"))
                        require(boundedInteger(0, 2_048, item.get("count")) == displayCount &&
                            boundedInteger(0, 2_048, data.get(publicKey)) == displayCount, "list_count");
                    else require(item.has("count") && item.isNull("count") &&
                        data.has(publicKey) && data.isNull(publicKey), "list_unknown_count");
                } else require(availabilityStatus.equals("unknown") && item.has("count") &&
                    item.isNull("count") && item.has("display_count") && item.isNull("display_count") &&
                    data.has(publicKey) && data.isNull(publicKey), "list_loading_count");
            }
            contents = GalleryPublicContents.fromJson(data);
            // Checked last, with the same assets path and display_preview query as the detail.
            assetsUrl = assetResource(baseUrl, shareId, string(data, "assets_url"),
                "view_version=" + version + "&content_hash=" + contentHash + "&display_preview=1");
        }
    }

    /**
     * Pair captured under the Session lock. Either field may be null.
     */
    public static final class Page {
        final Summary card;
        final GalleryDisplayPreview detail;

        private Page(Summary card, GalleryDisplayPreview detail) {
            this.card = card;
            this.detail = detail;
        }
    }

    /**
     * Holds one card and one detail for a single view under the object's lock. The first accepted
     * item fixes shareId, version and contentHash until clear.
     */
    public static final class Session {
        private Summary card;
        private GalleryDisplayPreview current;

        /**
         * A card must keep the previous card's share, version and hash. If a detail is held, the
         * card must match it in full, so a loading card fails after a ready detail.
         */
        public synchronized void accept(Summary next) throws IOException {
            if (card != null) requireChecked("page_version_changed",
                card.shareId.equals(next.shareId) && card.version.equals(next.version) &&
                card.contentHash.equals(next.contentHash));
            if (current != null)
                requireChecked("card_detail_view_conflict", next.matches(current));
            card = next;
        }

        /**
         * A detail is checked against the card's identity and, when the card is ready, against its
         * full view. Once the held detail is ready, the next one must be ready with the same view.
         * Loading then ready is accepted, but ready then loading fails ready_view_changed.
         */
        public synchronized void accept(GalleryDisplayPreview next) throws IOException {
            if (card != null) {
                requireChecked("page_version_changed", card.shareId.equals(next.shareId) &&
                    card.version.equals(next.version) && card.contentHash.equals(next.contentHash));
                // Only a ready card has to describe the same view as the detail.
                if (card.state.equals("ready"))
                    requireChecked("card_detail_view_conflict", card.matches(next));
            }
            if (current != null) {
                requireChecked("page_version_changed", current.shareId.equals(next.shareId) &&
                    current.version.equals(next.version) && current.contentHash.equals(next.contentHash));
                requireChecked("ready_view_changed", !current.state.equals("ready") ||
                    (next.state.equals("ready") && current.sameView(next)));
            }
            current = next;
            // The card is replaced by one derived from the new detail, including its assetsUrl.
            card = new Summary(next);
        }

        public synchronized Summary card() { return card; }

        public synchronized GalleryDisplayPreview detail() { return current; }

        public synchronized Page snapshot() { return new Page(card, current); }

        /**
         * Resetting both fields lets a different share or version be accepted next.
         */
        public synchronized void clear() { card = null; current = null; }
    }

    /**
     * Returns false for null. It ignores rows, root images and URLs.
     */
    public boolean sameView(GalleryDisplayPreview other) {
        return other != null && shareId.equals(other.shareId) &&
            version.equals(other.version) && contentHash.equals(other.contentHash) &&
            state.equals(other.state) && contents.equals(other.contents);
    }

    /** Validates one negotiated gallery item without building a full view. */
    public static void validateNegotiatedItem(JSONObject item, String baseUrl) throws Exception {
        // share_id is read before any branch, so a missing key throws even for a declined item.
        String shareId = item.getString("share_id");
        // A well-formed declined item ends validation here. A malformed declined marker throws in
        // isDeclined.
        if (isDeclined(item)) return;
        // Either marker sends the item through Summary.parse, including its Strict pass over
        // toString.
        if (item.has("public_preview_schema") || item.has("display_preview_capability")) {
            // Items carrying display preview markers are validated as a list summary.
            Summary.parse(item.toString(), baseUrl, shareId);
            return;
        }
        // Any other item needs a positive Integer or Long publication_revision. It then goes to
        // the publication check or the modern card check.
        Object revision = item.opt("publication_revision");
        require((revision instanceof Integer || revision instanceof Long) &&
            ((Number) revision).longValue() > 0L, "negotiated_capability_missing");
        if (item.has("publication")) {
            GalleryPublicationPreview.parse(item.getJSONObject("publication"),
                ((Number) revision).longValue(), baseUrl, shareId);
            return;
        }
        validateModernCardSummary(item, baseUrl, shareId,
            ((Number) revision).longValue());
    }

    /** Validates a modern publication card summary. */
    private static void validateModernCardSummary(JSONObject data, String baseUrl,
            String expectedShareId, long revision) throws Exception {
        // Unlike the preview, a modern card must claim identity authority, with schema version 2
        // and status "public".
        require(integer(data.get("publication_schema_version"), 2, 2) == 2 &&
            Boolean.TRUE.equals(data.get("identity_authority")) &&
            "public".equals(data.get("status")), "modern_card_authority");
        // Checks the share id through AssetIds.serverEntityId and the package_id through
        // PetIdentity.isValid.
        require(!AssetIds.serverEntityId(expectedShareId).isEmpty() &&
            PetIdentity.isValid(string(data, "package_id")), "modern_card_identity");
        require(GalleryPublicResourcePolicy.hash(string(data, "content_hash")),
            "modern_card_hash");
        require(Boolean.TRUE.equals(data.get("counts_available")) &&
            integer(data.get("availability_schema_version"), 1, 1) == 1,
            "modern_card_counts");
        JSONObject availability = data.getJSONObject("availability");
        String[] availabilityKeys = {"images", "actions", "expressions"};
        String[] publicKeys = {"image_count", "action_count", "expression_count"};
        // image_count must be 1..64 and the other two counts 0..16,384. Each category must be
        // complete with count, display_count and verified_count equal to the public count, and an
        // empty reasons array. Example: image_count 0 fails.
        for (int index = 0; index < availabilityKeys.length; index++) {
            int publicCount = integer(data.get(publicKeys[index]),
                index == 0 ? 1 : 0, index == 0 ? 64 : 16_384);
            JSONObject item = availability.getJSONObject(availabilityKeys[index]);
            require("complete".equals(item.get("status")) &&
                integer(item.get("count"), 0, 16_384) == publicCount &&
                integer(item.get("display_count"), 0, 16_384) == publicCount &&
                integer(item.get("verified_count"), 0, 16_384) == publicCount &&
                item.getJSONArray("reasons").length() == 0, "modern_card_availability");
        }

        JSONObject signature = data.getJSONObject("signature");
        String appearanceId = string(signature, "appearance_id");
        String mediaId = string(signature, "media_id");
        String kind = string(signature, "kind");
        // For kind "image", media_id must be "image:" plus appearance_id. For "action" or
        // "expression" it must pass serverEntityId. Any other kind fails.
        require(!AssetIds.serverImageId(appearanceId).isEmpty() &&
            (kind.equals("image") ? mediaId.equals("image:" + appearanceId) :
            (kind.equals("action") || kind.equals("expression")) &&
                !AssetIds.serverEntityId(mediaId).isEmpty()),
            "modern_card_signature");
        // All card URLs share the query "revision=<n>"; for example, revision 7 gives
        // "revision=7".
        String query = "revision=" + revision;
        resource(baseUrl, expectedShareId,
            string(data, "assets_url"), "assets", query);
        resource(baseUrl, expectedShareId,
            string(data, "package_url"), "package", query);
        // Absent or empty preview URLs are skipped; any other value must be a valid share resource.
        String[] preview = {"preview_url", "signature_preview_url",
            "thumbnail_webp"};
        for (String key : preview) if (data.has(key)) {
            String value = string(data, key);
            // thumbnail_webp must point at the cover_thumb path, and the other two keys at the
            // preview path.
            if (!value.isEmpty()) resource(baseUrl, expectedShareId, value,
                key.equals("thumbnail_webp") ? "cover_thumb" : "preview", query);
        }
    }

    /**
     * Gives a fixed label for loading or unresolved views and "" for a ready one.
     */
    public String loadingLabel() {
        return state.equals("loading") ? "公开资源加载中" :
            state.equals("unresolved") ? "公开资源信息待确认" : "";
    }

    /**
     * A complete category with a total shows the number, so total 12 gives "12". Otherwise
     * confirmed 3 gives "已确认 3 · 总数待确认", and a null or zero confirmed count gives "待确认".
     */
    public static String countLabel(GalleryPublicContents.Category category) {
        if (category.state == GalleryPublicContents.State.COMPLETE &&
            category.total != null) return Integer.toString(category.total);
        return category.confirmed != null && category.confirmed > 0
            ? "已确认 " + category.confirmed + " · 总数待确认" : "待确认";
    }

    /**
     * Public alias of immutable, used by Row to copy its lists.
     */
    public static <T> List<T> unmodifiableCopy(List<T> values) { return immutable(values); }
}
