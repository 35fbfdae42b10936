/*
 * Runnable that runs one deferred job picked by mode with its stored context;
 * ForegroundSessionTracker queues mode 1 and TrackingTask schedules mode 2, and both reach the
 * default branch.
 */
package com.example.jishu_yanzheng.utils;

import android.content.Context;

// 按 mode 分派的延后任务：mode 0 交给保存回调处理，其余发送待发送的埋点。
public final class DeferredTask implements Runnable {
    public final int mode;
    public final Context context;

    public DeferredTask(Context ctx, int kind) {
        this.mode = kind;
        this.context = ctx;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> OperationDurationTracker$1.dispatchRetryFlush(context);
            default -> OperationTracker.flushOutbox(context);
        }
    }
}
