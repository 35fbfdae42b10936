/*
 * Turns generation states and sticker-draft attempts into waiting text and spinner counts. pending
 * is the shared test: it needs an active job and accepts a fixed list of in-progress states, and
 * it treats "complete" as pending until the result is ready. expression prefers the "generated,
 * syncing resources" notice, then the in-progress text, then the first failure message it finds.
 * QueryBudget is a separate polling timer that stops for good once its duration runs out or the
 * clock goes backwards.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.StickerDraft;

final class GenerationWaitingPresentation {
    static final String COVER = "正在生成封面中，请稍后";
    static final String EXPRESSION = "正在生成表情中，请稍后";
    private GenerationWaitingPresentation() {}

    /**
     * pending is called with ready=false, so "complete" is excluded explicitly first. Example:
     * ("running", true, "x") gives COVER, a newline, then "x".
     */
    public static String cover(String state, boolean active, String delivery) {
        if ("complete".equals(state) || !pending(state, active, false)) {
            return delivery == null ? "" : delivery;
        }
        String text = COVER;
        return text + (delivery == null || delivery.isEmpty() ? "" : "\n" + delivery);
    }

    public static boolean coverRegionPending(String state, boolean active, boolean ready) {
        // state must be non-null; an empty state counts as pending only when ready is true.
        return ("pending".equals(state) && active) || (state.isEmpty() && ready);
    }

    public static String expression(StickerDraft draft) {
        if (draft != null) {
            // The still attempt is checked before the queue, and any attempt awaiting delivery
            // outranks plain in-progress work.
            if (deliveryPending(draft.still)) return "表情已生成，正在同步资源，请稍后";
            for (StickerDraft.Attempt attempt : draft.queue) {
                if (deliveryPending(attempt)) return "表情已生成，正在同步资源，请稍后";
            }
        }
        if (expressionCount(draft) > 0) return EXPRESSION;
        if (draft != null) {
            // Failures are reported only when nothing is pending: the still attempt first, then
            // the first failing queue attempt.
            String first = expressionFailure(draft.still);
            if (!first.isEmpty()) return first;
            for (StickerDraft.Attempt attempt : draft.queue) {
                String message = expressionFailure(attempt);
                if (!message.isEmpty()) return message;
            }
        }
        return "";
    }

    public static int expressionCount(StickerDraft draft) {
        if (draft == null) return 0;
        int count = expressionPending(draft.still) ? 1 : 0;
        for (StickerDraft.Attempt attempt : draft.queue) {
            if (expressionPending(attempt)) count++;
        }
        return count;
    }

    /**
     * A static attempt that finished on the server (it has a request or job id) but has no local
     * file yet; the string fields are assumed non-null.
     */
    private static boolean deliveryPending(StickerDraft.Attempt attempt) {
        return attempt != null && "static".equals(attempt.kind)
                && "complete".equals(attempt.status)
                && (!attempt.requestId.isEmpty() || !attempt.jobId.isEmpty())
                && attempt.file.isEmpty();
    }

    public static int expressionSpinnerCount(int availableCount, int draftCount, boolean draftReady) {
        // Example: (0, 2, false) gives 1, so a spinner still shows; (3, 2, false) gives 3.
        return Math.max(availableCount, draftCount > 0 && !draftReady ? 1 : 0);
    }

    public static boolean pending(String state, boolean active, boolean ready) {
        if (!active) return false;
        // A completed job keeps its spinner until its output is ready.
        if ("complete".equals(state)) return !ready;
        return "submitting".equals(state) || "submitted".equals(state) || "queued".equals(state)
                || "pending".equals(state) || "running".equals(state) || "generating".equals(state)
                || "processing".equals(state) || "delivery".equals(state)
                || "delivering".equals(state) || "awaiting_delivery".equals(state)
                || "downloading".equals(state) || "saving".equals(state)
                || "finalizing".equals(state);
    }

    private static String expressionFailure(StickerDraft.Attempt attempt) {
        if (attempt == null || !"static".equals(attempt.kind)) return "";
        if ("failed".equals(attempt.status)) return "表情生成失败" + (attempt.errorCode.isEmpty() ? "，请稍后重试" : "：" + attempt.errorCode);
        if ("cancelled".equals(attempt.status) || "canceled".equals(attempt.status)) return "表情任务已取消";
        return "";
    }

    private static boolean expressionPending(StickerDraft.Attempt a) {
        // An attempt is active if it has a request or job id, and ready if it has a file.
        return a != null && "static".equals(a.kind) && pending(a.status,
                !a.requestId.isEmpty() || !a.jobId.isEmpty(), !a.file.isEmpty());
    }

    /**
     * started=-1 means not started, and the first mayContinue call starts the clock. Once paused,
     * it stays paused until begin or reset. Example: duration 1000 and begin(5000) give true at
     * 5999 and false at 6000 and after.
     */
    public static final class QueryBudget {
        private final long duration;
        private long started=-1;
        private boolean paused;
        public QueryBudget(long duration) { this.duration=duration; }
        public void begin(long now) { started=now; paused=false; }
        public boolean mayContinue(long now) {
            if (paused) return false;
            if (started < 0) started = now;
            // A time earlier than the start, for example after a clock change, also pauses rather
            // than extending the budget.
            if (now < started || now - started >= duration) paused=true;
            return !paused;
        }
        public boolean paused() { return paused; }
        public void reset() { started=-1; paused=false; }
    }
}
