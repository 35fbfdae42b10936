/*
 * Decides whether an action appears in user-facing lists: the entrance category, trimmed and
 * case-insensitive, always hides it, an explicit false flag hides it, and anything else, including
 * a null action, is shown.
 */
package com.example.jishu_yanzheng.data;

import org.json.JSONObject;

/**
 * 动作是否出现在用户界面的判定。
 */
public final class ActionPresentationPolicy {

    public static final String CATEGORY_ENTRANCE = "entrance";

    private ActionPresentationPolicy() {}

    /**
     * 用户面可触发集合：排除入口与显式 user_triggerable=false。
     * 缺省时视为可触发。
     */
    public static boolean isUserTriggerable(JSONObject action, String actionId) {
        if (action == null) return true;
        if (CATEGORY_ENTRANCE.equalsIgnoreCase(action.optString("category", "").trim())) return false;
        // Through optBoolean, a value that cannot be read as a boolean falls back to true.
        if (action.has("user_triggerable")) return action.optBoolean("user_triggerable", true);
        return true;
    }

    public static boolean shouldShowInDetail(JSONObject action, String actionId) {
        if (action == null) return true;
        String category = action.optString("category", "").trim();
        if (CATEGORY_ENTRANCE.equalsIgnoreCase(category)) return false;
        if (action.has("show_in_detail") && !action.optBoolean("show_in_detail", true)) return false;
        return true;
    }
}
