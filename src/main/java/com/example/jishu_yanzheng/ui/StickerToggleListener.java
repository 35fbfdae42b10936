/*
 * Sends a click to the sticker sheet's off or on handler, together with a shared flag array and a
 * refresh task.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

/** Click listener that toggles the sticker state and refreshes through the captured task. */
public final class StickerToggleListener implements View.OnClickListener {
    public final int action;
    /**
     * Held by reference, so anything the handlers write into it is seen by every other holder of
     * the array.
     */
    public final boolean[] flags;
    public final DetailTaskRunnable refresh;

    public StickerToggleListener(boolean[] flags, DetailTaskRunnable refresh, int action) {
        this.action = action;
        this.flags = flags;
        this.refresh = refresh;
    }

    @Override
    public final void onClick(View view) {
        // Code 0 turns the sticker off; any other value turns it on.
        switch (action) {
            case 0:
                StickerAssetSheet.onToggleOff(flags, refresh, view);
                return;
            default:
                StickerAssetSheet.onToggleOn(flags, refresh, view);
                return;
        }
    }
}
