/*
 * Validates a server's completed custom-image delivery and the capabilities it was requested
 * under, throwing IOException with a short reason code at the first mismatch. validateBodyType
 * checks a requested body type against the advertised capability list. validateCompleted checks
 * that a completion document is version 1 and complete, and that it is bound to the expected pet,
 * request and job. It also requires exactly one parentless appearance entity with one display
 * file, cross-checks that entity against PrivateAssetSemantics, and returns the image id.
 * validateDisplayBytes then checks downloaded bytes against that display file's length and
 * SHA-256, assuming validateCompleted has already passed on the same document.
 */
package com.example.jishu_yanzheng.data;

import java.io.IOException;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.activity.h_2;

public final class AppearanceDeliveryState {

    private AppearanceDeliveryState() {
    }

    public static void validateCapabilities(JSONObject capabilities) throws Exception {
        AccountResourceOriginals.validateCapabilities(capabilities);
        // On top of the AccountResourceOriginals checks, both delivery schema versions must be
        // exactly integer 1.
        version(capabilities, "custom_image_delivery_schema_version");
        version(capabilities, "artifact_semantics_schema_version");
    }

    public static void validateBodyType(JSONObject capabilities, String requested) throws Exception {
        validateCapabilities(capabilities);
        // matches must cover the whole string, so "Full" or "full " is rejected as unsupported.
        if (requested == null || !requested.matches("full|half|bust")) {
            throw new IOException("custom_image_body_type_unsupported");
        }
        JSONArray supported = capabilities.getJSONArray("custom_image_supported_body_types");
        boolean allowed = false;
        // The whole list is scanned even after a match, so any malformed entry rejects the
        // capabilities. ["full", 3] with "full" requested throws capability_invalid.
        // ["full","half"] with "bust" requested ends with allowed false and throws unsupported, as
        // does an empty list.
        for (int index = 0; index < supported.length(); index++) {
            Object raw = supported.get(index);
            if (!(raw instanceof String) || !((String) raw).matches("full|half|bust")) {
                throw new IOException("custom_image_body_type_capability_invalid");
            }
            if (requested.equals(raw)) allowed = true;
        }
        if (!allowed) throw new IOException("custom_image_body_type_unsupported");
    }

    public static String validateCompleted(
            JSONObject completed,
            String expectedPetId,
            String expectedRequestId,
            String expectedJobId) throws Exception {
        AssetIds.requireServerId(expectedPetId);
        AssetIds.requireServerId(expectedJobId);
        // isRequestId only checks the REQ_ prefix; the pattern additionally limits the id to
        // letters, digits, underscore and hyphen.
        if (!AssetIds.isRequestId(expectedRequestId)
                || !expectedRequestId.matches("[A-Za-z0-9_-]+")) {
            throw new IOException("appearance_delivery_request_invalid");
        }
        version(completed, "custom_image_delivery_schema_version");
        if (!"complete".equals(text(completed, "status"))) {
            throw new IOException("appearance_delivery_not_complete");
        }
        if (!expectedPetId.equals(text(completed, "pet_id"))
                || !expectedRequestId.equals(text(completed, "request_id"))
                || !expectedJobId.equals(text(completed, "job_id"))) {
            throw new IOException("appearance_delivery_scope_conflict");
        }
        String imageId = text(completed, "image_id");
        // serverImageId returns the id unchanged only for a valid server id starting with IMG_.
        // For example, "IMG_7" passes, while "img_7" or "REQ_IMG_7" fails.
        if (imageId.isEmpty() || !imageId.equals(AssetIds.serverImageId(imageId))) {
            throw new IOException("appearance_delivery_image_identity_invalid");
        }
        JSONObject originals = completed.getJSONObject("artifact_originals");
        version(originals, "schema_version");
        if (!expectedPetId.equals(text(originals, "pet_id"))
                || !"server".equals(text(originals, "content_authority"))) {
            throw new IOException("appearance_delivery_original_authority_conflict");
        }
        JSONArray entities = originals.getJSONArray("entities");
        if (entities.length() != 1) throw new IOException("appearance_delivery_entity_count_invalid");
        JSONObject entity = entities.getJSONObject(0);
        if (!imageId.equals(text(entity, "entity_id"))
                || !imageId.equals(text(entity, "appearance_id"))
                || !"appearance".equals(text(entity, "kind"))) {
            throw new IOException("appearance_delivery_entity_binding_conflict");
        }
        // text() requires parent_entity_id to be present as a string, so the field must exist and
        // be empty; an absent or null value fails.
        String lineageParentId = text(entity, "parent_entity_id");
        if (!lineageParentId.isEmpty()) {
            throw new IOException("appearance_delivery_unexpected_parent");
        }
        JSONObject files = entity.getJSONObject("files");
        JSONArray display = files.getJSONArray("display");
        // files.length() of 1 together with an existing display array means display is the only
        // key, so any extra file kind is rejected.
        if (files.length() != 1 || display.length() != 1
                || display.optJSONObject(0) == null) {
            throw new IOException("appearance_delivery_display_missing_or_excessive");
        }
        JSONObject semanticsDocument = completed.getJSONObject("artifact_semantics");
        version(semanticsDocument, "schema_version");
        if (!expectedPetId.equals(text(semanticsDocument, "pet_id"))
                || semanticsDocument.getJSONArray("entities").length() != 1) {
            throw new IOException("appearance_delivery_semantic_scope_conflict");
        }
        // The binding checks below run on the validated result, not on the raw semantics document.
        JSONObject validatedSemantics = PrivateAssetSemantics.validateArtifact(
                semanticsDocument,
                originals);
        JSONObject semanticEntity = validatedSemantics
                .getJSONArray("entities")
                .getJSONObject(0);
        // lineageParentId is always "" at this point, so the semantic entity's parent must be
        // empty too.
        if (!imageId.equals(text(semanticEntity, "entity_id"))
                || !"appearance".equals(text(semanticEntity, "usage"))
                || !imageId.equals(text(semanticEntity, "appearance_id"))
                || !lineageParentId.equals(text(semanticEntity, "parent_entity_id"))) {
            throw new IOException("appearance_delivery_semantic_binding_conflict");
        }
        return imageId;
    }

    public static void validateDisplayBytes(JSONObject completed, byte[] bytes) throws Exception {
        // The path is not re-checked here. On a document that has not passed validateCompleted,
        // any missing level throws JSONException.
        JSONObject display = completed.getJSONObject("artifact_originals")
                .getJSONArray("entities").getJSONObject(0)
                .getJSONObject("files").getJSONArray("display").getJSONObject(0);
        // The length is compared as a long. The digest is okio's lowercase hex compared exactly,
        // so an uppercase byte_sha256 also fails.
        if (bytes == null || bytes.length != display.getLong("byte_length")
                || !ByteString.of(bytes).sha256().hex().equals(display.getString("byte_sha256"))) {
            throw new IOException("appearance_delivery_display_bytes_conflict");
        }
    }

    private static String text(JSONObject object, String name) throws Exception {
        // A missing key throws JSONException from get. A null or non-string value, including a
        // number, throws IOException.
        Object raw = object.get(name);
        if (!(raw instanceof String)) throw new IOException("appearance_delivery_text_invalid");
        return (String) raw;
    }

    private static void version(JSONObject object, String name) throws Exception {
        Object raw = object.opt(name);
        // A missing field gives null from opt and fails. Only an Integer or Long equal to 1
        // passes, so 1.0 or "1" is rejected.
        if ((!(raw instanceof Integer) && !(raw instanceof Long)) || ((Number) raw).longValue() != 1L) {
            throw new IOException(h_2.prefixed("appearance_delivery_version_incompatible:", name));
        }
    }
}
