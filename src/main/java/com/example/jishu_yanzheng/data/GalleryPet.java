/*
 * Immutable model of one gallery item. fromJson builds it from a server JSON object;
 * fromPublicDisplayJson does the same after validating the item. The private constructor
 * normalizes every value: strings are trimmed, null becomes empty, the name, title and creator
 * name get fallbacks, and numbers are clamped to zero or above. A negative image or action count
 * marks that count as unknown through the matching Known flag, and withName passes -1 back to keep
 * that state. Signature fields survive only with a positive publication revision, and cover URLs
 * from the resource policy take precedence over the raw preview and thumbnail fields.
 */
package com.example.jishu_yanzheng.data;

import com.example.jishu_yanzheng.ui.GalleryDisplayPreview;
import com.example.jishu_yanzheng.ui.GalleryPublicResourcePolicy;

import org.json.JSONObject;

public final class GalleryPet {
    public final String galleryId;
    public final String shareId;
    public final String packageId;
    public final String name;
    public final String displayTitle;
    public final String creatorUserId;
    public final String creatorName;
    public final String creatorAvatarUrl;
    public final String status;
    public final String previewUrl;
    public final String coverAssetId;
    public final long coverRevision;
    public final String coverThumbnailWebp;
    public final String coverOrigin;
    public final String packageUrl;
    public final int imageCount;
    public final int actionCount;
    public final boolean imageCountKnown;
    public final boolean actionCountKnown;
    public final GalleryPublicContents publicContents;
    public final GalleryDisplayPreview.Summary displayPreview;
    public final String displayPreviewJson;
    public final boolean displayPreviewDeclined;
    public final boolean aigc;
    public final boolean rebuildPending;
    public final long updatedAt;
    public final String operationStatus;
    public final int likeCount;
    public final PetCreationOptions creation;
    public final long publicationRevision;
    public final String signatureKind;
    public final String signatureName;

    /**
     * Builds a pet with publication revision 0, so the constructor blanks both signature fields.
     * It also uses contents derived from the two counts, where expressions are always UNKNOWN, no
     * display preview and no declined flag.
     */
    public GalleryPet(
            String galleryId, String shareId, String packageId, String name, String displayTitle,
            String creatorUserId, String creatorName, String creatorAvatarUrl, String status, String previewUrl,
            String coverAssetId, long coverRevision, String coverThumbnailWebp, String coverOrigin,
            String packageUrl,
            int imageCount, int actionCount, boolean aigc, boolean rebuildPending, long updatedAt,
            String operationStatus, int likeCount, PetCreationOptions creation) {
        this(galleryId, shareId, packageId, name, displayTitle, creatorUserId, creatorName, creatorAvatarUrl, status,
                previewUrl, coverAssetId, coverRevision, coverThumbnailWebp, coverOrigin, packageUrl, imageCount,
                actionCount, aigc, rebuildPending, updatedAt, operationStatus, likeCount, creation, 0L, "", "",
                GalleryPublicContents.legacy(imageCount, actionCount), null, "", false);
    }

    /**
     * Stores publicContents, displayPreview and displayPreviewJson exactly as passed, without any
     * cleaning or null replacement.
     */
    private GalleryPet(String galleryId, String shareId, String packageId, String name, String displayTitle,
                       String creatorUserId, String creatorName, String creatorAvatarUrl, String status, String previewUrl,
                       String coverAssetId, long coverRevision, String coverThumbnailWebp, String coverOrigin,
                       String packageUrl, int imageCount, int actionCount, boolean aigc,
                       boolean rebuildPending, long updatedAt, String operationStatus, int likeCount,
                       PetCreationOptions creation, long publicationRevision,
                       String signatureKind, String signatureName, GalleryPublicContents publicContents,
                       GalleryDisplayPreview.Summary displayPreview, String displayPreviewJson,
                       boolean displayPreviewDeclined) {
        this.galleryId = clean(galleryId);
        this.shareId = clean(shareId);
        this.packageId = clean(packageId);
        String cleanedName = clean(name);
        // A blank or null name falls back to "AMi" here, so name is never empty.
        this.name = cleanedName.isEmpty() ? "AMi" : cleanedName;
        String cleanedDisplayTitle = clean(displayTitle);
        // The title falls back to the already defaulted name, so this.name must be assigned before
        // this line.
        this.displayTitle = cleanedDisplayTitle.isEmpty() ? this.name : cleanedDisplayTitle;
        this.creatorUserId = clean(creatorUserId);
        String cleanedCreatorName = clean(creatorName);
        this.creatorName = cleanedCreatorName.isEmpty() ? "AMi 用户" : cleanedCreatorName;
        this.creatorAvatarUrl = clean(creatorAvatarUrl);
        this.status = clean(status);
        this.previewUrl = clean(previewUrl);
        this.coverAssetId = clean(coverAssetId);
        this.coverRevision = Math.max(0L, coverRevision);
        this.publicationRevision = Math.max(0L, publicationRevision);
        // With publication revision 0 the signature kind and name are forced to empty, whatever
        // the caller passed.
        this.signatureKind = this.publicationRevision > 0L ? clean(signatureKind) : "";
        this.signatureName = this.publicationRevision > 0L ? clean(signatureName) : "";
        this.coverThumbnailWebp = clean(coverThumbnailWebp);
        this.coverOrigin = clean(coverOrigin);
        this.packageUrl = clean(packageUrl);
        // Both Known flags are computed from the raw values before clamping. For example, -1 gives
        // imageCountKnown false and imageCount 0, while 0 gives known true and count 0.
        this.imageCountKnown = imageCount >= 0;
        this.actionCountKnown = actionCount >= 0;
        this.imageCount = Math.max(0, imageCount);
        this.actionCount = Math.max(0, actionCount);
        this.publicContents = publicContents;
        this.displayPreview = displayPreview;
        this.displayPreviewJson = displayPreviewJson;
        this.displayPreviewDeclined = displayPreviewDeclined;
        this.aigc = aigc;
        this.rebuildPending = rebuildPending;
        this.updatedAt = Math.max(0L, updatedAt);
        this.operationStatus = clean(operationStatus);
        this.likeCount = Math.max(0, likeCount);
        // A null creation is replaced by PetCreationOptions.EMPTY, so creation is never null.
        this.creation = creation == null ? PetCreationOptions.EMPTY : creation;
    }

    /**
     * Rebuilds through the normalizing constructor with only the name changed. An unknown count is
     * passed back as -1 so its Known flag stays false. displayTitle is carried over as stored, so
     * a title that was defaulted from the old name keeps the old name.
     */
    public GalleryPet withName(String updatedName) {
        return new GalleryPet(galleryId, shareId, packageId, updatedName, displayTitle, creatorUserId,
                creatorName, creatorAvatarUrl, status, previewUrl, coverAssetId, coverRevision,
                coverThumbnailWebp, coverOrigin, packageUrl, imageCountKnown ? imageCount : -1,
                actionCountKnown ? actionCount : -1, aigc, rebuildPending, updatedAt, operationStatus,
                likeCount, creation, publicationRevision, signatureKind, signatureName, publicContents,
                displayPreview, displayPreviewJson, displayPreviewDeclined);
    }

    private static String clean(String input) {
        return input == null ? "" : input.trim();
    }

    private static String absoluteUrl(String baseUrl, String value) {
        String cleanValue = clean(value);
        if (cleanValue.startsWith("http://") || cleanValue.startsWith("https://")) return cleanValue;
        if (cleanValue.isEmpty()) return "";
        String base = clean(baseUrl).replaceAll("/+$", "");
        return base + (cleanValue.startsWith("/") ? cleanValue : "/" + cleanValue);
    }

    /**
     * Maps the server JSON onto the constructor, and missing optional keys fall back to the opt*
     * defaults. Failures in the declined check, the display preview parse and the cover policy are
     * each rethrown as IllegalArgumentException with their own message, so callers can tell which
     * part was malformed.
     */
    public static GalleryPet fromJson(JSONObject json, String baseUrl) {
        boolean declined;
        try { declined = GalleryDisplayPreview.isDeclined(json); }
        catch (Exception error) { throw new IllegalArgumentException("invalid_display_declined", error); }
        GalleryDisplayPreview.Summary displayPreview = null;
        // The preview is parsed only when one of the two schema keys is present.
        // getString("share_id") throws when share_id is absent, and that surfaces as
        // invalid_display_preview.
        if (json.has("public_preview_schema") || json.has("display_preview_capability")) {
            try {
                displayPreview = GalleryDisplayPreview.Summary.parse(
                        json.toString(), baseUrl, json.getString("share_id"));
            } catch (Exception error) {
                throw new IllegalArgumentException("invalid_display_preview", error);
            }
        }
        long publicationRevision = json.optLong("publication_revision", 0L);
        JSONObject publicationCover = json.optJSONObject("cover");
        GalleryPublicResourcePolicy.Cover cover;
        try {
            cover = GalleryPublicResourcePolicy.independentCover(
                    json, baseUrl, json.optString("share_id", ""));
        } catch (Exception error) {
            throw new IllegalArgumentException("invalid_public_cover", error);
        }
        // The "signature" origin is used only when the publication revision is positive and there
        // is neither a "cover" object nor a policy cover.
        String defaultOrigin = "signature";
        JSONObject signature = json.optJSONObject("signature");
        String previewUrl = absoluteUrl(baseUrl, json.optString("preview_url", ""));
        String thumbnailUrl = absoluteUrl(baseUrl, json.optString("thumbnail_webp", ""));
        // When the policy yields a cover, its URLs replace the raw ones. An empty cover preview
        // URL falls back to the cover thumbnail URL.
        if (cover != null) {
            previewUrl = cover.previewUrl.isEmpty() ? cover.thumbnailUrl : cover.previewUrl;
            thumbnailUrl = cover.thumbnailUrl;
        }
        // Cover asset id: with a policy cover it is the raw cover_asset_id; otherwise, with a
        // positive publication revision, it is the "cover" object's entity_id (empty if there is
        // no cover object); otherwise it is the raw field. The cover revision prefers the policy
        // revision, then the publication revision, then cover_revision. For example,
        // publication_revision 3 with no cover object and no policy cover gives asset id "",
        // revision 3 and origin "signature". When the item is declined, both counts become -1
        // (unknown) and the contents become all UNKNOWN. The raw JSON is kept only when there is a
        // display preview or the item is declined.
        return new GalleryPet(
                json.optString("gallery_id", ""),
                json.optString("share_id", ""),
                json.optString("package_id", ""),
                json.optString("pet_name", "AMi"),
                json.optString("display_title", ""),
                json.optString("creator_user_id", ""),
                json.optString("creator_name", "AMi 用户"),
                absoluteUrl(baseUrl, json.optString("creator_avatar_url", "")),
                json.optString("status", ""),
                previewUrl,
                cover != null ? json.optString("cover_asset_id", "")
                        : publicationRevision > 0L
                        ? (publicationCover == null ? "" : publicationCover.optString("entity_id")) : json.optString("cover_asset_id", ""),
                cover != null && cover.revision != null ? cover.revision
                        : publicationRevision > 0L ? publicationRevision : json.optLong("cover_revision", 0L),
                thumbnailUrl,
                publicationRevision <= 0L || publicationCover != null || cover != null ? json.optString("cover_origin", "") : defaultOrigin,
                absoluteUrl(baseUrl, json.optString("package_url", "")),
                declined ? -1 : legacyCount(json.opt("image_count")),
                declined ? -1 : legacyCount(json.opt("action_count")),
                json.optBoolean("aigc", false),
                json.optBoolean("rebuild_pending", false),
                json.optLong("updated_at", 0L),
                json.optString("operation_status", ""),
                json.optInt("like_count", 0),
                PetCreationOptions.fromGalleryItem(json),
                publicationRevision,
                signature == null ? "" : signature.optString("kind", ""),
                GallerySignatureMetadata.name(json),
                declined ? GalleryPublicContents.legacy(-1, -1)
                        : displayPreview == null ? GalleryPublicContents.fromJson(json) : displayPreview.contents,
                displayPreview,
                (displayPreview != null || declined) ? json.toString() : "",
                declined);
    }

    /**
     * Any exception from validateNegotiatedItem propagates unchanged before any mapping is done.
     */
    public static GalleryPet fromPublicDisplayJson(JSONObject json, String baseUrl) throws Exception {
        GalleryDisplayPreview.validateNegotiatedItem(json, baseUrl);
        return fromJson(json, baseUrl);
    }

    /**
     * Returns the count only if it is a non-negative Integer or Long within int range. Anything
     * else becomes -1, which the constructor reads as an unknown count.
     */
    private static int legacyCount(Object value) {
        Integer count = GalleryPublicContents.nonNegativeInt(value);
        return count == null ? -1 : count;
    }
}
