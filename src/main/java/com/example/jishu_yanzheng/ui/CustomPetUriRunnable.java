/*
 * Passes a captured Uri and CustomPetActivity to dispatchLegacyOneTapUri when action is 0 and to
 * forwardRunSingleStageGeneration51 for any other action.
 */
package com.example.jishu_yanzheng.ui;

import android.net.Uri;

public final class CustomPetUriRunnable implements Runnable {
    public final int action;

    public final CustomPetActivity activity;

    public final Uri uri;

    public CustomPetUriRunnable(CustomPetActivity activity, Uri uri, int i) {
        this.action = i;
        this.activity = activity;
        // The Uri is kept as received, with no null check before it is handed on.
        this.uri = uri;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                CustomPetActivity.dispatchLegacyOneTapUri(this.activity, this.uri);
                return;
            default:
                CustomPetActivity.forwardRunSingleStageGeneration51(this.activity, this.uri);
                return;
        }
    }
}
