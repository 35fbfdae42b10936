/*
 * Defers one of eight CustomPetDetailActivity handlers, each receiving the same activity, pet
 * record and file; the int kind picks the handler when run() is called.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;

public final class CustomPetDetailRunnable2 implements Runnable {
    public final int kind;
    public final CustomPetDetailActivity activity;
    public final PetRecord record;
    public final File file;

    /**
     * Arguments arrive as kind, record, activity, file; the handlers receive them reordered as
     * activity, record, file.
     */
    public CustomPetDetailRunnable2(int kind, PetRecord petRecord, CustomPetDetailActivity activity, File file) {
        this.kind = kind;
        this.activity = activity;
        this.record = petRecord;
        this.file = file;
    }

    @Override
    public final void run() {
        // Kinds 0 to 6 are listed; every other value, negatives included, goes to removePetFile.
        switch (this.kind) {
            case 0 -> CustomPetDetailActivity.showPreview(this.activity, this.record, this.file);
            case 1 -> CustomPetDetailActivity.applyPreview(this.activity, this.record, this.file);
            case 2 -> CustomPetDetailActivity.updatePetFile(this.activity, this.record, this.file);
            case 3 -> CustomPetDetailActivity.renderPetFile(this.activity, this.record, this.file);
            case 4 -> CustomPetDetailActivity.reloadPetFile(this.activity, this.record, this.file);
            case 5 -> CustomPetDetailActivity.savePetFile(this.activity, this.record, this.file);
            case 6 -> CustomPetDetailActivity.syncPetFile(this.activity, this.record, this.file);
            default -> CustomPetDetailActivity.removePetFile(this.activity, this.record, this.file);
        }
    }
}
