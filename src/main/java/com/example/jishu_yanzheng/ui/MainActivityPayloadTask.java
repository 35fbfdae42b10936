/*
 * Queues one of three MainActivity calls, each of which takes a payload and a flag. The
 * three-argument constructor always makes kind 0 with a PetRecord. The four-argument one takes a
 * Serializable and an explicit kind, and run casts the payload to ArrayList for kind 1 or to File
 * for any other value.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

// Hands a payload to the main screen; its type depends on kind.
public final class MainActivityPayloadTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;
    public final boolean flag;

    public MainActivityPayloadTask(MainActivity activity, boolean flag, PetRecord payload) {
        this.kind = 0;
        this.activity = activity;
        this.flag = flag;
        this.payload = payload;
    }

    public MainActivityPayloadTask(MainActivity activity, Serializable payload, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 passes the flag before the payload; the other branches pass it after.
            case 0 -> { PetRecord payload = (PetRecord) this.payload; MainActivity.dispatchBackupLocalCustomPets(activity, this.flag, payload); }
            case 1 -> { ArrayList payload = (ArrayList) this.payload; boolean flag = this.flag; MainActivity.applyAccountPetDeletionTombstonesFor(activity, payload, flag); }
            default -> { File payload = (File) this.payload; boolean flag = this.flag; MainActivity.postImportDuplicateResult(activity, payload, flag); }
        }
    }
}
