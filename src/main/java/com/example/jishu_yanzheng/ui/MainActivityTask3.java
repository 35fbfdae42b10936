/*
 * Posts a MainActivity step for one pet: run calls the static method chosen by kind, always with
 * the activity and the pet.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

// Runs one of the main screen tasks for a pet, selected by kind.
public final class MainActivityTask3 implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final PetRecord pet;

    public MainActivityTask3(MainActivity activity, PetRecord pet, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.pet = pet;
    }

    @Override
    public final void run() {
        // Only kinds 0 and 1 are explicit; every other value calls invokeAccountRefreshListener.
        switch (kind) {
            case 0 -> MainActivity.runGallerySummon(activity, pet);
            case 1 -> MainActivity.runGallerySummon2(activity, pet);
            default -> MainActivity.invokeAccountRefreshListener(activity, pet);
        }
    }
}
