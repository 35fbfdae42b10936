/*
 * Holds an editor, a timestamp and a playback; each click calls InlinePlaybackEditor.onUndoClicked
 * with those three values and the clicked view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class InlinePlaybackClickListener2 implements View.OnClickListener {
    public final InlinePlaybackEditor editor;

    public final long timestamp;

    public final InteractionPreviewState.Playback playback;

    public InlinePlaybackClickListener2(InlinePlaybackEditor enclosing, long timestamp, InteractionPreviewState.Playback playback) {
        this.editor = enclosing;
        this.timestamp = timestamp;
        this.playback = playback;
    }

    @Override
    public final void onClick(View view) {
        // The values are copied into locals first; because the fields are final, this does not
        // change what is passed.
        long timestamp = this.timestamp;
        InteractionPreviewState.Playback playback = this.playback;
        InlinePlaybackEditor.onUndoClicked(this.editor, timestamp, playback, view);
    }
}
