/*
 * Sends a view tap to one of seven owners chosen by mode. The targets are discovery preview
 * dismissal, a retry click, and the back and cancel handlers, plus click handlers on the message
 * center, new user guide and privacy policy screens.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class NavigationClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Cast on every click, so its runtime type must match the mode.
     */
    public final Object owner;

    public NavigationClickListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                DiscoveryDisplayPreviewDialogs.dismissPreview((DiscoveryDisplayPreviewDialogs) owner, view);
                return;
            case 1:
                ((DiscoveryPageCallback) owner).runRetryClick(view);
                return;
            case 2:
                AppSelectActivity.onBackClicked((AppSelectActivity) owner, view);
                return;
            case 3:
                EditProfileBottomSheetFragment.onCancelClicked((EditProfileBottomSheetFragment) owner, view);
                return;
            case 4:
                MessageCenterActivity.finishOnClick((MessageCenterActivity) owner, view);
                return;
            case 5:
                NewUserGuideActivity.finishOnClick((NewUserGuideActivity) owner, view);
                return;
            // Any value other than 0 to 5 routes here, so the owner must then be a
            // PrivacyPolicyActivity.
            default:
                PrivacyPolicyActivity.handleClick((PrivacyPolicyActivity) owner, view);
                return;
        }
    }
}
