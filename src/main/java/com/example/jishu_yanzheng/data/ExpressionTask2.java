/*
 * Wraps one of three ExpressionAnimRunner actions as a runnable task bound to a store and an id.
 * The mode picks the action: 0 runs the pending action, 1 starts the first half, and any other
 * value runs the follow-up.
 */
package com.example.jishu_yanzheng.data;

public final class ExpressionTask2 implements CoverGenerationClient.Checked {
    public final int mode;
    public final String id;
    public final ExpressionStore store;

    public ExpressionTask2(ExpressionStore store, String id, int mode) {
        this.mode = mode;
        this.store = store;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ExpressionAnimRunner.runPendingAction(this.store, this.id);
                return;
            case 1:
                ExpressionAnimRunner.startFirstHalfAction(this.store, this.id);
                return;
            default:
                ExpressionAnimRunner.runFollowUpAction(this.store, this.id);
                return;
        }
    }
}
