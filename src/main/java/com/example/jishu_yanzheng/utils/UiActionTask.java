/*
 * Runnable that performs one of three actions on a target whose type depends on kind: kinds 0 and
 * 1 expect a PetBubbleLayouter, and any other kind a BackgroundWorker.
 */
package com.example.jishu_yanzheng.utils;

import android.view.View;

public final class UiActionTask implements Runnable {
    public final int kind;
    public final Object target;

    public UiActionTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // kind=0：让宠物从屏幕边缘醒来
                ((PetBubbleLayouter) target).brain.awakeFromEdge();
                break;
            case 1:
                // kind=1：隐藏气泡
                ((PetBubbleLayouter) target).bubbleView.setVisibility(View.GONE);
                break;
            default: {
                // kind=2：把 BackgroundWorker 的运行状态交给悬浮窗服务
                BackgroundWorker worker = (BackgroundWorker) target;
                // With no host set, the running state is simply not delivered.
                if (worker.host != null) worker.host.accept(worker.running);
                break;
            }
        }
    }
}
