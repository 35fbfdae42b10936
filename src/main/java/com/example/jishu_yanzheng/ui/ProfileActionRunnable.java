/*
 * Runnable for ProfileActivity: kind 0 finishes the activity after its animation, and any other
 * kind shows the drawer panel.
 */
package com.example.jishu_yanzheng.ui;

@SuppressWarnings("ALL")
public final class ProfileActionRunnable
        implements Runnable {
    public final int kind;
    public final ProfileActivity activity;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ProfileActivity.finishAfterAnimation(activity);
                break;
            default:
                ProfileActivity.showDrawerPanel(activity);
        }
    }

    public ProfileActionRunnable(ProfileActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
