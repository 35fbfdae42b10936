/*
 * Maps publication failure diagnostics to user-facing Chinese messages for three stages:
 * preparing, reading and submitting. Preparation flattens a throwable's cause chain into one
 * string and checks known codes in a fixed priority order. Reading checks a raw diagnostic.
 * Submission parses an optional HTTP status and code before choosing a message. All methods are
 * static and keep no state.
 */
package com.example.jishu_yanzheng.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PublicationFailureMessages {
    private PublicationFailureMessages() {
    }

    public static String preparation(Throwable throwable) {
        StringBuilder text = new StringBuilder();
        Throwable cursor = throwable;
        // Each message in the cause chain is appended after a space. A null message appends the
        // text "null", and a null throwable leaves the text empty.
        while (cursor != null) {
            text.append(' ').append(cursor.getMessage());
            cursor = cursor.getCause();
        }
        String diagnostic = text.toString();
        // The first match wins, so the specific codes come before the broad substrings further
        // down. For example, "zip_" or "account" could otherwise claim a message that carries a
        // more exact code.
        if (diagnostic.contains("publication_pending_archive_outcome_unknown")) {
            return "保留的发布包损坏，但服务端版本已有变化；原请求保留，需先核对结果";
        }
        if (diagnostic.contains("publication_pending_archive_corrupt")) {
            return "保留的发布包损坏，已停止重试；请重新打开管理公开内容核对结果";
        }
        if (diagnostic.contains("zip_") || diagnostic.contains("publication_archive_unavailable")) {
            return "发布包完整性检查未通过，未提交；请重新准备，原始资源未改变";
        }
        if (diagnostic.contains("capability_unavailable")
                || diagnostic.contains("artifact_originals_not_ready")) {
            return "服务暂不支持完整发布，原公开内容保持不变";
        }
        if (diagnostic.contains("publication_revision_changed")) {
            return "其他设备已更新发布内容，请重新打开管理发布后确认";
        }
        if (diagnostic.contains("publication_status_changed_reopen")) {
            return "发布状态已变化或尚未确认，未提交，请重新检查状态";
        }
        if (diagnostic.contains("publication_pending_requires_confirmation")) {
            return "上次更新结果尚未确认，请在管理公开内容中确认";
        }
        if (diagnostic.contains("publication_resources_changed")) {
            return "准备期间内容发生变化，未提交，请再次更新";
        }
        if (diagnostic.contains("publication_inventory_incomplete")) {
            return "部分已公开内容在本机缺失且没有删除记录，未提交";
        }
        if (diagnostic.contains("publication_cover_selection_required")) {
            return "旧版封面沿用招牌画面。请先单独选择封面，再更换招牌，原公开内容未改变";
        }
        // These substrings match anywhere in the text, so they are checked only after every
        // specific code.
        if (diagnostic.contains("identity")
                || diagnostic.contains("server_entity_id")
                || diagnostic.contains("authority")
                || diagnostic.contains("originals_manifest")) {
            return "部分旧素材的身份或归属未能确认，未提交，原公开内容保持不变";
        }
        if (diagnostic.contains("account") || diagnostic.contains("scope_changed")) {
            return "账号或宠物已变化，未提交，请重新打开";
        }
        return "素材或配置不完整，未提交，请重新打开检查";
    }

    public static String read(String diagnostic) {
        // "404" is matched anywhere in the text, not only as a status. A null diagnostic gets the
        // retry message.
        if (diagnostic != null && (diagnostic.contains("404")
                || diagnostic.contains("capability_unavailable"))) {
            return "服务暂不支持完整发布，原公开内容保持不变";
        }
        return "发布资料暂未读取成功，请重试";
    }

    public static String submission(String diagnostic) {
        String normalized = diagnostic == null ? "" : diagnostic;
        // The pattern accepts forms such as "HTTP413", "HTTP 500" and "HTTP_403:some_code". The
        // code must start with a lowercase letter and be at most 128 characters long.
        Matcher matcher = Pattern.compile(
                        "^HTTP[ _]?([0-9]{3})(?::([a-z][a-z0-9_]{0,127}))?$")
                .matcher(normalized);
        int statusCode = matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
        // Without a match, the whole text is treated as the code, so a bare
        // "invalid_snapshot_package" still matches. A match without a colon part gives a null
        // code. "HTTP000" parses to 0 and also falls back to the whole text.
        String code = statusCode > 0 ? matcher.group(2) : normalized;
        // This is checked before the status, so "HTTP 500:invalid_snapshot_package" gets the
        // package-validation message.
        if ("invalid_snapshot_package".equals(code)) {
            return "服务端未通过发布包校验，原请求与包已保留；请在管理公开内容中检查，不要重复提交";
        }
        if (statusCode == 413) {
            return "发布包受到大小限制，结果尚未确认；原请求与包已保留，请检查大小后核对结果";
        }
        if (statusCode == 401) {
            return "发布登录验证未通过，请重新登录后确认原请求；原包已保留";
        }
        if (statusCode == 403) {
            return "发布权限验证未通过，请确认创建者账号；原请求与包已保留";
        }
        if (statusCode >= 500 && statusCode <= 599) {
            return "服务端处理失败，发布结果尚未确认；原请求与包已保留，请稍后核对结果";
        }
        // Unparsed text and any other status, such as 400 or 404, reach this message.
        return "连接或响应异常，发布结果尚未确认；原请求与包已保留，恢复时仍使用同一请求";
    }
}
