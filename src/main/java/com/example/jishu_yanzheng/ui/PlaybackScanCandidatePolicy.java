/*
 * An empty or null appearance on either side gives INCOMPLETE. A different appearance gives
 * SKIP_OTHER_APPEARANCE. A matching one gives SCAN only when PersonalContentState.canBeCompleted
 * accepts a non-empty personalState, and INCOMPLETE otherwise.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.PersonalContentState;

/** Decides whether a playback candidate should be scanned, skipped or treated as incomplete. */
final class PlaybackScanCandidatePolicy {
    public enum Decision { SCAN, SKIP_OTHER_APPEARANCE, INCOMPLETE }

    private PlaybackScanCandidatePolicy() {
    }

    public static Decision action(String expectedAppearance, String appearance, String personalState) {
        if (expectedAppearance == null || expectedAppearance.isEmpty()
                || appearance == null || appearance.isEmpty()) {
            return Decision.INCOMPLETE;
        }
        // The match is exact and case-sensitive.
        if (!expectedAppearance.equals(appearance)) return Decision.SKIP_OTHER_APPEARANCE;
        // The null and empty checks run first, so canBeCompleted never sees such values.
        return personalState != null
                && !personalState.isEmpty()
                && PersonalContentState.canBeCompleted(personalState)
                ? Decision.SCAN
                : Decision.INCOMPLETE;
    }
}
