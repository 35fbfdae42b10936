/*
 * Carries the full argument set for a frame-image step of CustomPetDetailActivity: a file array,
 * an index range, a pet record, source and target files and an image view. Running it passes all
 * eight values unchanged, to bindFrameImages for action 0 or to refreshFrameImages otherwise.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.ImageView;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;

public final class CustomPetImageRunnable implements Runnable {
    public final int action;

    public final CustomPetDetailActivity activity;

    public final File[] files;

    /**
     * startIndex and endIndex are stored as given; nothing here ties them to the length of files,
     * so any range rule lives in the called methods.
     */
    public final int startIndex;

    public final int endIndex;

    public final PetRecord config;

    public final File sourceFile;

    public final ImageView imageView;

    public final File targetFile;

    public CustomPetImageRunnable(CustomPetDetailActivity activity, File[] files, int startIndex, int endIndex, PetRecord config, File sourceFile, ImageView imageView, File targetFile, int i) {
        this.action = i;
        this.activity = activity;
        this.files = files;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.config = config;
        this.sourceFile = sourceFile;
        this.imageView = imageView;
        this.targetFile = targetFile;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                CustomPetDetailActivity.bindFrameImages(this.activity, this.files, this.startIndex, this.endIndex, this.config, this.sourceFile, this.imageView, this.targetFile);
                return;
            default:
                CustomPetDetailActivity.refreshFrameImages(this.activity, this.files, this.startIndex, this.endIndex, this.config, this.sourceFile, this.imageView, this.targetFile);
                return;
        }
    }
}
