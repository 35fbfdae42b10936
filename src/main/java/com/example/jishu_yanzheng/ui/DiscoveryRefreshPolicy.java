/*
 * Static decision rules for discovery refreshes: how far ahead to prefetch, whether entering the
 * screen reloads, how long a request must wait, and how in-flight requests and late callbacks are
 * classified. Times are elapsed milliseconds, and a last-success time of 0 means nothing has
 * succeeded yet.
 */
package com.example.jishu_yanzheng.ui;

final class DiscoveryRefreshPolicy {
    public enum Callback { OBSOLETE, SCOPE_CHANGED, CURRENT }
    public enum InFlight { JOIN, PREEMPT_WITH_HEAD, INVALIDATED_AFTER_CURRENT }

    public DiscoveryRefreshPolicy() {}

    /**
     * Visible count, raised to at least 1, is doubled after a fling of 800 ms or more and then
     * clamped to 5..20; 6 visible items after a 900 ms fling give 12.
     */
    public static int prefetchDistance(int visibleCount, long latestFlingMillis) {
        int density = Math.max(1, visibleCount) * (latestFlingMillis >= 800 ? 2 : 1);
        return Math.min(20, Math.max(5, density));
    }

    public static boolean refreshOnEntry(boolean loading, boolean hasSnapshot,
            boolean userInitiated, long nowElapsedMillis, long lastSuccessMillis, long minimumInterval) {
        if (loading) return false;
        if (!hasSnapshot || userInitiated || lastSuccessMillis == 0) return true;
        return remaining(nowElapsedMillis, lastSuccessMillis, minimumInterval) == 0;
    }

    /**
     * With a 30000 ms interval, a last success at 10000 and now at 25000, 15000 ms remain; once
     * the interval has passed, the result is 0.
     */
    public static long remaining(long nowElapsedMillis, long lastSuccessMillis, long minimumInterval) {
        if (lastSuccessMillis == 0) return 0;
        return Math.max(0, minimumInterval - (nowElapsedMillis - lastSuccessMillis));
    }

    public static long requestWait(boolean userInitiated, long nowElapsedMillis,
            long lastSuccessfulPageMillis, long minimumInterval) {
        return userInitiated ? 0 : remaining(nowElapsedMillis, lastSuccessfulPageMillis, minimumInterval);
    }

    public static boolean topicsFresh(long nowElapsedMillis, long lastSuccessMillis, long minimumInterval) {
        return lastSuccessMillis > 0
                && nowElapsedMillis >= lastSuccessMillis
                && nowElapsedMillis - lastSuccessMillis < minimumInterval;
    }

    public static InFlight inFlight(boolean immediate, boolean sameEpoch, boolean invalidatedAfterResponse) {
        if (immediate && !sameEpoch) return InFlight.PREEMPT_WITH_HEAD;
        return invalidatedAfterResponse ? InFlight.INVALIDATED_AFTER_CURRENT : InFlight.JOIN;
    }

    /**
     * A page from another epoch, or one that arrives while the screen is inactive, is obsolete;
     * otherwise a change of topic or base marks it as scope-changed.
     */
    public static Callback callback(long pageEpoch, long activePageEpoch, boolean active,
            boolean sameTopic, boolean sameBase) {
        return pageEpoch != activePageEpoch || !active
                ? Callback.OBSOLETE
                : sameTopic && sameBase ? Callback.CURRENT : Callback.SCOPE_CHANGED;
    }
}
