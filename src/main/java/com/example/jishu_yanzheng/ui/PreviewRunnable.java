/*
 * Defers one of two calls on a CustomPetDetailActivity$19$1 instance, chosen by kind. Kind 0 calls
 * onPreviewReady and every other kind calls onPreviewReleased.
 */
package com.example.jishu_yanzheng.ui;

public final class PreviewRunnable implements Runnable {
    public final int kind;
    public final CustomPetDetailActivity$19$1 owner;

    public PreviewRunnable(CustomPetDetailActivity$19$1 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The return in case 0 and the end of the default branch both leave run, so exactly one
        // method runs per invocation.
        switch (kind) {
            case 0:
                CustomPetDetailActivity$19$1.onPreviewReady(owner);
                return;
            default:
                CustomPetDetailActivity$19$1.onPreviewReleased(owner);
        }
    }
}
