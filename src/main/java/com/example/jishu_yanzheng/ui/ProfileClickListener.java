/*
 * Maps eight profile screen controls to ProfileActivity static handlers by kind and forwards the
 * clicked view. Kinds 0 to 6 each select one handler, and any other value opens privacy
 * permissions.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class ProfileClickListener implements View.OnClickListener {
    public final int kind;
    public final ProfileActivity activity;

    public ProfileClickListener(ProfileActivity activity, int kind) {
        this.kind = kind; this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: ProfileActivity.showNotificationsUnavailable(activity, view); break;
            case 1: ProfileActivity.openFeedback(activity, view); break;
            case 2: ProfileActivity.onSignatureClicked(activity, view); break;
            case 3: ProfileActivity.onDrawerScrimClicked(activity, view); break;
            case 4: ProfileActivity.onLogoutClicked(activity, view); break;
            case 5: ProfileActivity.openAccountSecurity(activity, view); break;
            case 6: ProfileActivity.openCreatorCenter(activity, view); break;
            // The default covers kind 7 and any out-of-range value.
            default: ProfileActivity.openPrivacyPermissions(activity, view);
        }
    }
}
