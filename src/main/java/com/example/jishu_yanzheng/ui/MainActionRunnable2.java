/*
 * Runnable that calls one of three MainActivity static methods with the activity and an int. Kind
 * 0 handles home button art updates, kind 1 the cloud pet sync, and any other value backup
 * progress.
 */
package com.example.jishu_yanzheng.ui;

@SuppressWarnings("ALL")
public final class MainActionRunnable2 implements Runnable {
    public final int kind;
    public final MainActivity activity;
    /**
     * Passed unchanged to whichever method kind selects.
     */
    public final int position;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.onHomeButtonArtUpdated(activity, position);
                break;
            case 1:
                MainActivity.syncAccountPetsFromCloudOn(activity, position);
                break;
            default:
                MainActivity.onAccountBackupProgress(activity, position);
                break;
        }
    }

    public MainActionRunnable2(MainActivity activity, int position, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.position = position;
    }
}
