/*
 * Click listener for ResetPasswordActivity: it calls onBackClick for action 0, onGetCodeClick for
 * 1 and onConfirmClick for any other value, passing the activity and the view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class ResetPasswordClickListener implements View.OnClickListener {
    public final int action;

    public final ResetPasswordActivity activity;

    public ResetPasswordClickListener(ResetPasswordActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Because the default covers every other int, both a code of 2 and an out-of-range code
        // reach onConfirmClick.
        switch (this.action) {
            case 0:
                ResetPasswordActivity.onBackClick(this.activity, view);
                return;
            case 1:
                ResetPasswordActivity.onGetCodeClick(this.activity, view);
                return;
            default:
                ResetPasswordActivity.onConfirmClick(this.activity, view);
                return;
        }
    }
}
