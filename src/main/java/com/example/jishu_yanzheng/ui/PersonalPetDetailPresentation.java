/*
 * Builds the display values for a personal pet detail screen from plain flags and strings: which
 * timestamp to show and its label prefix, which name to show, whether the item counts as
 * completable, and what the unavailable-state button says and whether it is enabled. Every method
 * is static and stateless, so callers can invoke them in any order.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.PersonalContentState;

import java.util.Set;

public final class PersonalPetDetailPresentation {
    private PersonalPetDetailPresentation() {
    }

    public static long displayTime(boolean firstIsAddedTime, long addedAt, boolean secondIsCreatedTime, long createdAt) {
        // The created time is used only when firstIsAddedTime is false; otherwise addedAt is used
        // only if secondIsCreatedTime is also true. For example, true/false gives 0 whatever the
        // timestamps are.
        long time = firstIsAddedTime ? (secondIsCreatedTime ? addedAt : 0L) : createdAt;
        // A negative or zero time collapses to 0, so callers can treat 0 as the single "no time"
        // value.
        return time > 0L ? time : 0L;
    }

    public static String name(boolean preferOthersName, String othersName, String ownName, String fallbackName, String publicName, String contentId) {
        if (preferOthersName) {
            String value = first(othersName, ownName, fallbackName, publicName);
            if (!value.isEmpty()) {
                return value;
            }
        }
        // The second chain puts contentId ahead of the fallback and public names. It also runs
        // when preferOthersName is set but all four preferred values are blank.
        String value = first(contentId, fallbackName, publicName);
        return value.isEmpty() ? "未命名" : value;
    }

    public static boolean personalCompletion(boolean localLaunch, String contentId, String petId, Set<String> pendingOperationIds) {
        return PersonalContentState.canBeCompleted(contentId)
                && petId != null && !petId.isEmpty()
                && pendingOperationIds != null && pendingOperationIds.contains(petId);
    }

    public static String timePrefix(boolean addedAtAvailable) {
        return addedAtAvailable ? "添加于" : "生成于";
    }

    public static String unavailableAction(boolean signedIn, boolean localRecord, boolean loadingRemote) {
        if (!signedIn) {
            return "登录";
        }
        if (localRecord) {
            return "只读";
        }
        // The checks run in precedence order: not signed in wins over a local record, which wins
        // over loading.
        return loadingRemote ? "读取中…" : "重新加载";
    }

    public static boolean unavailableActionEnabled(boolean signedIn, boolean localRecord, boolean loadingRemote) {
        // Mirrors the precedence in unavailableAction: the sign-in action is always enabled, the
        // read-only and loading states are disabled, and only the reload state is enabled.
        return !signedIn || (!localRecord && !loadingRemote);
    }

    public static String unknownTime(boolean remoteMode) {
        return remoteMode ? "添加时间未记录" : "";
    }

    private static String first(String... values) {
        for (String value : values) {
            // Blank or null entries are skipped, and the returned value is trimmed, so callers
            // never receive surrounding whitespace.
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }
}
