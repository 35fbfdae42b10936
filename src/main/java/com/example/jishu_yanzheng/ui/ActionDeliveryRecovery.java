/*
 * Allows a failed action delivery to resume only when its error mentions the manifest symlink
 * rejection and its token, of 1 to 128 URL-safe characters, is a request id longer than four
 * characters or equals its own server entity id.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;

final class ActionDeliveryRecovery {
    private ActionDeliveryRecovery() {}

    public static boolean mayResume(String status, String error, String requestToken) {
        return "failed".equals(status)
                && error != null
                && error.contains("originals_manifest_symlink_rejected")
                && requestToken != null
                && requestToken.matches("[A-Za-z0-9_-]{1,128}")
                && (AssetIds.isRequestId(requestToken) && requestToken.length() > 4
                || requestToken.equals(AssetIds.serverEntityId(requestToken)));
    }
}
