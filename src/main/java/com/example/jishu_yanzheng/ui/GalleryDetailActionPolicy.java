/*
 * Picks the single action offered on a gallery detail page from four flags, in fixed priority:
 * builtin, then public display, then not in the console, then imported copy. For example, an
 * imported copy that is public yields CANCEL_PUBLIC_DISPLAY.
 */
package com.example.jishu_yanzheng.ui;

/** 已公开展示的作品只能撤回展示，优先于加入或移除操作。 */
final class GalleryDetailActionPolicy {
    public enum Action {
        ADD_TO_CONSOLE,
        REMOVE_IMPORTED_COPY,
        CANCEL_PUBLIC_DISPLAY,
        ALREADY_IN_CONSOLE,
        BUILTIN
    }

    private GalleryDetailActionPolicy() {}

    public static Action resolve(boolean builtin, boolean inConsole, boolean importedCopy, boolean hasPublicDisplay) {
        if (builtin) return Action.BUILTIN;
        // 已公开时必须撤回展示，不提供移除副本操作。
        if (hasPublicDisplay) return Action.CANCEL_PUBLIC_DISPLAY;
        if (!inConsole) return Action.ADD_TO_CONSOLE;
        return importedCopy ? Action.REMOVE_IMPORTED_COPY : Action.ALREADY_IN_CONSOLE;
    }
}
