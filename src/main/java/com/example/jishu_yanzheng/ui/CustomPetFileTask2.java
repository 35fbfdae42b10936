/*
 * When run, hands the captured activity and file to one of three static CustomPetDetailActivity
 * methods chosen by the action code.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;

public final class CustomPetFileTask2 implements Runnable {
    public final int action;

    public final CustomPetDetailActivity activity;

    public final File file;

    public CustomPetFileTask2(CustomPetDetailActivity activity, File file, int i) {
        this.action = i;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void run() {
        // 0 calls applyPetFile and 1 calls reloadPetFile; every other value, negatives included,
        // reaches finishPetFile.
        switch (this.action) {
            case 0:
                CustomPetDetailActivity.applyPetFile(this.activity, this.file);
                return;
            case 1:
                CustomPetDetailActivity.reloadPetFile(this.activity, this.file);
                return;
            default:
                CustomPetDetailActivity.finishPetFile(this.activity, this.file);
                return;
        }
    }
}
