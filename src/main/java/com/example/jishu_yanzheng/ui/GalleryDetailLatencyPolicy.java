/*
 * Checks that a cover URL points at this pet's preview or thumbnail under the API base, and
 * returns it unchanged or "" on any mismatch or parse error. A separate helper is a plain AND of
 * four readiness flags.
 */
package com.example.jishu_yanzheng.ui;

import java.net.URI;

/** 公开列表封面只能从精确的 API 预览路径加载，且必须与 API 同为 HTTPS 并使用相同主机。 */
final class GalleryDetailLatencyPolicy {
    public GalleryDetailLatencyPolicy() {}

    public static String publicListCover(String apiBase, String petId, String coverUrl) {
        // The id must be letters, digits, _ or -, so it cannot add slashes, dots or query
        // characters to the built path.
        if (petId == null || !petId.matches("[A-Za-z0-9_-]+") || coverUrl == null) return "";
        try {
            URI api = new URI(apiBase);
            URI cover = new URI(coverUrl);
            String path = api.getRawPath();
            // Authority includes the port, so host and port must both match, ignoring case. The
            // API base may carry no query or fragment, and the cover may carry no fragment.
            if (!"https".equals(api.getScheme()) || !"https".equals(cover.getScheme())
                    || api.getRawAuthority() == null || cover.getRawAuthority() == null
                    || !api.getRawAuthority().equalsIgnoreCase(cover.getRawAuthority())
                    || api.getUserInfo() != null || cover.getUserInfo() != null
                    || api.getRawQuery() != null || api.getRawFragment() != null || cover.getRawFragment() != null) {
                return "";
            }
            // 允许 API 位于域名根路径或子路径，去掉末尾斜杠后再拼接预览路径。
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String variantPath = path + "/v1/gallery/pet/" + petId + "/";
            if (!(variantPath + "preview").equals(cover.getRawPath())
                    && !(variantPath + "cover_thumb").equals(cover.getRawPath())) return "";
            // 查询参数可以没有；有时只能是 revision 或 v 版本号。
            String query = cover.getRawQuery();
            // The whole query must match one pattern: "revision=12" passes, but "revision=0" and
            // two joined parameters fail. "v=3.ab_c" passes.
            if (query != null && !query.matches("revision=[1-9][0-9]*")
                    && !query.matches("v=[0-9]+\\.[A-Za-z0-9_-]{1,32}")) return "";
            return coverUrl;
        } catch (Exception ignored) {
            return "";
        }
    }

    /** 四个条件全部满足时才允许显式选择。 */
    public static boolean readyForExplicitSelection(boolean authenticatedAndSameGeneration, boolean gallerySelectable,
                                          boolean playbackPreviewPresented, boolean displayPreviewActionable) {
        return authenticatedAndSameGeneration && gallerySelectable
                && playbackPreviewPresented && displayPreviewActionable;
    }
}
