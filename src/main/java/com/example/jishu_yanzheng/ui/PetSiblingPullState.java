/*
 * Tracks one vertical drag through begin on touch-down, move for each sample, end on release, and
 * cancel at any time. A drag only becomes eligible when it starts within bottomSlack of the end of
 * content taller than the viewport. After that, each sample must keep one pointer, finite
 * coordinates, the exact Layout captured at begin, sideways drift within horizontalLimit and
 * upward travel within reverseLimit. Any violation ends eligibility until the next begin. On end,
 * the drag counts as a pull only if the last downward distance reaches trigger.
 */
package com.example.jishu_yanzheng.ui;

/** Pure vertical pull gesture state. */
final class PetSiblingPullState {
    /** Complete layout observation consumed for one touch sample. */
    public static final class Layout {
        final int contentWidth;
        final int contentHeight;
        final int viewportWidth;
        final int viewportHeight;

        public Layout(int contentWidth, int contentHeight, int viewportWidth, int viewportHeight) {
            this.contentWidth = contentWidth;
            this.contentHeight = contentHeight;
            this.viewportWidth = viewportWidth;
            this.viewportHeight = viewportHeight;
        }

        /**
         * A null argument never matches. All four sizes must be equal, so a content resize during
         * the drag cancels it.
         */
        public boolean matches(Layout other) {
            return other != null
                    && contentWidth == other.contentWidth
                    && contentHeight == other.contentHeight
                    && viewportWidth == other.viewportWidth
                    && viewportHeight == other.viewportHeight;
        }
    }

    /**
     * Thresholds are in pixels. trigger is the minimum downward travel, and reverseLimit is how
     * far the finger may go back up.
     */
    private final float trigger;
    private final int bottomSlack;
    private final float horizontalLimit;
    private final float reverseLimit;
    private boolean eligible;
    private float startX;
    private float startY;
    private float distance;
    private Layout initial;

    /**
     * A trigger or horizontalLimit of zero or less, or a negative slack or reverseLimit, throws
     * IllegalArgumentException.
     */
    public PetSiblingPullState(
            float trigger,
            int bottomSlack,
            float horizontalLimit,
            float reverseLimit) {
        if (trigger <= 0
                || bottomSlack < 0
                || horizontalLimit <= 0
                || reverseLimit < 0) {
            throw new IllegalArgumentException("Invalid pull thresholds");
        }
        this.trigger = trigger;
        this.bottomSlack = bottomSlack;
        this.horizontalLimit = horizontalLimit;
        this.reverseLimit = reverseLimit;
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * Cancelling first means a rejected begin never leaves an earlier gesture live.
     */
    public void begin(
            float x,
            float y,
            int pointerCount,
            int scrollY,
            Layout layout,
            boolean layoutSettled) {
        cancel();
        // With a viewport of 768, content of 2000 and slack of 30, the drag needs scrollY >= 1202,
        // because 1202 + 768 >= 1970. The long casts keep the sums from overflowing int.
        if (!layoutSettled
                || pointerCount != 1
                || !finite(x)
                || !finite(y)
                || layout == null
                || layout.contentWidth <= 0
                || layout.viewportWidth <= 0
                || layout.viewportHeight <= 0
                || layout.contentHeight <= (long) layout.viewportHeight + bottomSlack
                || scrollY < 0
                || (long) scrollY + layout.viewportHeight < (long) layout.contentHeight - bottomSlack) {
            return;
        }
        initial = layout;
        startX = x;
        startY = y;
        distance = 0;
        eligible = true;
    }

    public void move(
            float x,
            float y,
            int pointerCount,
            Layout layout,
            boolean layoutSettled) {
        // Once eligible, initial is non-null, so the matches call below is safe to make.
        if (!eligible) return;
        if (!layoutSettled
                || pointerCount != 1
                || !finite(x)
                || !finite(y)
                || !initial.matches(layout)
                || Math.abs(x - startX) > horizontalLimit
                || y - startY < -reverseLimit) {
            cancel();
            return;
        }
        // distance holds only the latest sample, not the maximum: going down to +200 and then back
        // to +100 leaves 100.
        distance = y - startY;
    }

    public boolean end(
            float x,
            float y,
            int pointerCount,
            Layout layout,
            boolean layoutSettled) {
        // The release point is checked like any other sample, so a release that breaks a rule
        // yields false.
        move(x, y, pointerCount, layout, layoutSettled);
        // With a trigger of 192, a release at startY + 200 returns true and a release at startY +
        // 150 returns false.
        boolean pulled = eligible && distance >= trigger;
        cancel();
        return pulled;
    }

    /**
     * Only the flag is cleared. The stored coordinates and layout stay unread until the next
     * successful begin.
     */
    public void cancel() {
        eligible = false;
    }
}
