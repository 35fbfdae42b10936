/*
 * Click listener for FeedbackActivity: action 0 calls onBackClicked and any other value calls
 * onSubmitClicked, each given the activity and the clicked view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class FeedbackClickListener implements View.OnClickListener {
    public final int action;

    public final FeedbackActivity activity;

    /**
     * The activity reference is held for as long as the listener lives.
     */
    public FeedbackClickListener(FeedbackActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                FeedbackActivity.onBackClicked(this.activity, view);
                return;
            default:
                FeedbackActivity.onSubmitClicked(this.activity, view);
                return;
        }
    }
}
