/*
 * Stores one encoded preview draft per account and pet in private SharedPreferences, under a key
 * hashed from both IDs. load decodes the stored draft onto the current state, and returns current
 * when there is no account or no draft. save refuses a state whose asset scan is incomplete, then
 * encodes it and commits synchronously.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class InteractionPreviewDraftStore {
    private final SharedPreferences preferences;

    public InteractionPreviewDraftStore(Context context) {
        preferences =
                context.getSharedPreferences(
                        "interaction_preview_drafts_v1",
                        Context.MODE_PRIVATE);
    }

    public static String key(String accountId, String petId)
            throws Exception {
        if (accountId == null || accountId.trim().isEmpty()
                || petId == null || petId.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "A signed-in account and pet ID are required");
        }
        // Length prefixes keep the pair unambiguous: ("ab","c") gives "2:ab1:c" and ("a","bc")
        // gives "1:a2:bc".
        String material = accountId.length() + ":"
                + accountId + petId.length() + ":" + petId;
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(material.getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        // Masking with 0xff prints each byte as two hex digits (-1 gives "ff"), so the key is 64
        // characters long.
        for (byte value : hash) {
            text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return text.toString();
    }

    public InteractionPreviewState load(String accountId, String petId,
            InteractionPreviewState current) throws Exception {
        // With no account there is no draft slot, so current is returned; a blank petId still
        // throws from key.
        if (accountId == null || accountId.trim().isEmpty()) {
            return current;
        }
        String stored = preferences.getString(key(accountId, petId), null);
        return stored == null
                ? current : InteractionPreviewCodec.decode(stored, current);
    }

    public void save(String accountId, String petId, InteractionPreviewState state)
            throws Exception {
        if (!state.scanComplete) {
            throw new IOException("Asset scan is incomplete");
        }
        String encoded = InteractionPreviewCodec.encode(state);
        // commit writes synchronously and reports failure, which becomes an IOException.
        if (!preferences.edit()
                .putString(key(accountId, petId), encoded)
                .commit()) {
            throw new IOException("Preview draft could not be saved");
        }
    }
}
