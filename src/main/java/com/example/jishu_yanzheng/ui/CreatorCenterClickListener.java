/*
 * Sends a creator-center click to the back handler when kind is 0 and to the refresh handler for
 * any other kind, passing the activity and the clicked view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class CreatorCenterClickListener implements View.OnClickListener {
    public final int kind;
    public final CreatorCenterActivity activity;

    public CreatorCenterClickListener(CreatorCenterActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0 -> CreatorCenterActivity.onBackClicked(this.activity, view);
            default -> CreatorCenterActivity.onRefreshClicked(this.activity, view);
        }
    }
}
