/*
 * Stateless gate with one static predicate, meant to be called right before playback starts with
 * generation counters, adapter references and input state.
 */
package com.example.jishu_yanzheng.ui;

/** Accepts a playback request only while it still matches the current explicit selection. */
final class ExplicitPlaybackSelectionPolicy {
    public ExplicitPlaybackSelectionPolicy() {
    }

    public static boolean accepts(long requestedGeneration, long currentGeneration,
                           Object preparingAdapter, Object currentAdapter, boolean selected,
                           boolean debounceTriggered, boolean modifierPressed,
                           String filePath, String packageId) {
        // Adapters are compared by reference, so an equal but distinct instance fails; a stale
        // generation, a debounce, a held modifier, or a null or empty path or id also rejects.
        return requestedGeneration == currentGeneration
                && preparingAdapter == currentAdapter
                && selected
                && !debounceTriggered
                && !modifierPressed
                && filePath != null
                && !filePath.isEmpty()
                && packageId != null
                && !packageId.isEmpty();
    }
}
