/*
 * Adapts the privacy screen's click handlers to one View.OnClickListener class: each instance
 * pairs the activity with a kind code, and onClick passes the activity and the clicked view to the
 * static handler that matches that code.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

// Routes a click on the privacy screen to the handler selected by kind.
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final PrivacyPermissionsActivity activity;

    public ClickDispatcher(PrivacyPermissionsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Kinds 0 to 3 map to fixed handlers; every other value, including negatives, opens the
        // privacy policy.
        switch (kind) {
            case 0 -> PrivacyPermissionsActivity.onImmersiveAppsEntryClicked(activity, v);
            case 1 -> PrivacyPermissionsActivity.onAntiCleanupGuideClicked(activity, v);
            case 2 -> PrivacyPermissionsActivity.onAntiCleanupLockGuideClicked(activity, v);
            case 3 -> PrivacyPermissionsActivity.onBackClicked(activity, v);
            default -> PrivacyPermissionsActivity.openPrivacyPolicy(activity, v);
        }
    }
}
