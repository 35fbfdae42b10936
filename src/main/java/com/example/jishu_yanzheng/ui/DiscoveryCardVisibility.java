/*
 * Measures how much of a card's visible rectangle fits inside the viewport, as a share of that
 * rectangle's area from 0 to 1.
 */
package com.example.jishu_yanzheng.ui;

final class DiscoveryCardVisibility {
    private DiscoveryCardVisibility() {}

    public static double fraction(int visibleWidth, int visibleHeight,
                           int viewportWidth, int viewportHeight) {
        if (visibleWidth <= 0 || visibleHeight <= 0
                || viewportWidth <= 0 || viewportHeight <= 0) {
            return 0;
        }
        // For example, a 200x100 visible area in a 100x100 viewport gives 100*100/20000 = 0.5. Any
        // non-positive size returns 0 earlier.
        double area = Math.min(1.0, (double) Math.min(visibleWidth, viewportWidth)
                * Math.min(visibleHeight, viewportHeight)
                / ((double) visibleWidth * visibleHeight));
        return area;
    }
}
