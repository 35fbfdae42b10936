/*
 * Classifies and validates identifier strings: server-issued entity ids, client request ids with
 * the REQ_ prefix, IMG_ image ids and derived action-id prefixes. serverEntityId is the base
 * check, returning the id unchanged when valid and "" otherwise. Most other checks build on that
 * result, and the require and directory-name methods turn "" into an exception. Client-side
 * entity-id issuance is refused, while request ids are built locally from an operation name and a
 * random UUID.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import androidx.activity.h_2;

public final class AssetIds {

    public static final String PENDING_IMAGE_DIR = "pending_images";
    public static final String REQUEST_ID_PREFIX = "REQ_";

    private AssetIds() {
    }

    public static boolean isServerIssuedEntityId(String id) {
        return !serverEntityId(id).isEmpty();
    }

    public static boolean isRequestId(String id) {
        return id != null && id.startsWith(REQUEST_ID_PREFIX);
    }

    /**
     * Returns the same string it was given; it never normalizes the id.
     */
    public static String requireServerId(String id) throws java.io.IOException {
        String serverId = serverEntityId(id);
        if (serverId.isEmpty()) {
            throw new java.io.IOException("missing_or_invalid_server_entity_id");
        }
        return serverId;
    }

    public static String serverImageId(String id) {
        String serverId = serverEntityId(id);
        return serverId.startsWith("IMG_") ? serverId : "";
    }

    public static void guardSame(String subject, String existing, String incoming)
            throws java.io.IOException {
        // Passes when nothing is recorded yet or the ids are equal. A null incoming id against a
        // recorded "IMG_1" is a conflict.
        if (existing == null || existing.isEmpty() || existing.equals(incoming)) return;
        throw new java.io.IOException(h_2.concat(subject, ": entity_identity_conflict"));
    }

    /** Returns the validated server-issued action id; the file is not consulted. */
    public static String actionIdFor(String serverActionId, File file) throws java.io.IOException {
        return requireServerId(serverActionId);
    }

    @Deprecated
    public static String contentActionId(File file) throws java.io.IOException {
        // Always throws, whatever file is passed.
        throw new java.io.IOException("client_entity_id_issuance_forbidden");
    }

    public static String importedPetDirName(String logicalId) {
        String serverId = serverEntityId(logicalId);
        // Validity is checked with serverEntityId, but the name is built from logicalId, which is
        // the same string whenever the check passes.
        if (serverId.isEmpty()) throw new IllegalArgumentException("Missing logical pet ID");
        return h_2.prefixed("pet_cache_", logicalId);
    }

    public static String newRequestId(String operation) {
        // The operation may contain only uppercase A–Z and underscore, so "img" or "" throws.
        if (operation == null || !operation.matches("[A-Z_]+")) {
            throw new IllegalArgumentException("Invalid request operation");
        }
        return h_2.builderOf(REQUEST_ID_PREFIX, operation, "_")
                .append(UUID.randomUUID()).toString();
    }

    public static String newImageRequestId() {
        return newRequestId("IMG");
    }

    public static boolean isDerivedActionId(String actionId) {
        // Matching is a case-sensitive prefix test; the rest of the id is not validated.
        return actionId != null && (
                actionId.startsWith("ACT_EXPR_")
                || actionId.startsWith("expr_full_")
                || actionId.startsWith("sticker_"));
    }

    public static String serverEntityId(String id) {
        // Examples: "PET_9" is returned unchanged; " PET_9", "PET 9", "REQ_IMG_x" and a
        // 129-character id all return "".
        if (id == null || id.isEmpty() || id.length() > 128 || !id.equals(id.trim())
                || isRequestId(id)
                || !id.matches("[A-Za-z0-9_-]+")) {
            return "";
        }
        return id;
    }
}
