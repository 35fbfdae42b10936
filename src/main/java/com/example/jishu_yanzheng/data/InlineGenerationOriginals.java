/*
 * Pulls one base64-encoded original out of a generation response and checks it before returning
 * the bytes. resolve first checks the id mapping in entity_ids for unique server ids, then finds
 * the entity in artifact_originals whose id equals assetId. It picks the base64 source by which id
 * the asset is and by component and frame, and verifies the decoded bytes against that entity's
 * file descriptor length and SHA-256. It returns null when the response simply lacks inline data,
 * throws IOException when data is present but malformed or inconsistent, and rewraps JSONException
 * as a schema error. The helpers treat a missing or JSON-null field as absent and a wrongly typed
 * one as an error.
 */
package com.example.jishu_yanzheng.data;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InlineGenerationOriginals {
    /**
     * 128 MiB, i.e. 134,217,728 bytes; it bounds both the declared byte_length and the encoded
     * string length.
     */
    public static final long MAX_BYTES = 128L * 1024 * 1024;

    private InlineGenerationOriginals() {}

    public static byte[] resolve(
            JSONObject response,
            String assetId,
            String component,
            int frameIndex) throws IOException {
        // assetId and frameIndex are validated before the null-response check, so bad arguments
        // throw even with no response.
        AssetIds.requireServerId(assetId);
        if (frameIndex < 0) {
            throw new IOException("inline_original_index_invalid");
        }
        if (response == null) return null;
        try {
            JSONObject ids = object(response, "entity_ids");
            JSONObject original =
                    object(response, "artifact_originals");
            if (ids == null || original == null) return null;
            String baseAssetId = text(ids, "base_asset_id");
            JSONObject actionIds = object(ids, "action_ids");
            HashSet<String> serverIds = new HashSet<String>();
            // The base id goes into serverIds first, so an action mapped to the same server id as
            // the base counts as a conflict.
            if (baseAssetId != null) {
                AssetIds.requireServerId(baseAssetId);
                serverIds.add(baseAssetId);
            }
            String actionId = null;
            if (actionIds != null) {
                Iterator<String> keys = actionIds.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String serverId = text(actionIds, key);
                    AssetIds.requireServerId(serverId);
                    // Every mapped server id must be unique across the base and all actions;
                    // actionId ends up as the key whose value equals assetId.
                    if (!serverIds.add(serverId)) {
                        throw new IOException(
                                "inline_original_id_mapping_conflict");
                    }
                    if (assetId.equals(serverId)) actionId = key;
                }
            }
            JSONArray entities = array(original, "entities");
            if (entities == null) return null;
            HashSet<String> entityIds = new HashSet<String>();
            JSONObject entity = null;
            // The scan runs over all entities rather than stopping at a match, so a duplicate id
            // anywhere in the array still throws.
            for (int index = 0; index < entities.length(); index++) {
                JSONObject candidate = entities.getJSONObject(index);
                String entityId = AssetIds.requireServerId(
                        candidate.getString("entity_id"));
                if (!entityIds.add(entityId)) {
                    throw new IOException("inline_original_duplicate_entity");
                }
                if (assetId.equals(entityId)) entity = candidate;
            }
            if (entity == null) return null;
            String base64 = null;
            String imageId = text(response, "image_id");
            // Three cases: the asset is image_id with display frame 0; the asset is the base
            // (image_id absent or equal) with display frame 0, trying base_transparent, then
            // front, then image; or the asset is an action asking for frames. Any other
            // combination leaves base64 null and returns null.
            if (assetId.equals(imageId)
                    && "display".equals(component)
                    && frameIndex == 0) {
                base64 = text(response, "image_base64");
            } else if (
                    assetId.equals(baseAssetId)
                    && (imageId == null || imageId.equals(baseAssetId))
                    && "display".equals(component)
                    && frameIndex == 0) {
                base64 = text(response, "base_transparent_base64");
                if (base64 == null) {
                    base64 = text(response, "front_image_base64");
                }
                if (base64 == null) {
                    base64 = text(response, "image_base64");
                }
            } else if (actionId != null && "frames".equals(component)) {
                JSONObject frames = object(response, "action_frames");
                JSONArray encoded = frames == null
                        ? null : array(frames, actionId);
                // A frame index past the array, a JSON null slot or an empty string yields no
                // data; only a non-string value is an error.
                if (encoded != null
                        && frameIndex < encoded.length()
                        && !encoded.isNull(frameIndex)) {
                    Object value = encoded.get(frameIndex);
                    if (!(value instanceof String)) {
                        throw new IOException(
                                "inline_original_base64_invalid");
                    }
                    if (!((String) value).isEmpty()) base64 = (String) value;
                }
            }
            if (base64 == null) return null;
            JSONObject files = object(entity, "files");
            JSONArray descriptors =
                    files == null ? null : array(files, component);
            // Once base64 is found, a descriptor at frameIndex is required; for example, frame 2
            // with only two descriptors throws.
            if (descriptors == null || frameIndex >= descriptors.length()) {
                throw new IOException("inline_original_descriptor_missing");
            }
            JSONObject descriptor =
                    descriptors.getJSONObject(frameIndex);
            Object rawSize = descriptor.get("byte_length");
            long byteLength;
            // Only integral JSON numbers are accepted; a value parsed as a Double such as 10.0 is
            // rejected as invalid size.
            if (rawSize instanceof Integer || rawSize instanceof Long) {
                byteLength = ((Number) rawSize).longValue();
            } else {
                throw new IOException("inline_original_size_invalid");
            }
            if (byteLength <= 0L || byteLength > MAX_BYTES) {
                throw new IOException("inline_original_size_invalid");
            }
            String expectedHash = descriptor.getString("byte_sha256");
            // The expected hash must be 64 lowercase hex digits, matching okio's lowercase hex()
            // output below.
            if (!expectedHash.matches("[a-f0-9]{64}")) {
                throw new IOException("inline_original_hash_invalid");
            }
            // Bound is 4 * ((134,217,728 + 2) / 3) = 4 * 44,739,243 = 178,956,972 characters, the
            // longest padded encoding of MAX_BYTES, checked before decoding allocates.
            if (base64.length() > 4L * ((MAX_BYTES + 2L) / 3L)) {
                throw new IOException("inline_original_size_invalid");
            }
            // okio returns null when the text is not valid base64.
            ByteString bytes = ByteString.decodeBase64(base64);
            if (bytes == null) {
                throw new IOException("inline_original_base64_invalid");
            }
            if (bytes.size() != byteLength) {
                throw new IOException("inline_original_size_mismatch");
            }
            if (!bytes.sha256().hex().equals(expectedHash)) {
                throw new IOException("inline_original_hash_mismatch");
            }
            return bytes.toByteArray();
        } catch (JSONException exception) {
            throw new IOException("inline_original_schema_invalid", exception);
        }
    }

    private static JSONObject object(
            JSONObject root, String name) throws IOException {
        // Absent and JSON null both map to null; any other non-object type throws.
        if (!root.has(name) || root.isNull(name)) return null;
        Object value = root.opt(name);
        if (value instanceof JSONObject) return (JSONObject) value;
        throw new IOException("inline_original_schema_invalid");
    }

    private static JSONArray array(
            JSONObject root, String name) throws IOException {
        if (!root.has(name) || root.isNull(name)) return null;
        Object value = root.opt(name);
        if (value instanceof JSONArray) return (JSONArray) value;
        throw new IOException("inline_original_schema_invalid");
    }

    private static String text(
            JSONObject root, String name) throws IOException {
        if (!root.has(name) || root.isNull(name)) return null;
        Object value = root.opt(name);
        if (!(value instanceof String)) {
            throw new IOException("inline_original_schema_invalid");
        }
        String text = (String) value;
        // An empty string is treated the same as an absent field.
        return text.isEmpty() ? null : text;
    }
}
