/*
 * Delivers a stored exception to CustomPetDetailActivity as a Runnable: kind 0 falls out of the
 * switch to handleTaskFailure, and any other kind goes to handleTaskError.
 */
package com.example.jishu_yanzheng.ui;

public final class CustomPetDetailErrorTask
implements Runnable {
    public final Exception error;
    public final int kind;
    public final CustomPetDetailActivity activity;

    public CustomPetDetailErrorTask(CustomPetDetailActivity customPetDetailActivity, Exception exception, int n) {
        this.kind = n;
        this.activity = customPetDetailActivity;
        this.error = exception;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                CustomPetDetailActivity.handleTaskError(this.activity, this.error);
                return;
            }
            case 0: 
        }
        CustomPetDetailActivity.handleTaskFailure(this.activity, this.error);
    }
}
