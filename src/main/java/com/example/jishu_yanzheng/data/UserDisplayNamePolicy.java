/*
 * Turns a username and nickname into a display name. resolve() gives the official account a fixed
 * label. Otherwise it keeps the nickname only when normalizeNickname() accepts it, and falls back
 * to FALLBACK_NAME. normalizeNickname() returns an empty string for a rejected nickname, so an
 * empty result always means rejection.
 */
package com.example.jishu_yanzheng.data;

/** AMi 侧统一展示名解析；不做静态风险词过滤，规避账号、打码昵称和误填手机号。 */
public final class UserDisplayNamePolicy {
    public static final String FALLBACK_NAME = "AMi用户";

    private UserDisplayNamePolicy() {
    }

    public static String normalizeNickname(String username, String nickname) {
        String normalizedNickname = nickname == null ? "" : nickname.trim();
        String normalizedUsername = username == null ? "" : username.trim();
        // A nickname that repeats the username, or is one of the placeholder values, counts as
        // absent.
        if (normalizedNickname.isEmpty()
                || normalizedNickname.equals(normalizedUsername)
                || "我".equals(normalizedNickname)
                || "未知用户".equals(normalizedNickname)) {
            return "";
        }
        if (normalizedNickname.contains("*")) {
            return "";
        }
        String digits = normalizedNickname.replaceAll("[^0-9]", "");
        // Drops phone-like values: "+86 138-0000-0000" has 13 digits and only digits, plus, dashes
        // and spaces, so it is rejected, while "Tom 13800000000" contains letters and passes.
        if (digits.length() >= 11 && normalizedNickname.matches("[0-9+()\\-\\s]+")) {
            return "";
        }
        // Drops elided identifiers such as "ab12...9xz": two or more word characters, three dots,
        // then two or more again.
        if (normalizedNickname.matches("[A-Za-z0-9_-]{2,}\\.\\.\\.[A-Za-z0-9_-]{2,}")) {
            return "";
        }
        return normalizedNickname;
    }

    public static String resolve(String username, String nickname) {
        String normalizedUsername = username == null ? "" : username.trim();
        // Compared after trimming, so " ami_official " also gets the official label.
        if ("ami_official".equals(normalizedUsername)) {
            return "AMi官方";
        }
        String resolved = normalizeNickname(normalizedUsername, nickname);
        return resolved.isEmpty() ? FALLBACK_NAME : resolved;
    }
}
