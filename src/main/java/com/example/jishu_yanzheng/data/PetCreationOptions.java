/*
 * Holds a pet's creation settings as an immutable value: a style id, an action duration in seconds
 * and a free-text prompt tweak. The constructor normalises every field, and both JSON factories go
 * through it, so no field is ever null. The value is built from either of two JSON shapes and
 * turned into short display lines.
 */
package com.example.jishu_yanzheng.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class PetCreationOptions {

    public static final String STYLE_AUTO = "auto";
    public static final String STYLE_HANDDRAWN = "handdrawn";
    public static final String STYLE_PIXEL = "pixel";
    public static final String STYLE_CHIBI = "chibi";
    public static final String STYLE_PICTUREBOOK = "picturebook";
    public static final String STYLE_SOFT3D = "soft3d";
    public static final String STYLE_KEEP = "keep";
    /**
     * Shared result for a null JSON source. hasAny is false for it, and both display lines come
     * out empty.
     */
    public static final PetCreationOptions EMPTY = new PetCreationOptions("", 0, "");

    public final String styleId;
    public final int durationSeconds;
    public final String promptTweak;

    public PetCreationOptions(String styleId, int durationSeconds, String promptTweak) {
        this.styleId = clean(styleId);
        // Negative durations clamp to 0, which every display check treats as no duration.
        this.durationSeconds = Math.max(0, durationSeconds);
        this.promptTweak = clean(promptTweak);
    }

    /**
     * Null becomes the empty string and anything else is trimmed, so " pixel " matches
     * STYLE_PIXEL.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    @NonNull
    public static PetCreationOptions fromCreationBlock(@Nullable JSONObject creation) {
        // Reads the style_id, duration_seconds and prompt_tweak keys. A missing key falls back to
        // the empty string, and a missing or non-numeric duration falls back to 0.
        if (creation == null) return EMPTY;
        return new PetCreationOptions(
                creation.optString("style_id", ""),
                creation.optInt("duration_seconds", 0),
                creation.optString("prompt_tweak", "")
        );
    }

    @NonNull
    public static PetCreationOptions fromGalleryItem(@Nullable JSONObject item) {
        // Reads the same three fields as fromCreationBlock, but under the creation_-prefixed keys
        // that a gallery item carries.
        if (item == null) return EMPTY;
        return new PetCreationOptions(
                item.optString("creation_style", ""),
                item.optInt("creation_duration_seconds", 0),
                item.optString("creation_prompt_tweak", "")
        );
    }

    @NonNull
    public static String styleLabel(@Nullable String styleId) {
        // Known ids map to fixed display labels. An unknown id comes back trimmed as it is, and
        // null or blank comes back as the empty string.
        String s = clean(styleId);
        if (STYLE_AUTO.equals(s)) return "全部风格";
        if (STYLE_KEEP.equals(s)) return "保留原样";
        if (STYLE_PIXEL.equals(s)) return "像素风";
        if (STYLE_CHIBI.equals(s)) return "Q版";
        if (STYLE_PICTUREBOOK.equals(s)) return "绘本";
        if (STYLE_SOFT3D.equals(s)) return "3D";
        if (STYLE_HANDDRAWN.equals(s)) return "手绘";
        return s;
    }

    public boolean hasAny() {
        return !styleId.isEmpty() || durationSeconds > 0 || !promptTweak.isEmpty();
    }

    @NonNull
    public String promptTweakLine() {
        // Returns empty when there is no tweak, so callers can skip the line instead of showing a
        // bare prefix.
        if (promptTweak.isEmpty()) return "";
        return "文字微调：" + promptTweak;
    }

    @NonNull
    public String styleAndDurationLine() {
        // Example: styleId "pixel" with 5 seconds gives "像素风 · 5秒动作". With no style only "5秒动作"
        // remains, and with neither the line is empty.
        StringBuilder line = new StringBuilder();
        if (!styleId.isEmpty()) {
            line.append(styleLabel(styleId));
        }
        if (durationSeconds > 0) {
            if (line.length() > 0) line.append(" · ");
            line.append(durationSeconds).append("秒动作");
        }
        return line.toString();
    }
}
