/*
 * Runs one of five static FloatingWindowService methods on the captured service, selected by the
 * action code given at construction.
 */
package com.example.jishu_yanzheng.ui;

public final class FloatingWindowRunnable implements Runnable {
    public final int action;

    public final FloatingWindowService service;

    public FloatingWindowRunnable(FloatingWindowService service, int i) {
        this.action = i;
        this.service = service;
    }

    @Override
    public final void run() {
        // Codes 0 to 3 each name a handler. 4 and any value outside 0–3 fall to
        // invokeHideEdgeWakeHint, which differs from invokeHideEdgeWakeHintView used by code 2.
        switch (this.action) {
            case 0:
                FloatingWindowService.invokeHideFloatingView(this.service);
                return;
            case 1:
                FloatingWindowService.invokePostHideEdgeHint(this.service);
                return;
            case 2:
                FloatingWindowService.invokeHideEdgeWakeHintView(this.service);
                return;
            case 3:
                FloatingWindowService.invokeForegroundGuard(this.service);
                return;
            default:
                FloatingWindowService.invokeHideEdgeWakeHint(this.service);
                return;
        }
    }
}
