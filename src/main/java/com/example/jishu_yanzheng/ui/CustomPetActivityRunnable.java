/*
 * Wraps one of four static CustomPetActivity methods as a Runnable, so the call can be queued and
 * run later. The method is chosen by the kind given at construction, and it receives the stored
 * activity and list.
 */
package com.example.jishu_yanzheng.ui;

import java.util.List;

public final class CustomPetActivityRunnable implements Runnable {
    public final int kind;
    public final CustomPetActivity activity;
    public final List list;

    public CustomPetActivityRunnable(CustomPetActivity activity, List list, int n) {
        this.kind = n;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final void run() {
        // Kinds outside 0 to 2 take default; case 0 comes last, so it ends without a break.
        switch (this.kind) {
            default: {
                CustomPetActivity.forwardShapePreviewGeneration55(this.activity, this.list);
                break;
            }
            case 2: {
                CustomPetActivity.forwardResumeShapePreviewJob(this.activity, this.list);
                break;
            }
            case 1: {
                CustomPetActivity.dispatchShapePreviewGeneration(this.activity, this.list);
                break;
            }
            case 0: {
                CustomPetActivity.resumeShapePreviewJobBridge(this.activity, this.list);
            }
        }
    }
}
