/*
 * Two stateless checks decide whether an already confirmed publication permission is kept after a
 * new result: one compares owner and pet scope, the other combines that scope flag with session
 * and attempt flags.
 */
package com.example.jishu_yanzheng.ui;

final class PublicationPermissionUpdate {
    private PublicationPermissionUpdate() {}

    /**
     * 仅在两项前提都成立时保留已确认授权；若 sameScope 为真，还要求原因为 auth_unavailable。
     */
    public static boolean keepConfirmed(
            boolean attemptedForCurrentResult,
            boolean sameSession,
            boolean sameScope,
            String reason) {
        return attemptedForCurrentResult
                && sameSession
                && (!sameScope || "auth_unavailable".equals(reason));
    }

    /**
     * 当前 owner/pet ID 均非空且与结果中的 ID 一致时返回 true。
     */
    public static boolean sameResourceScope(
            String resultOwnerId, String resultPetId,
            String activeOwnerId, String activePetId) {
        // A null or empty active ID fails even when the result IDs are equally empty, so two unset
        // scopes never count as the same scope.
        return activeOwnerId != null && !activeOwnerId.isEmpty()
                && activePetId != null && !activePetId.isEmpty()
                && activeOwnerId.equals(resultOwnerId)
                && activePetId.equals(resultPetId);
    }
}
