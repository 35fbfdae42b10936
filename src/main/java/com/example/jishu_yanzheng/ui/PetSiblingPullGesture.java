package com.example.jishu_yanzheng.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/** Binds touch, layout-listener and layout-settled post delivery for the bottom pull gesture of a ScrollView. */
final class PetSiblingPullGesture {
    private static final int TRIGGER_DP = 64;
    private static final int BOTTOM_SLACK_DP = 10;
    private static final int HORIZONTAL_LIMIT_DP = 24;

    private PetSiblingPullGesture() {
    }

    /**
     * Null view or callback attaches nothing. The listener only observes: onTouch returns false,
     * so the ScrollView still receives and scrolls with every event.
     */
    public static void attach(final ScrollView scroll, final Runnable onPull) {
        if (scroll == null || onPull == null) return;
        final float density = scroll.getResources().getDisplayMetrics().density;
        // Thresholds in pixels. Bottom slack is rounded because it is compared with integer scroll
        // positions. For example, at density 2.75 the trigger is 176 px and the slack is
        // round(27.5) = 28 px; the unrounded slack is also the reverse limit.
        final PetSiblingPullState state = new PetSiblingPullState(
                TRIGGER_DP * density,
                Math.round(BOTTOM_SLACK_DP * density),
                HORIZONTAL_LIMIT_DP * density,
                BOTTOM_SLACK_DP * density);
        // Any change in the bounds of the ScrollView or of the tracked child ends the current
        // pull, so content that reflows mid-gesture cannot fire it.
        final View.OnLayoutChangeListener layoutListener = (view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) ->
                onLayoutChanged(state, view, left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom);
        scroll.addOnLayoutChangeListener(layoutListener);
        scroll.setOnTouchListener(new View.OnTouchListener() {
            private View trackedChild;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                View child = scroll.getChildAt(0);
                // The layout is sampled per event and counts as settled only while neither view
                // has a pending layout request.
                PetSiblingPullState.Layout layout = snapshot(scroll, child);
                boolean layoutSettled = child != null
                        && !scroll.isLayoutRequested()
                        && !child.isLayoutRequested();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Removes the listener from the previous child before registering on the
                        // new one, so it is never left on a replaced child or added twice.
                        stopTracking();
                        trackedChild = child;
                        if (child != null) child.addOnLayoutChangeListener(layoutListener);
                        state.begin(event.getX(), event.getY(), event.getPointerCount(),
                                scroll.getScrollY(), layout, layoutSettled);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // If the content child was swapped since ACTION_DOWN, the gesture is
                        // abandoned.
                        if (child != trackedChild) state.cancel();
                        // Batched samples are replayed in order. A brief excursion past the
                        // horizontal or reverse limit inside one batch still cancels.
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
                        stopTracking();
                        // Deferred to a later message so the result of this frame's layout is
                        // known; runPullIfStable checks everything again first.
                        if (shouldPull) scroll.post(() -> runPullIfStable(scroll, child, layout, onPull));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // A second pointer cancels for good; tracking resumes only on the next
                    // ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                        state.cancel();
                        stopTracking();
                        break;
                    default:
                        break;
                }
                return false;
            }

            private void stopTracking() {
                if (trackedChild != null) trackedChild.removeOnLayoutChangeListener(layoutListener);
                trackedChild = null;
            }
        });
    }

    private static void onLayoutChanged(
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
     * Runs the callback only if the view is still attached, still holds the same child, has no
     * layout pending, and the sizes equal those sampled at ACTION_UP.
     */
    private static void runPullIfStable(
            ScrollView scroll,
            View originalChild,
            PetSiblingPullState.Layout originalLayout,
            Runnable onPull) {
        if (!scroll.isAttachedToWindow()
                || originalChild != scroll.getChildAt(0)
                || scroll.isLayoutRequested()
                || originalChild.isLayoutRequested()) {
            return;
        }
        if (originalLayout.matches(snapshot(scroll, originalChild))) onPull.run();
    }

    private static PetSiblingPullState.Layout snapshot(ScrollView scroll, View child) {
        if (child == null) return null;
        return new PetSiblingPullState.Layout(
                child.getWidth(),
                child.getHeight(),
                scroll.getWidth() - scroll.getPaddingLeft() - scroll.getPaddingRight(),
                scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom());
    }
}
