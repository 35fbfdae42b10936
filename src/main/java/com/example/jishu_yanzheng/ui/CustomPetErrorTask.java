/*
 * Carries an exception to CustomPetActivity as a Runnable. Kind 0 exits its empty case and calls
 * relayGenerationFailed, while every other kind calls dispatchGenerationFailure with the same
 * activity and error.
 */
package com.example.jishu_yanzheng.ui;

public final class CustomPetErrorTask
implements Runnable {
    public final int kind;
    public final Exception error;
    public final CustomPetActivity activity;

    public CustomPetErrorTask(CustomPetActivity customPetActivity, Exception exception, int n) {
        this.kind = n;
        this.activity = customPetActivity;
        this.error = exception;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                CustomPetActivity.dispatchGenerationFailure(this.activity, this.error);
                return;
            }
            case 0: 
        }
        CustomPetActivity.relayGenerationFailed(this.activity, this.error);
    }
}
