/*
 * Defers one of two detail-launch calls on a GalleryPetDetailActivity$5 object, carrying ten
 * values that are handed over unchanged. The constructor used fixes the mode: mode 0 calls
 * launchDetail and mode 1 calls launchDetailDeferred, and both receive the fields in the same
 * order.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.GalleryPet;

import java.util.function.BooleanSupplier;

public final class DetailLaunchTask implements Runnable {
    public final int mode;
    public final GalleryPetDetailActivity$5 detailActivity$5;
    public final GalleryPet pet;
    public final GalleryDisplayPreview.Summary summary;
    public final BooleanSupplier condition;
    public final long time;
    public final String text;
    public final long time2;
    public final PetRecord record;
    public final long time3;
    public final int value;

    public DetailLaunchTask(GalleryPetDetailActivity$5 activity5, GalleryPet galleryPet, GalleryDisplayPreview.Summary summary, BooleanSupplier booleanSupplier, long time, String string, long time2, PetRecord petRecord, long time3, int n) {
        this.mode = 0;
        this.detailActivity$5 = activity5;
        this.pet = galleryPet;
        this.summary = summary;
        this.condition = booleanSupplier;
        this.time = time;
        this.text = string;
        this.time2 = time2;
        this.record = petRecord;
        this.time3 = time3;
        this.value = n;
    }

    /**
     * Takes the same value types as the mode 0 constructor in a different order, which keeps the
     * two overloads apart. For example, the first long is the third argument here but the fifth
     * there; each is still stored by name, so time, time2 and time3 reach the handler in the same
     * places either way.
     */
    public DetailLaunchTask(GalleryPetDetailActivity$5 activity5, BooleanSupplier booleanSupplier, long time, GalleryPet galleryPet, GalleryDisplayPreview.Summary summary, long time2, String string, long time3, PetRecord petRecord, int n) {
        this.mode = 1;
        this.detailActivity$5 = activity5;
        this.condition = booleanSupplier;
        this.time = time;
        this.pet = galleryPet;
        this.summary = summary;
        this.time2 = time2;
        this.text = string;
        this.time3 = time3;
        this.record = petRecord;
        this.value = n;
    }

    @Override
    public final void run() {
        // Only 0 and 1 are ever set by the constructors, so the default branch is the deferred
        // launch.
        switch (mode) {
            case 0 -> GalleryPetDetailActivity$5.launchDetail(this.detailActivity$5, this.pet, this.summary, this.condition, this.time, this.text, this.time2, this.record, this.time3, this.value);
            default -> GalleryPetDetailActivity$5.launchDetailDeferred(this.detailActivity$5, this.pet, this.summary, this.condition, this.time, this.text, this.time2, this.record, this.time3, this.value);
        }
    }
}
