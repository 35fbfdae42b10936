/*
 * Defers a follow-up call that takes an owner, a timestamp and a file-like value, replaying it
 * later through run. The five constructors each fix the kind, from 0 to 4, and place their values
 * into the shared owner, timestamp, file, text and config fields; run casts them back for that
 * kind. Field types are loose because the contents vary: text holds a String or an AtomicBoolean,
 * file holds a File or a BmobException, and config holds a PetRecord, a MyUser, a clip or a
 * String.
 */
package com.example.jishu_yanzheng.ui;

import cn.bmob.v3.exception.BmobException;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.MyUser;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeferredFileActionTask
implements Runnable {
    public final Object owner;
    public final long timestamp;
    public final Serializable file;
    public final Serializable text;
    public final Object config;
    public final int kind;

    /**
     * The AtomicBoolean is kept in text and the clip in config. Kind 1 reads them from there and
     * passes the flag first.
     */
    public DeferredFileActionTask(GalleryPetDetailActivity galleryPetDetailActivity, AtomicBoolean atomicBoolean, long l, File file, GalleryPublicationPreview.Clip clip) {
        this.kind = 1;
        this.owner = galleryPetDetailActivity;
        this.text = atomicBoolean;
        this.timestamp = l;
        this.file = file;
        this.config = clip;
    }

    /**
     * For kind 2 the BmobException sits in file and the user in config, and finishSmsLogin
     * receives them after the timestamp.
     */
    public DeferredFileActionTask(LoginActivity$6 loginCallback, long l, BmobException bmobException, MyUser myUser, String string) {
        this.kind = 2;
        this.owner = loginCallback;
        this.timestamp = l;
        this.file = bmobException;
        this.config = myUser;
        this.text = string;
    }

    /**
     * Uses the same field layout as the kind 0 constructor, but the owner is the activity, and run
     * calls retryStatusRequest instead.
     */
    public DeferredFileActionTask(CustomPetDetailActivity customPetDetailActivity, long l, File file, String string, PetRecord petRecord) {
        this.kind = 3;
        this.owner = customPetDetailActivity;
        this.config = petRecord;
        this.file = file;
        this.timestamp = l;
        this.text = string;
    }

    /**
     * Only this constructor stores a String in config. The timestamp comes last here and is also
     * passed last to postImportSuccess.
     */
    public DeferredFileActionTask(MainActivity mainActivity, File file, String string, String string2, long l) {
        this.kind = 4;
        this.owner = mainActivity;
        this.file = file;
        this.text = string;
        this.config = string2;
        this.timestamp = l;
    }

    public DeferredFileActionTask(CustomPetDetailActivity$6 statusCallback, long l, File file, String string, PetRecord petRecord) {
        this.kind = 0;
        this.owner = statusCallback;
        this.timestamp = l;
        this.file = file;
        this.text = string;
        this.config = petRecord;
    }

    @Override
    public final void run() {
        // Kinds 1 to 3 have their own branches, and kind 0 falls out of its empty case to
        // retryStatusFailure below. Kind 4, the only other value the constructors set, takes the
        // default branch to postImportSuccess.
        switch (this.kind) {
            case 3: {
                CustomPetDetailActivity customPetDetailActivity = (CustomPetDetailActivity)this.owner;
                long l = this.timestamp;
                File file = (File)this.file;
                String string = (String)this.text;
                PetRecord petRecord = (PetRecord)this.config;
                CustomPetDetailActivity.retryStatusRequest(customPetDetailActivity, l, file, string, petRecord);
                return;
            }
            case 2: {
                LoginActivity$6 loginCallback = (LoginActivity$6)this.owner;
                long l = this.timestamp;
                BmobException bmobException = (BmobException)this.file;
                MyUser myUser = (MyUser)this.config;
                String string = (String)this.text;
                LoginActivity$6.finishSmsLogin(loginCallback, l, bmobException, myUser, string);
                return;
            }
            case 1: {
                GalleryPetDetailActivity galleryPetDetailActivity = (GalleryPetDetailActivity)this.owner;
                AtomicBoolean atomicBoolean = (AtomicBoolean)this.text;
                long l = this.timestamp;
                File file = (File)this.file;
                GalleryPublicationPreview.Clip clip = (GalleryPublicationPreview.Clip)this.config;
                GalleryPetDetailActivity.runLegacyPackageReplay(galleryPetDetailActivity, atomicBoolean, l, file, clip);
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity)this.owner;
                File file = (File)this.file;
                String string = (String)this.text;
                String string2 = (String)this.config;
                long l = this.timestamp;
                MainActivity.postImportSuccess(mainActivity, file, string, string2, l);
                return;
            }
            case 0: 
        }
        CustomPetDetailActivity$6 statusCallback = (CustomPetDetailActivity$6)this.owner;
        long l = this.timestamp;
        File file = (File)this.file;
        String string = (String)this.text;
        PetRecord petRecord = (PetRecord)this.config;
        CustomPetDetailActivity$6.retryStatusFailure(statusCallback, l, file, string, petRecord);
    }
}
