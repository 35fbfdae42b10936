/*
 * Reduces gallery failures to short codes and a small set of kinds. httpError turns a response
 * into "HTTP_<code>", and for 409 it reads at most a bounded JSON body to keep one of four known
 * message codes. classify maps those codes, and other error strings such as "compatibility:" ones,
 * to a Kind, after removing an optional phase prefix.
 */
package com.example.jishu_yanzheng.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Classifies gallery resource failures without exposing server response bodies. */
public final class GalleryResourceErrors {

    public enum Kind {
        NONE,
        PERMANENT_COMPATIBILITY,
        RETRYABLE,
        ACCESS_DENIED,
        REFRESH_REQUIRED,
        CONFLICT
    }
    public static final String IDENTITY_UNPROVEN =
            "HTTP_409:legacy_identity_unproven";
    public static final String ENTITY_IDENTITY_UNPROVEN =
            "HTTP_409:legacy_entity_identity_unproven";
    public static final String IDENTITY_CONFLICT =
            "HTTP_409:legacy_identity_conflict";
    public static final String VERSION_CHANGED =
            "HTTP_409:legacy_public_version_changed";
    /**
     * A 409 body larger than this falls back to plain "HTTP_409".
     */
    static final int MAX_ERROR_BYTES = 8 * 1024;

    private GalleryResourceErrors() {}

    public static String httpError(int code, InputStream source) {
        if (code != 409 || source == null) return "HTTP_" + code;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Each read asks for at most the room left before 8193 bytes, so one byte past the cap
            // is enough to detect an oversized body without reading further.
            while ((count = source.read(buffer, 0, Math.min(buffer.length,
                    MAX_ERROR_BYTES + 1 - body.size()))) != -1) {
                body.write(buffer, 0, count);
                if (body.size() > MAX_ERROR_BYTES) return "HTTP_409";
            }
            // A fresh decoder reports malformed UTF-8 as an exception, which the catch turns into
            // "HTTP_409".
            String text = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(body.toByteArray())).toString();
            JSONTokener tokens = new JSONTokener(text);
            Object value = tokens.nextValue();
            // The body must be one JSON object with nothing after it.
            if (!(value instanceof JSONObject) || tokens.nextClean() != '\0') {
                return "HTTP_409";
            }
            Object message = ((JSONObject)value).opt("message");
            if ("legacy_identity_unproven".equals(message)) return IDENTITY_UNPROVEN;
            if ("legacy_entity_identity_unproven".equals(message)) {
                return ENTITY_IDENTITY_UNPROVEN;
            }
            if ("legacy_identity_conflict".equals(message)) return IDENTITY_CONFLICT;
            if ("legacy_public_version_changed".equals(message)) return VERSION_CHANGED;
            // Only these known suffixes are kept; all other server text is discarded.
            return "HTTP_409";
        } catch (Exception ignored) {
            return "HTTP_409";
        }
    }

    /**
     * The order of checks matters: the known codes all start with "HTTP_409:" and must be matched
     * before the generic 409 check. For example,
     * "downloading:HTTP_409:legacy_public_version_changed" gives REFRESH_REQUIRED, "HTTP_404"
     * gives ACCESS_DENIED and "HTTP_500" gives RETRYABLE.
     */
    public static Kind classify(String value) {
        if (value == null || value.isEmpty()) return Kind.NONE;
        // Strip the phase prefix so the error itself is classified.
        value = value.replaceFirst("^(checking|downloading|preparing):", "");
        if (IDENTITY_UNPROVEN.equals(value) ||
                ENTITY_IDENTITY_UNPROVEN.equals(value) ||
                IDENTITY_CONFLICT.equals(value)) {
            return Kind.PERMANENT_COMPATIBILITY;
        }
        if (VERSION_CHANGED.equals(value)) return Kind.REFRESH_REQUIRED;
        if (value.equals("HTTP_409") || value.startsWith("HTTP_409:")) {
            return Kind.CONFLICT;
        }
        // The match is exact, so a value such as "HTTP_404:x" falls through to RETRYABLE.
        if (value.matches("HTTP_(401|403|404|410)")) return Kind.ACCESS_DENIED;
        if (value.startsWith("compatibility:") ||
                value.startsWith("invalid_") || value.startsWith("missing_") ||
                value.startsWith("unsafe_") || value.startsWith("package_") ||
                value.equals("zip_checksum_failed") ||
                value.equals("cache_identity_conflict") ||
                value.equals("duplicate_local_pet_identity") ||
                value.equals("image_dimensions_too_large")) {
            return Kind.PERMANENT_COMPATIBILITY;
        }
        return Kind.RETRYABLE;
    }
}
