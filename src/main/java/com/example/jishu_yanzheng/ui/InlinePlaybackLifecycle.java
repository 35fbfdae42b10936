/*
 * Combines six lifecycle flags: private inline playback loads only when the skin is ready and a
 * profile exists, with no pet switch, shared action, close or destroy under way.
 */
package com.example.jishu_yanzheng.ui;

/** Pure precondition for loading private inline playback. */
final class InlinePlaybackLifecycle {
    private InlinePlaybackLifecycle() { }

    public static boolean shouldLoadPrivate(boolean skinReady, boolean profileAvailable,
                                     boolean switchingPet, boolean sharedAction,
                                     boolean closing, boolean destroyed) {
        return skinReady && profileAvailable && !switchingPet && !sharedAction
                && !closing && !destroyed;
    }
}
