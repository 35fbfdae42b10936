/*
 * Carries five captured values to one of three static handlers. The constructor decides both kind
 * and which Object field each value lands in. The fields listener, file and text hold different
 * types for each kind, so run casts each one back to what its constructor stored.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.ExpressionStore;
import com.example.jishu_yanzheng.data.GalleryPet;

import java.io.File;

public final class MultiTaskRunnable2 implements Runnable {
    public final int kind;
    public final Object target, listener, file, text;
    public final boolean flag;
    public MultiTaskRunnable2(PetRecord record, boolean flag, GalleryImportHelper.Listener listener, File file, String text) {
        // Kind 2 is handled by the default branch, which notifies a GalleryImportHelper listener
        // with the record and file.
        kind = 2; this.target = record; this.flag = flag; this.listener = listener; this.file = file; this.text = text;
    }
    public MultiTaskRunnable2(CustomPetDetailActivity$25 owner, boolean flag, ExpressionStore store, String text, String file) {
        // text and file both hold Strings here, and run reads them back in the same roles.
        kind = 0; this.target = owner; this.flag = flag; this.listener = store; this.text = text; this.file = file;
    }
    public MultiTaskRunnable2(CustomPetDetailActivity$5 owner, File source, PetRecord record, GalleryPet pet, boolean flag) {
        // The fields are filled without regard to their names: listener gets the source File, text
        // the PetRecord and file the GalleryPet, and run reverses this mapping.
        kind = 1; this.target = owner; this.listener = source; this.text = record; this.file = pet; this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: CustomPetDetailActivity$25.applyDone((CustomPetDetailActivity$25) target, flag, (ExpressionStore) listener, (String) text, (String) file); break;
            case 1: CustomPetDetailActivity$5.applyConfirmedPet((CustomPetDetailActivity$5) target, (File) listener, (PetRecord) text, (GalleryPet) file, flag); break;
            default: GalleryImportHelper.notifyAccountListener((PetRecord) target, flag, (GalleryImportHelper.Listener) listener, (File) file, (String) text);
        }
    }
}
