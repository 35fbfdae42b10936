/*
 * Click listener that forwards a selection dialog's click to one of two static handlers on
 * CustomPetDetailActivity, passing its flag array, completion callback, ordered selection set and
 * the clicked view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

import java.util.LinkedHashSet;

@SuppressWarnings("ALL")
public final class DetailClickListener2 implements View.OnClickListener {
    public final int kind;
    public final CustomPetDetailActivity activity;
    /**
     * The same array and set objects go to the handler on every click, so a change one click makes
     * to them is seen by the next.
     */
    public final boolean[] flags;
    public final Runnable onDone;
    public final LinkedHashSet selection;

    @Override
    public final void onClick(View view) {
        // kind 0 goes to the primary-click handler and every other value goes to the secondary
        // one.
        switch (kind) {
            case 0:
                CustomPetDetailActivity.onSelectionPrimaryClick(activity, flags, onDone, selection, view);
                return;
            default:
                CustomPetDetailActivity.onSelectionSecondaryClick(activity, flags, onDone, selection, view);
        }
    }

    public DetailClickListener2(CustomPetDetailActivity activity, boolean[] flags, Runnable onDone, LinkedHashSet selection, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flags = flags;
        this.onDone = onDone;
        this.selection = selection;
    }
}
