/*
 * Packages a file and two strings for CustomPetActivity's emotion upgrade so that step can run
 * later as a Runnable.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;

public final class CustomPetFileTask
implements Runnable {
    public final String primaryText;
    public final String secondaryText;
    public final File file;
    public final int kind;
    public final CustomPetActivity activity;

    public CustomPetFileTask(CustomPetActivity customPetActivity, File file, String string, String string2, int n) {
        this.kind = n;
        this.activity = customPetActivity;
        this.file = file;
        this.primaryText = string;
        this.secondaryText = string2;
    }

    @Override
    public final void run() {
        // Kind 0 falls through to dispatchEmotionUpgradeStart, and every other kind calls
        // dispatchEmotionUpgradeResume. Both receive primaryText before secondaryText, in the
        // order the constructor took them.
        switch (this.kind) {
            default: {
                String string = this.primaryText;
                String string2 = this.secondaryText;
                CustomPetActivity.dispatchEmotionUpgradeResume(this.activity, this.file, string, string2);
                return;
            }
            case 0: 
        }
        String string = this.primaryText;
        String string3 = this.secondaryText;
        CustomPetActivity.dispatchEmotionUpgradeStart(this.activity, this.file, string, string3);
    }
}
