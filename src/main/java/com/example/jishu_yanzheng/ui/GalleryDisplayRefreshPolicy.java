/*
 * Holds three pure predicates for refreshing a public display: keep a matching ready preview, keep
 * the current presentation after a transient failure, and keep the display identity when the
 * version is unchanged.
 */
package com.example.jishu_yanzheng.ui;

/** 决定刷新公开展示时是否保留当前已就绪的预览。 */
final class GalleryDisplayRefreshPolicy {
    private GalleryDisplayRefreshPolicy() {}

    public static boolean keep(GalleryDisplayPreview.Summary summary, GalleryDisplayPreview preview, boolean identityMatches) {
        return identityMatches && summary != null && preview != null && "ready".equals(summary.state)
                && "ready".equals(preview.state) && summary.matches(preview);
    }

    /**
     * Only a trusted presentation survives, and only for status 0, 408, 425, 429 or 500–599. For
     * example, 503 keeps it, while 404 and 600 drop it.
     */
    public static boolean keepOnFailure(int statusCode, boolean hadTrustedPresentation) {
        return hadTrustedPresentation && (statusCode == 0 || statusCode == 408
                || statusCode == 425 || statusCode == 429 || (statusCode >= 500 && statusCode < 600));
    }

    /** 已认证且版本非空并且未变化时，才保持旧的展示身份。 */
    public static boolean keepWire(String previousVersion, String nextVersion, boolean authenticatedSameGeneration) {
        // An empty or null previous version is never kept, even if it equals the next one.
        return authenticatedSameGeneration && previousVersion != null
                && !previousVersion.isEmpty() && previousVersion.equals(nextVersion);
    }
}
