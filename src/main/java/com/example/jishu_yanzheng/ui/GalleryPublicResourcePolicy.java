/*
 * Validates a gallery catalog response and every public package, cover and image URL taken from it
 * before the app uses them. parseCatalogResponse first scans the raw body for duplicate keys,
 * excess nesting and trailing data, then checks the envelope code and, for catalogs without a
 * publication, the schema marker. legacy, modernPackage, independentCover, coverUrl, listCover and
 * publicImageUrl each work out the exact path and query a URL must have and pass them to resource,
 * which also requires the API base's scheme, host and port. Validation failures throw IOException,
 * mostly with a "compatibility:" message, except in listCover, which returns an empty string.
 * currentCover and previewCacheKey only compare or combine values that have already been loaded.
 */
package com.example.jishu_yanzheng.ui;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Compatibility parsing for published-version assets and versioned public URLs. */
public final class GalleryPublicResourcePolicy {

    /**
     * Holds a cover's preview and thumbnail URLs and its optional revision; independentCover
     * stores "" for a missing URL, and equals compares all three fields so currentCover notices
     * any change.
     */
    public static final class Cover {
        public final String previewUrl;
        public final String thumbnailUrl;
        public final Long revision;

        public Cover(String previewUrl, String thumbnailUrl, Long revision) {
            this.previewUrl = previewUrl;
            this.thumbnailUrl = thumbnailUrl;
            this.revision = revision;
        }

        /**
         * An empty thumbnail means it was absent, so the preview is used instead.
         */
        public String imageUrl() {
            return thumbnailUrl.isEmpty() ? previewUrl : thumbnailUrl;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Cover)) return false;
            Cover cover = (Cover)other;
            // Revision is compared with Objects.equals because it is null when the cover has no
            // cover_revision.
            return Objects.equals(revision, cover.revision) &&
                    previewUrl.equals(cover.previewUrl) &&
                    thumbnailUrl.equals(cover.thumbnailUrl);
        }

        @Override
        public int hashCode() {
            return Objects.hash(previewUrl, thumbnailUrl, revision);
        }
    }

    /**
     * Result of legacy(): archiveSha256 is empty unless the playback-proof or public_archive path
     * was taken, packageUrl can be empty, and cover can be null.
     */
    public static final class Legacy {
        final String displayHash;
        final String packageUrl;
        final String archiveSha256;
        final Cover cover;

        public Legacy(String displayHash, String packageUrl, String archiveSha256,
                      Cover cover) {
            this.displayHash = displayHash;
            this.packageUrl = packageUrl;
            this.archiveSha256 = archiveSha256;
            this.cover = cover;
        }
    }

    /** Parses the assets envelope after strictly validating its JSON structure. */
    public static JSONObject parseCatalogResponse(String body) throws Exception {
        // The raw text is scanned before any JSONObject is built, so a body with duplicate keys,
        // deep nesting or trailing data is rejected up front.
        rejectDuplicateObjectFields(body);
        JSONObject envelope = new JSONObject(body);
        JSONObject data = envelope.optJSONObject("data");
        // optInt defaults to 0, so a missing or non-numeric code fails like any code other than
        // 200.
        if (envelope.optInt("code", 0) != 200 || data == null) {
            throw new IOException("Invalid assets response");
        }
        // Only catalogs without a "publication" key must carry the schema marker.
        if (!data.has("publication")) requireLegacyCatalogCapability(data);
        return data;
    }

    /**
     * Accepts only an Integer or Long equal to 2; a decimal such as 2.0 or the string "2" fails
     * the instanceof check.
     */
    public static void requireLegacyCatalogCapability(JSONObject data) throws IOException {
        Object schema = data.opt("public_catalog_schema");
        if (!(schema instanceof Integer || schema instanceof Long) ||
                ((Number)schema).longValue() != 2L) {
            throw new IOException("compatibility:public_catalog_schema_required");
        }
    }

    /**
     * A recursive-descent walk over one JSONTokener that the Scan instance shares across its
     * recursive calls; it checks structure only and discards the values it reads.
     */
    private static void rejectDuplicateObjectFields(String body) throws Exception {
        final class Scan {
            final JSONTokener tokens = new JSONTokener(body);

            void value(int depth) throws Exception {
                // The top-level value is depth 0, so the 65th nested object or array fails.
                if (depth > 64) {
                    throw new IOException("Invalid catalog nesting");
                }
                char next = tokens.nextClean();
                if (next == '{') {
                    Set<String> names = new HashSet<String>();
                    next = tokens.nextClean();
                    if (next == '}') return;
                    // Steps back so the loop's first nextClean reads the opening quote of the
                    // first key.
                    tokens.back();
                    while (true) {
                        if (tokens.nextClean() != '"') {
                            throw new IOException("Invalid catalog key");
                        }
                        // Each object gets its own name set, so the same key in sibling or nested
                        // objects is allowed and only a repeat within one object fails.
                        if (!names.add(tokens.nextString('"'))) {
                            throw new IOException("Duplicate catalog key");
                        }
                        if (tokens.nextClean() != ':') {
                            throw new IOException("Invalid catalog object");
                        }
                        value(depth + 1);
                        next = tokens.nextClean();
                        if (next == '}') return;
                        if (next != ',') {
                            throw new IOException("Invalid catalog object");
                        }
                    }
                }
                if (next == '[') {
                    next = tokens.nextClean();
                    if (next == ']') return;
                    tokens.back();
                    while (true) {
                        value(depth + 1);
                        next = tokens.nextClean();
                        if (next == ']') return;
                        if (next != ',') {
                            throw new IOException("Invalid catalog array");
                        }
                    }
                }
                if (next == '"') {
                    tokens.nextString('"');
                    return;
                }
                // These characters mean a value is missing; for example "[1,]" reaches here with
                // ']' after the comma, and '\0' marks the end of input.
                if (next == '\0' || next == '}' || next == ']' || next == ',') {
                    throw new IOException("Invalid catalog value");
                }
                // Once stepped back, nextValue reads a bare token; single-quoted strings and bare
                // words come back as String and are rejected, so only numbers, true, false and
                // null get through.
                tokens.back();
                Object scalar = tokens.nextValue();
                if (scalar instanceof String || scalar instanceof JSONObject ||
                        scalar instanceof JSONArray) {
                    throw new IOException("Invalid catalog scalar");
                }
            }
        }
        Scan scan = new Scan();
        scan.value(0);
        // After the top-level value only whitespace may remain.
        if (scan.tokens.nextClean() != '\0') {
            throw new IOException("Trailing catalog data");
        }
    }

    /**
     * Builds the package reference for one catalog item. With public_playback, the proof must pass
     * GalleryPlaybackIdentityPolicy.validProof and its source hash must equal the item's displayed
     * hash. Otherwise content_hash is optional, and the URL comes from a public_archive descriptor
     * or, failing that, from verified_package_url or package_url. The cover is resolved separately
     * in both cases.
     */
    public static Legacy legacy(JSONObject item, String apiBase, String id) throws Exception {
        if (item.has("public_playback")) {
            JSONObject proof = item.optJSONObject("public_playback");
            if (!GalleryPlaybackIdentityPolicy.validProof(proof, id)) {
                throw invalid("invalid_playback_proof");
            }
            String sourceHash = proof.getString("source_catalog_hash");
            String archiveHash = proof.getString("archive_sha256");
            // catalog_hash wins over content_hash, and "" is used if neither is present.
            String displayedHash = item.optString("catalog_hash",
                    item.optString("content_hash", ""));
            if (!sourceHash.equals(displayedHash)) {
                throw invalid("invalid_playback_version");
            }
            // resource compares the query as an exact string, so these three parameters must
            // appear in this order with these exact values.
            String expectedQuery = "legacy_playback=1&source_hash=" +
                    sourceHash + "&public_archive_sha256=" + archiveHash;
            String packageUrl = resource(apiBase, id, proof.getString("package_url"),
                    "package", expectedQuery);
            return new Legacy(sourceHash, packageUrl, archiveHash,
                    independentCover(item, apiBase, id));
        }

        String displayHash = optionalString(item, "content_hash");
        // An empty display hash is allowed here; a non-empty one must be 64 lowercase hex digits.
        if (!displayHash.isEmpty() && !hash(displayHash)) {
            throw invalid("invalid_display_hash");
        }
        String packageUrl = "";
        String archiveHash = "";
        if (item.has("public_archive")) {
            JSONObject archive = item.getJSONObject("public_archive");
            // get throws if kind or identity_proof is missing, and any identity_proof other than
            // Boolean false is rejected.
            if (!"legacy_public_public_zip".equals(archive.get("kind")) ||
                    !Boolean.FALSE.equals(archive.get("identity_proof"))) {
                throw invalid("invalid_archive_descriptor");
            }
            archiveHash = archive.getString("sha256");
            // The archive hash must equal the displayed content_hash, so this path fails when
            // content_hash is absent.
            if (!hash(archiveHash) || !archiveHash.equals(displayHash)) {
                throw invalid("invalid_archive_version");
            }
            packageUrl = resource(apiBase, id, archive.getString("url"), "package",
                    "public_archive_sha256=" + archiveHash);
        } else if (!displayHash.isEmpty()) {
            // verified_package_url takes precedence over package_url; with neither, packageUrl
            // stays "".
            String rawUrl = item.has("verified_package_url") ?
                    item.getString("verified_package_url") :
                    optionalString(item, "package_url");
            if (!rawUrl.isEmpty()) {
                packageUrl = resource(apiBase, id, rawUrl, "package",
                        "content_hash=" + displayHash);
            }
        }
        Cover independent = independentCover(item, apiBase, id);
        return new Legacy(displayHash, packageUrl, archiveHash, independent);
    }

    /** Rejects a versioned-package listing outside the current public family and revision. */
    public static String modernPackage(String apiBase, String publicationId, long revision)
            throws Exception {
        // Builds the route itself and then checks it through resource; for example, revision 7
        // gives ".../pet/<id>/package?revision=7" with expected query "revision=7".
        if (revision <= 0L) throw invalid("invalid_publication_revision");
        return resource(apiBase, publicationId,
                "/v1/gallery/pet/" + publicationId + "/package?revision=" + revision,
                "package", "revision=" + revision);
    }

    /**
     * Returns null rather than throwing when there is no public_cover, when a positive
     * publication_revision comes with the item's own "cover" object, or when the binding revision
     * differs. A wrong scope or a malformed revision throws.
     */
    public static Cover independentCover(JSONObject item, String apiBase, String id)
            throws Exception {
        if (!item.has("public_cover") || item.isNull("public_cover")) return null;
        long publicationRevision = item.optLong("publication_revision", 0L);
        if (publicationRevision > 0L && item.optJSONObject("cover") != null) return null;
        JSONObject cover = item.getJSONObject("public_cover");
        if (!"independent_public_cover_slot".equals(cover.get("scope"))) {
            throw invalid("invalid_cover_scope");
        }
        if (publicationRevision > 0L) {
            Long binding = cover.has("binding_publication_revision") ?
                    integer(cover.get("binding_publication_revision")) : null;
            // A missing or different binding skips the cover silently; for example,
            // publication_revision 5 with binding 4 gives null.
            if (binding == null || binding != publicationRevision) return null;
        }
        // An absent or JSON-null cover_revision gives a null revision, which only the "v=" query
        // shape in coverUrl accepts.
        Long revision = cover.has("cover_revision") && !cover.isNull("cover_revision") ?
                integer(cover.get("cover_revision")) : null;
        String previewUrl = optionalCoverString(cover, "preview_url");
        String thumbnailUrl = optionalCoverString(cover, "thumbnail_webp");
        return new Cover(
                independentCoverUrl(apiBase, id, previewUrl,
                        "preview", revision, false),
                independentCoverUrl(apiBase, id, thumbnailUrl, "cover_thumb", revision, true),
                revision);
    }

    /** Returns a validated, content-hashed image URL for a file inside the package. */
    public static String publicImageUrl(String apiBase, String publicationId, String sourcePath,
                                        String packageUrl, String displayedHash)
            throws Exception {
        // The path must be 1 to 1024 characters from [A-Za-z0-9_./-] and end in an image
        // extension. resource checks and returns the given packageUrl, so it must resolve to
        // exactly ".../pet/<id>/file/<sourcePath>" with query "content_hash=<hash>".
        if (!hash(displayedHash) || sourcePath == null || sourcePath.isEmpty() ||
                sourcePath.length() > 1024 || !sourcePath.matches("[A-Za-z0-9_./-]+") ||
                !sourcePath.matches(".*\\.(png|webp|jpg|jpeg)")) {
            throw invalid("invalid_public_image_source");
        }
        // The -1 limit keeps empty segments, so a leading slash, "a//b.png", "./x.png" and
        // "../x.png" are all rejected.
        for (String segment : sourcePath.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw invalid("invalid_public_image_source");
            }
        }
        return resource(apiBase, publicationId, packageUrl, "file/" + sourcePath,
                "content_hash=" + displayedHash);
    }

    /**
     * The "compatibility:" prefix makes GalleryResourceErrors.classify treat the failure as
     * PERMANENT_COMPATIBILITY.
     */
    private static IOException invalid(String code) {
        return new IOException("compatibility:" + code);
    }

    /**
     * Accepts only a non-negative Integer or Long, so zero passes here, and both binding and cover
     * revisions report invalid_cover_revision.
     */
    private static long integer(Object value) throws IOException {
        if (!(value instanceof Integer) && !(value instanceof Long) ||
                ((Number)value).longValue() < 0L) {
            throw invalid("invalid_cover_revision");
        }
        return ((Number)value).longValue();
    }

    private static String optionalCoverString(JSONObject object, String key)
            throws Exception {
        // isNull is true for a missing key or JSON null, and both map to "" rather than reaching
        // optionalString's type check.
        return object.isNull(key) ? "" : optionalString(object, key);
    }

    private static String optionalString(JSONObject object, String key) throws Exception {
        if (!object.has(key)) return "";
        Object value = object.get(key);
        // Numbers, booleans and objects are rejected rather than converted to text.
        if (!(value instanceof String)) throw invalid("invalid_public_descriptor_type");
        return (String)value;
    }

    public static boolean hash(String value) {
        // Requires exactly 64 lowercase hex characters, so uppercase hex fails.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /** Builds a cover URL, accepting only versioned query shapes. */
    public static String coverUrl(String apiBase, String publicationId, String rawUrl,
                                  String expectedImage, Long revision) throws Exception {
        // Accepts one of two query shapes. The first is "v=<digits>" with up to three dot suffixes
        // of 1 to 64 word characters, such as "v=12.ab.c". The second is exactly
        // "revision=<revision>" for a positive revision. resource then checks host and path as
        // well.
        if (rawUrl.isEmpty()) return "";
        String query = resolved(apiBase, rawUrl).getRawQuery();
        if (query != null && query.matches("v=[0-9]+(?:\\.[A-Za-z0-9_-]{1,64}){0,3}")) {
            return resource(apiBase, publicationId, rawUrl, expectedImage, query);
        }
        if (revision == null || revision <= 0L || query == null ||
                !query.equals("revision=" + revision)) {
            throw invalid("invalid_cover_version");
        }
        return resource(apiBase, publicationId, rawUrl, expectedImage, query);
    }

    /** List-only optional cover: malformed or forged covers fail closed, never globally. */
    public static String listCover(String apiBase, String publicationId, String rawUrl) {
        // Picks the role from the path ending: "/public-cover", "/cover_thumb", or preview
        // otherwise. public-cover needs "cover_revision=N", optionally followed by "&thumbnail=1",
        // where N has no leading zero. Any exception, including a Long overflow from a very long
        // revision, gives "" instead of failing the list.
        if (rawUrl == null || rawUrl.isEmpty()) return "";
        try {
            URI uri = resolved(apiBase, rawUrl);
            String query = uri.getRawQuery();
            String role = uri.getRawPath().endsWith("/public-cover") ?
                    "public-cover" : uri.getRawPath().endsWith("/cover_thumb") ?
                    "cover_thumb" : "preview";
            if (role.equals("public-cover")) {
                if (query == null || !query.matches(
                        "cover_revision=[1-9][0-9]*(?:&thumbnail=1)?")) return "";
                return resource(apiBase, publicationId, rawUrl, role, query);
            }
            // The revision is taken only when the whole query is "revision=N"; otherwise it stays
            // null and coverUrl must accept the "v=" shape.
            Long revision = query != null && query.matches("revision=[1-9][0-9]*") ?
                    Long.parseLong(query.substring("revision=".length())) : null;
            return coverUrl(apiBase, publicationId, rawUrl, role, revision);
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Keeps the versioned public holder route explicit instead of deriving it from role. */
    private static String independentCoverUrl(String apiBase, String publicationId,
                                              String rawUrl, String expectedImage,
                                              Long revision, boolean thumbnail)
            throws Exception {
        // A holder URL needs a positive revision, and the expected query is rebuilt from it; for
        // example, revision 3 as a thumbnail must be exactly "cover_revision=3&thumbnail=1".
        if (rawUrl.isEmpty()) return "";
        URI uri = resolved(apiBase, rawUrl);
        if (uri.getRawPath() != null && uri.getRawPath().endsWith("/public-cover")) {
            if (revision == null || revision <= 0L) {
                throw invalid("invalid_cover_version");
            }
            return resource(apiBase, publicationId, rawUrl, "public-cover",
                    "cover_revision=" + revision + (thumbnail ? "&thumbnail=1" : ""));
        }
        // Without a holder URL the regular image URL rules apply.
        return coverUrl(apiBase, publicationId, rawUrl, expectedImage, revision);
    }

    private static URI resolved(String apiBase, String rawUrl) throws Exception {
        return rawUrl.startsWith("/v1/") ?
                new URI(apiBase.replaceAll("/+$", "") + rawUrl) : new URI(rawUrl);
    }

    /**
     * The final check for every public URL. The expected path is the base path without trailing
     * slashes plus "/v1/gallery/pet/<id>/<expectedImage>".
     */
    private static String resource(String apiBase, String publicationId, String rawUrl,
                                   String expectedImage, String expectedQuery)
            throws Exception {
        if (publicationId == null || !publicationId.matches("[A-Za-z0-9_-]+")) {
            throw invalid("invalid_public_route");
        }
        URI base = new URI(apiBase);
        URI uri = resolved(apiBase, rawUrl);
        String basePath = base.getRawPath();
        basePath = (basePath == null ? "" : basePath).replaceAll("/+$", "");
        String expectedPath = basePath + "/v1/gallery/pet/" + publicationId + "/" +
                expectedImage;
        if (!Objects.equals(base.getScheme(), uri.getScheme()) ||
                base.getHost() == null || !base.getHost().equalsIgnoreCase(uri.getHost()) ||
                base.getPort() != uri.getPort() || base.getUserInfo() != null ||
                base.getRawQuery() != null || base.getRawFragment() != null ||
                uri.getUserInfo() != null || uri.getRawFragment() != null ||
                (!"https".equals(uri.getScheme()) &&
                !("http".equals(uri.getScheme()) &&
                ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())))) ||
                !expectedPath.equals(uri.getRawPath()) ||
                !expectedQuery.equals(uri.getRawQuery())) {
            throw invalid("invalid_public_resource_url");
        }
        return uri.toASCIIString();
    }

    /** True only when the loaded cover still belongs to the active publication. */
    public static boolean currentCover(long loadedPublicationRevision, long activePublicationRevision,
                                       String loadedPublicationId, String activePublicationId,
                                       Cover loadedCover, Cover activeCover,
                                       boolean assetLoadComplete, boolean coverAvailable) {
        // Any change to the publication revision, the id or the cover's URLs or revision after
        // loading makes this false, as does an unfinished load or a null loaded cover.
        return assetLoadComplete && coverAvailable &&
                loadedPublicationRevision == activePublicationRevision &&
                loadedPublicationId.equals(activePublicationId) && loadedCover != null &&
                loadedCover.equals(activeCover);
    }

    /** Keys by publication revision, else by legacy hash, else by legacy timestamp. */
    public static String previewCacheKey(String displayedHash, long publicationRevision,
                                         long legacyTimestamp) {
        // The hash is validated even when the revision key is used, so a null or malformed hash
        // always throws; for example, ("", 3, 9) gives "modern_revision_3" and ("", 0, 0) gives
        // "legacy_timestamp_0".
        if (displayedHash == null || (!displayedHash.isEmpty() && !hash(displayedHash))) {
            throw new IllegalArgumentException("Invalid public cache hash");
        }
        if (publicationRevision > 0L) {
            return "modern_revision_" + publicationRevision;
        }
        // Reached only when the revision is not positive, so any negative revision is rejected
        // before either legacy key is built.
        if (publicationRevision < 0L) {
            throw new IllegalArgumentException("Invalid public cache revision");
        }
        if (!displayedHash.isEmpty()) return "legacy_hash_" + displayedHash;
        if (legacyTimestamp < 0L) {
            throw new IllegalArgumentException("Invalid public cache timestamp");
        }
        return "legacy_timestamp_" + legacyTimestamp;
    }
}
