/*
 * Routes a click on the login screen to one of fourteen static handlers on LoginActivity, chosen
 * by a number fixed at construction, so one listener type can serve every button. Each handler
 * receives the bound activity and the clicked view, and the listener keeps no state beyond those
 * two final fields.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class ClickDispatchListener implements View.OnClickListener {
    // Selects which handler onClick() forwards to.
    public final int variant;
    /**
     * Passed as the first argument to every handler. The field is a strong reference, so the
     * activity stays reachable for as long as a view holds this listener.
     */
    public final LoginActivity activity;

    public ClickDispatchListener(LoginActivity loginActivity, int variant) {
        this.variant = variant;
        this.activity = loginActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Values 0 through 12 each map to their own handler. Any other value, such as 13, 99 or
        // -1, falls to default and reaches onRequestSmsClick.
        switch (this.variant) {
            case 0:
                LoginActivity.onSkipClick(this.activity, view);
                return;
            case 1:
                LoginActivity.onResetPasswordClick(this.activity, view);
                return;
            case 2:
                LoginActivity.onModeToggleClick(this.activity, view);
                return;
            case 3:
                LoginActivity.onQuickLoginClick(this.activity, view);
                return;
            case 4:
                LoginActivity.onPasswordLoginClick(this.activity, view);
                return;
            case 5:
                LoginActivity.onLoginCodeClick(this.activity, view);
                return;
            case 6:
                LoginActivity.onCodeBackClick(this.activity, view);
                return;
            case 7:
                LoginActivity.onBackIconClick(this.activity, view);
                return;
            case 8:
                LoginActivity.onClearPhoneClick(this.activity, view);
                return;
            case 9:
                LoginActivity.onClearPasswordPhoneClick(this.activity, view);
                return;
            case 10:
                LoginActivity.onCodeFieldFocusClick(this.activity, view);
                return;
            case 11:
                LoginActivity.onClearPasswordClick(this.activity, view);
                return;
            case 12:
                LoginActivity.onTogglePasswordClick(this.activity, view);
                return;
            default:
                LoginActivity.onRequestSmsClick(this.activity, view);
                return;
        }
    }
}
