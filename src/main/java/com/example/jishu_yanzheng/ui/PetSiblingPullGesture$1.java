/*
 * Watches touches on a ScrollView and turns one-finger drags into a sibling pull that runs only if
 * the content stays unchanged. On down it starts the pull state and attaches the layout listener
 * to the scroll's first child. Moves and the final up feed every historical and current point into
 * that state, while a cancel or a second finger aborts it. When the state accepts the gesture on
 * up, a DeferredActionRunnable is posted with that child, the up-time layout snapshot and onPull.
 * runPullIfStable runs onPull only when nothing has moved since that snapshot.
 */
package com.example.jishu_yanzheng.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/** The touch listener of PetSiblingPullGesture: feeds the pull state and fires the pull once stable. */
final class PetSiblingPullGesture$1 implements View.OnTouchListener {
    final ScrollView scroll;
    final PetSiblingPullState state;
    final View.OnLayoutChangeListener layoutListener;
    final Runnable onPull;

    PetSiblingPullGesture$1(ScrollView scroll, PetSiblingPullState state, View.OnLayoutChangeListener layoutListener,
            Runnable onPull) {
        this.scroll = scroll;
        this.state = state;
        this.layoutListener = layoutListener;
        this.onPull = onPull;
    }

    /**
     * The child that carries the layout listener from down until the gesture ends, so move and up
     * can tell if the content was swapped.
     */
    private View trackedChild;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        View child = scroll.getChildAt(0);
        PetSiblingPullState.Layout layout = PetSiblingPullGesture.snapshot(scroll, child);
        // Layout counts as settled only while neither the scroll nor its child waits for a layout
        // pass.
        boolean layoutSettled = child != null
                && !scroll.isLayoutRequested()
                && !child.isLayoutRequested();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopTracking();
                trackedChild = child;
                if (child != null) child.addOnLayoutChangeListener(layoutListener);
                state.begin(event.getX(), event.getY(), event.getPointerCount(),
                        scroll.getScrollY(), layout, layoutSettled);
                break;
            case MotionEvent.ACTION_MOVE:
                // A new first child means the content was replaced mid-drag, so the pull is
                // cancelled before any point is fed.
                if (child != trackedChild) state.cancel();
                // Batched samples since the last event are replayed in order so the state sees the
                // whole path.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    state.move(event.getHistoricalX(i), event.getHistoricalY(i),
                            event.getPointerCount(), layout, layoutSettled);
                }
                state.move(event.getX(), event.getY(), event.getPointerCount(),
                        layout, layoutSettled);
                break;
            case MotionEvent.ACTION_UP:
                if (child != trackedChild) state.cancel();
                for (int i = 0; i < event.getHistorySize(); i++) {
                    state.move(event.getHistoricalX(i), event.getHistoricalY(i),
                            event.getPointerCount(), layout, layoutSettled);
                }
                boolean shouldPull = state.end(event.getX(), event.getY(),
                        event.getPointerCount(), layout, layoutSettled);
                // The listener is detached before posting, so it only watches while a finger is
                // down.
                stopTracking();
                if (shouldPull) scroll.post(new DeferredActionRunnable(scroll, child, layout, onPull, 5));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                state.cancel();
                stopTracking();
                break;
            default:
                break;
        }
        // Returning false leaves the event to the ScrollView, so normal scrolling still works.
        return false;
    }

    private void stopTracking() {
        if (trackedChild != null) trackedChild.removeOnLayoutChangeListener(layoutListener);
        trackedChild = null;
    }

    static void runPullIfStable(
            ScrollView scroll,
            View originalChild,
            PetSiblingPullState.Layout originalLayout,
            Runnable onPull) {
        // A detached view, a replaced child or a pending layout drops the pull silently.
        if (!scroll.isAttachedToWindow()
                || originalChild != scroll.getChildAt(0)
                || scroll.isLayoutRequested()
                || originalChild.isLayoutRequested()) {
            return;
        }
        if (originalLayout.matches(PetSiblingPullGesture.snapshot(scroll, originalChild))) onPull.run();
    }
}
