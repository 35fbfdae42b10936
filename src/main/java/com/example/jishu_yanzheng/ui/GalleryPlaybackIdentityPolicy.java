/*
 * Decides whether a gallery catalog document and an action document together confirm which pet a
 * public share plays, returning that pet id or an empty string. confirmedPet takes one of two
 * paths. When either document carries a public_playback block, it relies on pairedProof, which
 * needs both blocks to pass validProof and agree. Otherwise it takes the catalog's package_id only
 * when the catalog is public, is the identity authority and matches the action on content hash and
 * publication revision.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.PetIdentity;

import org.json.JSONObject;

final class GalleryPlaybackIdentityPolicy {
    private GalleryPlaybackIdentityPolicy() {
    }

    /**
     * Null or invalid expected ids never match, so two equal invalid ids still give false.
     */
    public static boolean samePet(String expected, String actual) {
        return expected != null && PetIdentity.isValid(expected) && expected.equals(actual);
    }

    public static String confirmedPet(JSONObject catalog, JSONObject action, String expected, String shareId) {
        if ((catalog != null && catalog.has("public_playback"))
                || (action != null && action.has("public_playback"))) {
            JSONObject proof = pairedProof(catalog, action, shareId);
            if (proof == null) {
                return "";
            }
            // The caller's expectation is met when it is empty, names the share or names the
            // proven pet; for share s1 proving pet p9, expected s1 or p9 gives p9, while p2 or
            // null gives an empty string.
            String petId = proof.optString("pet_id", "");
            return expected != null
                    && (expected.isEmpty()
                    || expected.equals(shareId)
                    || expected.equals(petId)) ? petId : "";
        }
        // Without playback proofs, the catalog must be public, hold the Boolean true as
        // identity_authority (a string does not count) and name the same non-empty share id.
        if (catalog == null
                || action == null
                || shareId == null
                || shareId.isEmpty()
                || !Boolean.TRUE.equals(catalog.opt("identity_authority"))
                || !"public".equals(catalog.opt("status"))
                || !shareId.equals(catalog.opt("share_id"))) {
            return "";
        }
        Object owner = catalog.opt("package_id");
        if (!(owner instanceof String) || !PetIdentity.isValid((String) owner)) return "";
        String petId = (String) owner;
        if (expected == null
                || !(expected.isEmpty()
                || expected.equals(shareId)
                || expected.equals(petId))) {
            return "";
        }
        // Both documents must carry the same package digest.
        Object digest = action.opt("content_hash");
        if (!(digest instanceof String)
                || !GalleryPublicResourcePolicy.hash((String) digest)
                || !digest.equals(catalog.opt("content_hash"))) {
            return "";
        }
        Object revision = action.opt("publication_revision");
        // With a publication block, both revisions must be positive integral JSON numbers and
        // equal, so 5 and 5 pass while 5 and 4 fail. Without one, the action must declare catalog
        // schema 2 and carry no archive, and the catalog revision must be absent or zero.
        if (action.has("publication")) {
            if (!(revision instanceof Integer || revision instanceof Long)
                    || ((Number) revision).longValue() <= 0
                    || !(catalog.opt("publication_revision") instanceof Integer
                    || catalog.opt("publication_revision") instanceof Long)
                    || ((Number) revision).longValue()
                    != ((Number) catalog.opt("publication_revision")).longValue()) {
                return "";
            }
        } else if (action.optInt("public_catalog_schema", 0) != 2
                || action.has("public_archive")
                || catalog.optLong("publication_revision", 0) != 0) {
            return "";
        }
        return petId;
    }

    /**
     * Returns the catalog's proof only when both proofs are valid for this share, the action has
     * no publication block, all seven fields agree, and the source hash equals each document's
     * catalog_hash, or its content_hash when catalog_hash is absent.
     */
    public static JSONObject pairedProof(JSONObject catalog, JSONObject action, String shareId) {
        JSONObject left = catalog == null ? null : catalog.optJSONObject("public_playback");
        JSONObject right = action == null ? null : action.optJSONObject("public_playback");
        // validProof rejects a null block, so action is non-null by the time has is called.
        if (!validProof(left, shareId) || !validProof(right, shareId)
                || action.has("publication")) {
            return null;
        }
        String[] fields = {
                "schema", "scope", "pet_id", "share_id", "source_catalog_hash",
                "archive_sha256", "package_url"
        };
        for (String field : fields) {
            Object leftValue = left.opt(field);
            Object rightValue = right.opt(field);
            if (!leftValue.equals(rightValue)) return null;
        }
        String sourceHash = left.optString("source_catalog_hash");
        if (!sourceHash.equals(action.optString("catalog_hash", action.optString("content_hash", "")))
                || !sourceHash.equals(catalog.optString("catalog_hash", catalog.optString("content_hash", "")))) {
            return null;
        }
        return left;
    }

    /**
     * A proof needs exactly seven keys and schema 1 as an integral number. It also needs the
     * sanitized scope, this share id and a valid pet id. package_url must equal the path rebuilt
     * from the share and both hashes, so a reordered query or an extra parameter fails.
     */
    public static boolean validProof(JSONObject proof, String shareId) {
        if (proof == null || proof.length() != 7 || shareId == null || shareId.isEmpty()
                || !(proof.opt("schema") instanceof Integer || proof.opt("schema") instanceof Long)
                || proof.optLong("schema") != 1
                || !"sanitized_public_playback_only".equals(proof.opt("scope"))
                || !shareId.equals(proof.opt("share_id"))
                || !(proof.opt("pet_id") instanceof String)
                || !PetIdentity.isValid(proof.optString("pet_id"))) {
            return false;
        }
        String sourceHash = proof.optString("source_catalog_hash", "");
        String archiveHash = proof.optString("archive_sha256", "");
        return GalleryPublicResourcePolicy.hash(sourceHash)
                && GalleryPublicResourcePolicy.hash(archiveHash)
                && ("/v1/gallery/pet/" + shareId + "/package?legacy_playback=1&source_hash=" + sourceHash
                + "&public_archive_sha256=" + archiveHash).equals(proof.opt("package_url"));
    }
}
