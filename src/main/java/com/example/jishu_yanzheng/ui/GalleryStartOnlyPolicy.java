/*
 * Pure decisions for the gallery-start-only flow. mayStart requires all five flags,
 * requestTargetMatches tests whether an import request refers to the started target, and result
 * maps a commit outcome to STARTED, ALREADY_RUNNING or REJECTED.
 */
package com.example.jishu_yanzheng.ui;

/** Gallery-start-only is allowed only when every condition holds. */
final class GalleryStartOnlyPolicy {

    public enum CommitResult { STARTED, ALREADY_RUNNING, REJECTED }

    public GalleryStartOnlyPolicy() {}

    public static boolean mayStart(boolean feedMode, boolean storedEnabled,
                            boolean discoverRecordExpectedSelected,
                            boolean discoverRecordForceBroadcast,
                            boolean voiceSourceReceived) {
        return feedMode && storedEnabled && discoverRecordExpectedSelected &&
                discoverRecordForceBroadcast && voiceSourceReceived;
    }

    /**
     * Null or empty keys never match. The expected identity key is accepted in place of the
     * started key only in gallery-start-only mode.
     */
    public static boolean requestTargetMatches(String requestedImportTargetKey,
                                        String startedTargetKey,
                                        String expectedIdentityKey,
                                        boolean galleryStartOnly) {
        if (requestedImportTargetKey == null || requestedImportTargetKey.isEmpty() ||
                startedTargetKey == null || startedTargetKey.isEmpty()) {
            return false;
        }
        return requestedImportTargetKey.equals(startedTargetKey) ||
                (galleryStartOnly && requestedImportTargetKey.equals(expectedIdentityKey));
    }

    /** Maps the commit outcome to a start result. */
    public static CommitResult result(boolean preconditionsValid,
                               boolean promptCommitAccepted) {
        // Failed preconditions reject the commit whatever the prompt outcome; an accepted prompt
        // means started, and a refused one is reported as already running.
        if (!preconditionsValid) return CommitResult.REJECTED;
        return promptCommitAccepted ? CommitResult.STARTED : CommitResult.ALREADY_RUNNING;
    }
}
