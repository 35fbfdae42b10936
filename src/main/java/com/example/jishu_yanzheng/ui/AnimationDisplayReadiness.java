/*
 * Checks in order: a display failure, then complete with cloud acquisition, then complete or
 * transfer running, else the default prompt.
 */
package com.example.jishu_yanzheng.ui;

/** Status labels for supplementing action animations. */
final class AnimationDisplayReadiness {
    private AnimationDisplayReadiness() {}

    public static String label(boolean complete, boolean cloudAcquired,
                        boolean transferRunning) {
        return label(complete, cloudAcquired, transferRunning, false);
    }

    public static String label(boolean complete, boolean cloudAcquired,
                        boolean transferRunning, boolean displayFailed) {
        if (displayFailed) return "显示失败，请重新查看";
        if (complete && cloudAcquired) return "已补充动作";
        if (complete || transferRunning) return "正在补充中";
        return "补充动图";
    }
}
