/*
 * Routes clicks on the account security screen to one of nine static handlers on
 * AccountSecurityActivity, choosing the handler by the integer kind fixed at construction. One
 * class serves every row, so whoever creates it must pass the kind that matches the view it is
 * attached to.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class AccountSecurityClickListener
implements View.OnClickListener {
    public final int kind;
    public final AccountSecurityActivity activity;

    public AccountSecurityClickListener(AccountSecurityActivity accountSecurityActivity, int n) {
        this.kind = n;
        this.activity = accountSecurityActivity;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 1 to 7 each have their own handler. Kind 0 matches an empty case, leaves the
        // switch and reaches the signature-row call below. Any other value, such as 8 or -1, goes
        // to the user id handler.
        switch (this.kind) {
            default: {
                AccountSecurityActivity.onUserIdClicked(this.activity, view);
                return;
            }
            case 7: {
                AccountSecurityActivity.onLogoutClicked(this.activity, view);
                return;
            }
            case 6: {
                AccountSecurityActivity.onEditSignatureClicked(this.activity, view);
                return;
            }
            case 5: {
                AccountSecurityActivity.onNicknameRowClicked(this.activity, view);
                return;
            }
            case 4: {
                AccountSecurityActivity.onDeleteAccountClicked(this.activity, view);
                return;
            }
            case 3: {
                AccountSecurityActivity.onBackClicked(this.activity, view);
                return;
            }
            case 2: {
                AccountSecurityActivity.onPasswordRowClicked(this.activity, view);
                return;
            }
            case 1: {
                AccountSecurityActivity.onLoginRequiredRowClicked(this.activity, view);
                return;
            }
            case 0: 
        }
        AccountSecurityActivity.onSignatureRowClicked(this.activity, view);
    }
}
