/*
 * Maps a card placement to the int returned by InlinePlaybackEditor.placementIndex, so it can act
 * as a key for Comparator.comparingInt.
 */
package com.example.jishu_yanzheng.ui;

import java.util.function.ToIntFunction;

public final class InlineCardPriorityFunction implements ToIntFunction<InlinePlaybackEditor.CardPlacement> {
    public InlineCardPriorityFunction() {
    }

    @Override
    public final int applyAsInt(InlinePlaybackEditor.CardPlacement placement) {
        return InlinePlaybackEditor.placementIndex(placement);
    }
}
