/*
 * Picks a human-facing name for an expression from cached text or from one or more JSON entries.
 * Values that look like internal identifiers are rejected, as are generic placeholder words.
 * label() makes four passes in priority order: user-renamed names, configured names, emotion
 * names, then descriptions. Each pass scans every entry before the next pass starts, and a fixed
 * default ends the chain. cachedLabel() applies the same filters to one description, with an
 * emotion-derived fallback.
 */
package com.example.jishu_yanzheng.data;

import org.json.JSONObject;

/** 表情名称要表达动作/情绪，不能退化成接口或存储层的技术标识。 */
public final class ExpressionDisplayNamePolicy {

    private ExpressionDisplayNamePolicy() {
    }

    /** 缓存的展示名不可用时，回退到当前表情应有的动作语义。 */
    public static String cachedLabel(String description, String emotion) {
        String text = clean(description);
        // A description such as "ACT_wave", or one of the placeholder words, falls through to the
        // emotion mapping.
        if (usable(text) && !generic(text)) return text;
        String byEmotion = emotionLabel(emotion);
        return byEmotion.isEmpty() ? "表情" : byEmotion;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static String configuredName(JSONObject item, boolean userRenamed) {
        if (item == null) return "";
        // The id is kept so that a name field that only repeats entity_id (or id) is skipped
        // rather than shown.
        String id = item.optString("entity_id", item.optString("id"));
        for (String key : new String[]{
                "name", "title", "label", "display_name"
        }) {
            String value = clean(item.optString(key));
            if (!usable(value) || value.equals(id)) continue;
            // With userRenamed true, a placeholder word is still returned. Otherwise it is skipped
            // and the next key in name, title, label, display_name order is tried.
            if (userRenamed || !generic(value)) return value;
        }
        return "";
    }

    /** 由情绪标签推导动作名；未知情绪返回空串。 */
    public static String emotionLabel(String emotion) {
        emotion = clean(emotion);
        if ("happy".equals(emotion)) return "开心";
        if ("ok".equals(emotion)) return "好的";
        if ("proud".equals(emotion)) return "得意";
        // Any other emotion is returned unchanged only if StickerEmotions.EMOTIONS contains it, so
        // an unlisted value yields the empty string.
        for (String value : StickerEmotions.EMOTIONS) {
            if (value.equals(emotion)) return value;
        }
        return "";
    }

    private static boolean generic(String value) {
        return "互动动作".equals(value) || "自定义动作".equals(value)
                || "动作".equals(value) || "动态表情".equals(value)
                || "表情动图".equals(value) || "手工表情".equals(value)
                || "表情".equals(value) || "表情包".equals(value);
    }

    /** 用户改名优先；其次依次取配置名、情绪名、描述，都没有时返回「表情」。 */
    public static String label(JSONObject... entries) {
        // An entry with name_source "user" wins over every other entry, even for a placeholder
        // name. For entries A {name_source:"user", name:"表情"} and B {name:"挥手"}, the result is
        // "表情".
        for (JSONObject item : entries) {
            if (item != null && "user".equals(item.optString("name_source"))) {
                String value = configuredName(item, true);
                if (!value.isEmpty()) return value;
            }
        }
        for (JSONObject item : entries) {
            String value = configuredName(item, false);
            if (!value.isEmpty()) return value;
        }
        for (JSONObject item : entries) {
            String value = emotionLabel(item == null ? "" : item.optString("emotion"));
            if (!value.isEmpty()) return value;
        }
        for (JSONObject item : entries) {
            String value = item == null ? "" : clean(item.optString("description"));
            if (usable(value) && !generic(value)) return value;
        }
        return "表情";
    }

    private static boolean usable(String value) {
        // Matching is on the whole string. "img_custom_3" is rejected because the prefix test
        // ignores case, and so is any value made only of 24 or more hex digits.
        return !value.isEmpty()
                && !value.matches("(?i)(ACT_|IMG_CUSTOM_|expr_full_|REQ_|pet_|gallery_).*")
                && !value.matches("[0-9a-fA-F]{24,}");
    }
}
