/*
 * Detects a single-finger downward drag that starts with a ScrollView scrolled to its bottom, and
 * runs a callback when the drag is long enough. The gesture constants are in dp and are converted
 * to pixels once, using the screen density at attach time. A layout listener and a touch listener
 * share one PetSiblingPullState. The touch side passes a Layout from snapshot with each sample,
 * and the layout side cancels the pull whenever the view's bounds move.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;
import android.widget.ScrollView;

/** Binds touch, layout-listener and layout-settled post delivery for the bottom pull gesture of a ScrollView. */
final class PetSiblingPullGesture {
    private static final int TRIGGER_DP = 64;
    private static final int BOTTOM_SLACK_DP = 10;
    private static final int HORIZONTAL_LIMIT_DP = 24;

    private PetSiblingPullGesture() {
    }

    public static void attach(final ScrollView scroll, final Runnable onPull) {
        // If either the ScrollView or the callback is null, nothing is registered.
        if (scroll == null || onPull == null) return;
        // At density 3 the thresholds become a 192 px trigger, 30 px bottom slack (rounded to an
        // int), a 72 px horizontal limit and a 30 px reverse limit.
        final float density = scroll.getResources().getDisplayMetrics().density;
        final PetSiblingPullState state = new PetSiblingPullState(
                TRIGGER_DP * density,
                Math.round(BOTTOM_SLACK_DP * density),
                HORIZONTAL_LIMIT_DP * density,
                BOTTOM_SLACK_DP * density);
        final View.OnLayoutChangeListener layoutListener = new PullLayoutListener(state, 0);
        scroll.addOnLayoutChangeListener(layoutListener);
        scroll.setOnTouchListener(new PetSiblingPullGesture$1(scroll, state, layoutListener, onPull));
    }

    /**
     * Any change in any of the four edges cancels the pull in progress. A layout pass that leaves
     * the bounds identical keeps it alive.
     */
    static void onLayoutChanged(
            PetSiblingPullState state,
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            state.cancel();
        }
    }

    /**
     * A null child gives a null Layout, which begin rejects and move treats as a mismatch. The
     * viewport excludes padding, so a height of 800 with 16 px top and bottom padding gives 768.
     */
    static PetSiblingPullState.Layout snapshot(ScrollView scroll, View child) {
        if (child == null) return null;
        return new PetSiblingPullState.Layout(
                child.getWidth(),
                child.getHeight(),
                scroll.getWidth() - scroll.getPaddingLeft() - scroll.getPaddingRight(),
                scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom());
    }
}
