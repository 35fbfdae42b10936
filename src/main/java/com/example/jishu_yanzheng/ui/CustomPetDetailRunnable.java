/*
 * Defers one of three static CustomPetDetailActivity file handlers until run, holding the pet
 * record, the two files and the two strings they need. Kind 0 runs handleFileTransfer, kind 1 runs
 * handleFileRestore, and any other kind runs handleFileImport. Every handler receives the same six
 * values in the same order.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;

public final class CustomPetDetailRunnable implements Runnable {
    public final int kind;
    public final CustomPetDetailActivity activity;
    public final File sourceFile;
    public final String tag;
    public final PetRecord config;
    public final File targetFile;
    public final String label;

    /**
     * General constructor; here the activity comes before the record, the reverse of the other
     * constructor's parameter order.
     */
    public CustomPetDetailRunnable(CustomPetDetailActivity activity, PetRecord config, File sourceFile, File targetFile, String string, String string2, int n) {
        this.kind = n;
        this.activity = activity;
        this.config = config;
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.label = string;
        this.tag = string2;
    }

    /**
     * Fixes kind at 2, which falls to default in run and so calls handleFileImport.
     */
    public CustomPetDetailRunnable(PetRecord config, CustomPetDetailActivity activity, File sourceFile, File targetFile, String string, String string2) {
        this.kind = 2;
        this.activity = activity;
        this.config = config;
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.label = string;
        this.tag = string2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                CustomPetDetailActivity.handleFileImport(this.config, this.activity, this.sourceFile, this.targetFile, this.label, this.tag);
                break;
            }
            case 0: {
                CustomPetDetailActivity.handleFileTransfer(this.config, this.activity, this.sourceFile, this.targetFile, this.label, this.tag);
                break;
            }
            case 1: {
                CustomPetDetailActivity.handleFileRestore(this.config, this.activity, this.sourceFile, this.targetFile, this.label, this.tag);
                break;
            }
        }
    }
}
