/*
 * Captures the values for one of four static handlers (applyPermissionStatus, onImageViewerLoaded,
 * finishPasswordLogin or postImportSuccessOnMain) and replays them later through run. Each of the
 * four constructors fixes the kind and decides which shared field holds which value; run casts the
 * fields back by kind. The fields are typed loosely because their contents change with the kind.
 * For example, file holds a File for kinds 0 and 3, a BooleanSupplier for kind 2 and a
 * BmobException for kind 1.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;

import cn.bmob.v3.exception.BmobException;

import com.bumptech.glide.request.target.CustomTarget;
import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.data.MyUser;

import java.io.File;
import java.io.Serializable;
import java.util.function.BooleanSupplier;

public final class DeferredActionTask
implements Runnable {
    public final Object owner;
    public final long timestamp;
    public final Object file;
    public final Serializable text;
    public final Object config;
    public final int kind;
    public final Object status;

    public DeferredActionTask(CustomPetDetailActivity$6 statusCallback, long l, File file, String string, PetRecord petRecord, GalleryRepository.Status status) {
        this.kind = 0;
        this.owner = statusCallback;
        this.timestamp = l;
        this.file = file;
        this.text = string;
        this.config = petRecord;
        this.status = status;
    }

    /**
     * The second String lands in status, not text, and the timestamp is the last parameter here,
     * unlike in the other constructors.
     */
    public DeferredActionTask(MainActivity mainActivity, PetRecord petRecord, File file, String string, String string2, long l) {
        this.kind = 3;
        this.owner = mainActivity;
        this.config = petRecord;
        this.file = file;
        this.text = string;
        this.status = string2;
        this.timestamp = l;
    }

    /**
     * The BooleanSupplier goes into file and the image bytes into text. The kind 2 branch of run
     * reads them back from those same fields.
     */
    public DeferredActionTask(GalleryPetDetailActivity galleryPetDetailActivity, BooleanSupplier booleanSupplier, long l, byte[] byArray, CustomTarget customTarget, Dialog dialog) {
        this.kind = 2;
        this.owner = galleryPetDetailActivity;
        this.file = booleanSupplier;
        this.timestamp = l;
        this.text = byArray;
        this.config = customTarget;
        this.status = dialog;
    }

    public DeferredActionTask(LoginActivity$7 loginCallback, long l, BmobException bmobException, MyUser myUser, String string, String string2) {
        this.kind = 1;
        this.owner = loginCallback;
        this.timestamp = l;
        this.file = bmobException;
        this.config = myUser;
        this.text = string;
        this.status = string2;
    }

    @Override
    public final void run() {
        // Kinds 0 to 2 have their own branches, and kind 3 has an empty case that leaves the
        // switch. Since there is no default, any kind other than 0, 1 or 2 reaches the import
        // handler below.
        switch (this.kind) {
            case 2: {
                GalleryPetDetailActivity galleryPetDetailActivity = (GalleryPetDetailActivity)this.owner;
                BooleanSupplier booleanSupplier = (BooleanSupplier)this.file;
                long l = this.timestamp;
                byte[] byArray = (byte[])this.text;
                CustomTarget customTarget = (CustomTarget)this.config;
                Dialog dialog = (Dialog)this.status;
                GalleryPetDetailActivity.onImageViewerLoaded(galleryPetDetailActivity, booleanSupplier, l, byArray, customTarget, dialog);
                return;
            }
            case 1: {
                LoginActivity$7 loginCallback = (LoginActivity$7)this.owner;
                long l = this.timestamp;
                BmobException bmobException = (BmobException)this.file;
                MyUser myUser = (MyUser)this.config;
                String string = (String)this.text;
                String string2 = (String)this.status;
                LoginActivity$7.finishPasswordLogin(loginCallback, l, bmobException, myUser, string, string2);
                return;
            }
            case 0: {
                CustomPetDetailActivity$6 statusCallback = (CustomPetDetailActivity$6)this.owner;
                long l = this.timestamp;
                File file = (File)this.file;
                String string = (String)this.text;
                PetRecord petRecord = (PetRecord)this.config;
                GalleryRepository.Status status = (GalleryRepository.Status)this.status;
                CustomPetDetailActivity$6.applyPermissionStatus(statusCallback, l, file, string, petRecord, status);
                return;
            }
            case 3: 
        }
        MainActivity.postImportSuccessOnMain((MainActivity)this.owner, (PetRecord)this.config, (File)this.file, (String)this.text, (String)this.status, this.timestamp);
    }
}
