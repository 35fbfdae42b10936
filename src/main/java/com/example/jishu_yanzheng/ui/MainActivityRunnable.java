/*
 * Defers one of two main-activity steps, each of which takes the activity and two strings.
 */
package com.example.jishu_yanzheng.ui;

/** Runs one of two main activity tasks with two captured strings. */
public final class MainActivityRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String primaryText;
    public final String secondaryText;

    public MainActivityRunnable(MainActivity activity, String primaryText, String secondaryText, int action) {
        this.action = action;
        this.activity = activity;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @Override
    public final void run() {
        // Code 0 continues a pending share import, and every other code applies the local pet name
        // to discover. Both receive the two strings in the same order.
        switch (action) {
            case 0:
                MainActivity.continuePendingShareImport(activity, primaryText, secondaryText);
                return;
            default:
                MainActivity.runApplyLocalPetNameToDiscover(activity, primaryText, secondaryText);
                return;
        }
    }
}
