/*
 * Returns a signature name only when the item has a positive publication revision and a signature
 * with an appearance id, a media id and kind "action" or "expression". If a "publication" object
 * exists, its own signature must match all three values, and the name comes from the one media
 * entry with that id under appearances with that id. Zero or several matches give empty. Without a
 * publication object, the legacy signature_name field is used. Every candidate goes through the
 * human filter, and an empty string means no usable name.
 */
package com.example.jishu_yanzheng.data;

import org.json.JSONArray;
import org.json.JSONObject;

/** Extracts the human-readable signature name of a gallery item. */
public final class GallerySignatureMetadata {
    private GallerySignatureMetadata() {}

    public static String name(JSONObject item) {
        if (item == null || item.optLong("publication_revision", 0L) <= 0L) return "";
        JSONObject signature = item.optJSONObject("signature");
        if (signature == null) return "";
        String expectedAppearance = signature.optString("appearance_id");
        String expectedMedia = signature.optString("media_id");
        String expectedKind = signature.optString("kind");
        if (expectedAppearance.isEmpty() || expectedMedia.isEmpty()
                || (!"action".equals(expectedKind) && !"expression".equals(expectedKind))) {
            return "";
        }
        JSONObject publication = item.optJSONObject("publication");
        if (publication != null) {
            JSONObject top = publication.optJSONObject("signature");
            if (top == null || !expectedAppearance.equals(top.optString("appearance_id"))
                    || !expectedMedia.equals(top.optString("media_id"))
                    || !expectedKind.equals(top.optString("kind"))) {
                return "";
            }
            JSONArray appearances = publication.optJSONArray("appearances");
            String found = ""; int matches = 0;
            if (appearances != null) for (int a = 0; a < appearances.length(); a++) {
                JSONObject appearance = appearances.optJSONObject(a);
                if (appearance == null || !expectedAppearance.equals(appearance.optString("id"))) continue;
                JSONArray medias = appearance.optJSONArray("action".equals(expectedKind) ? "actions" : "expressions");
                if (medias == null) continue;
                for (int m = 0; m < medias.length(); m++) {
                    JSONObject media = medias.optJSONObject(m);
                    if (media != null && expectedMedia.equals(media.optString("id"))) {
                        matches++;
                        Object value = media.opt("name");
                        // Each match overwrites found, but the value is returned only when exactly
                        // one match was seen.
                        found = value instanceof String ? human((String) value, expectedMedia) : "";
                    }
                }
            }
            return matches == 1 ? found : "";
        }
        Object legacy = item.opt("signature_name");
        return legacy instanceof String ? human((String) legacy, expectedMedia) : "";
    }

    /**
     * Rejects blank names, names equal to the media id, names over 512 characters, names with the
     * listed identifier prefixes (ignoring case) and names with control characters. All of these
     * give empty.
     */
    private static String human(String raw, String mediaId) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty() || value.equals(mediaId) || value.length() > 512
                || value.matches("(?i)(ACT_|REQ_|IMG_CUSTOM_|expr_full_|pet_|gallery_).*")
                || value.matches(".*[\\p{Cntrl}].*")) return "";
        return value;
    }
}
