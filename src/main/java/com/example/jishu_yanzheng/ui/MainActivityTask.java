/*
 * Runs one of two failure displays on a CheckinCallback: kind 0 falls out of its empty case to
 * showResponseFailure, and any other kind calls showFailureFallback.
 */
package com.example.jishu_yanzheng.ui;

public final class MainActivityTask
implements Runnable {
    public final int kind;
    public final CheckinCallback owner;

    public MainActivityTask(CheckinCallback mainActivity16, int n) {
        this.kind = n;
        this.owner = mainActivity16;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                this.owner.showFailureFallback();
                return;
            }
            case 0: 
        }
        this.owner.showResponseFailure();
    }
}
