/*
 * Routes a guide-screen click to one of three static GuideActivity handlers chosen by kind. 0
 * enters the app, 1 cancels the overlay prompt and any other value confirms it.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class GuideClickListener implements View.OnClickListener {
    public final int kind;

    public final GuideActivity activity;

    public GuideClickListener(GuideActivity activity, int kind) {
        this.kind = kind;

        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {

        // Each branch gets the activity and the clicked view, and nothing else.
        switch (kind) {
            case 0: {
                GuideActivity.onEnterAppClicked(activity, view);
                break;
            }
            case 1: {
                GuideActivity.onOverlayCancelClicked(activity, view);
                break;
            }
            default: {
                GuideActivity.onOverlayConfirmClicked(activity, view);
                break;
            }
        }
    }
}
