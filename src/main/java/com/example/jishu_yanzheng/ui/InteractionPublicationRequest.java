/*
 * Computes a SHA-256 digest over the text content and the media file's bytes, then checks the
 * stored entry for the appearance/action slot in private SharedPreferences. When both the stored
 * revision and the stored digest match, the stored request id is returned; otherwise a new random
 * UUID replaces the entry. Repeated calls with unchanged input therefore get the same id, and a
 * new id is issued once the revision, text or media changes.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Persists one request id per body/media content and revision across process death. */
final class InteractionPublicationRequest {
    private InteractionPublicationRequest() {}

    public static String requestId(
            Context context,
            String appearanceId,
            String actionId,
            long revision,
            String content,
            File media) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        byte[] text = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        // Prefixing the 4-byte big-endian text length keeps text and file bytes from blending:
        // content "ab" with file "c" and content "a" with file "bc" hash differently. Null content
        // is hashed as empty.
        hash.update(ByteBuffer.allocate(4).putInt(text.length).array());
        hash.update(text);
        try (FileInputStream bytes = new FileInputStream(media)) {
            byte[] buffer = new byte[16 * 1024];
            // Reads the file in 16 KiB chunks, so large media are never held whole in memory.
            for (int read; (read = bytes.read(buffer)) != -1; ) hash.update(buffer, 0, read);
        }
        StringBuilder digest = new StringBuilder();
        for (byte value : hash.digest()) {
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            digest.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        String slot = InteractionPreviewDraftStore.key(appearanceId, actionId);
        SharedPreferences store = context.getSharedPreferences(
                "interaction_publication_requests_v1", Context.MODE_PRIVATE);
        // The lock makes the read, compare and write one step within this process, so concurrent
        // calls with the same input get the same id.
        synchronized (InteractionPublicationRequest.class) {
            String existing = store.getString(slot, "");
            if (!existing.isEmpty()) {
                JSONObject pending = new JSONObject(existing);
                if (pending.getLong("revision") == revision
                        && pending.getString("hash").equals(digest.toString())) {
                    return pending.getString("request_id");
                }
            }
            String requestId = UUID.randomUUID().toString();
            JSONObject replacement = new JSONObject()
                    .put("revision", revision)
                    .put("hash", digest.toString())
                    .put("request_id", requestId);
            // commit writes synchronously and reports failure. Throwing then prevents returning an
            // id that would not survive process death.
            if (!store.edit().putString(slot, replacement.toString()).commit()) {
                throw new IOException("request_not_saved");
            }
            return requestId;
        }
    }
}
