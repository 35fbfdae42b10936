/*
 * Defers one of six calls that each take an owner, two objects and a boolean, choosing the call by
 * kind when run executes. The three constructors differ only in the order of their parameters;
 * each stores target, first, second and flag plus the kind. Each branch casts target, first and
 * second back to the types its handler needs. The stored types must agree with the kind, or a
 * ClassCastException follows.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.GalleryTopic;

import java.io.File;

import org.json.JSONObject;

public final class DeferredActivityTask
implements Runnable {
    public final Object target;
    public final Object first;
    public final Object second;
    public final boolean flag;
    public final int kind;

    public DeferredActivityTask(host.BaseActivity activity, Object object, Object object2, boolean bl, int n) {
        this.kind = n;
        this.target = activity;
        this.first = object;
        this.second = object2;
        this.flag = bl;
    }

    public DeferredActivityTask(Object object, boolean bl, Object object2, Object object3, int n) {
        this.kind = n;
        this.target = object;
        this.flag = bl;
        this.first = object2;
        this.second = object3;
    }

    public DeferredActivityTask(Object object, Object object2, boolean bl, Object object3, int n) {
        this.kind = n;
        this.target = object;
        this.first = object2;
        this.flag = bl;
        this.second = object3;
    }

    @Override
    public final void run() {
        // Kind 0 hands the two JSON objects to a CheckinCallback, and kinds 2 to 4 have their own
        // branches. Kind 1 falls out of its empty case to the topic action below. Any other value,
        // such as 5, posts the import duplicate prompt.
        switch (this.kind) {
            case 0: {
                boolean bl = this.flag;
                JSONObject response = (JSONObject)this.first;
                JSONObject body = (JSONObject)this.second;
                ((CheckinCallback)this.target).handleResponse(bl, response, body);
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity)this.target;
                PetRecord petRecord = (PetRecord)this.first;
                File file = (File)this.second;
                boolean bl = this.flag;
                MainActivity.postImportDuplicatePrompt(mainActivity, petRecord, file, bl);
                return;
            }
            case 4: {
                GalleryPetDetailActivity galleryPetDetailActivity = (GalleryPetDetailActivity)this.target;
                File file = (File)this.first;
                File file2 = (File)this.second;
                boolean bl = this.flag;
                // The boolean is passed between the two files, matching the parameter order of
                // summonCustomPackageStep.
                GalleryPetDetailActivity.summonCustomPackageStep(galleryPetDetailActivity, file, bl, file2);
                return;
            }
            case 3: {
                CustomPetDetailActivity customPetDetailActivity = (CustomPetDetailActivity)this.target;
                File file = (File)this.first;
                Runnable runnable = (Runnable)this.second;
                boolean bl = this.flag;
                CustomPetDetailActivity.onFileCheckFinished(customPetDetailActivity, file, runnable, bl);
                return;
            }
            case 2: {
                CustomPetActivity customPetActivity = (CustomPetActivity)this.target;
                Runnable runnable = (Runnable)this.first;
                String string = (String)this.second;
                boolean bl = this.flag;
                CustomPetActivity.forwardRequestGenerationConfirmation(customPetActivity, bl, runnable, string);
                return;
            }
            case 1: 
        }
        TopicManagementDialog dialogCallback = (TopicManagementDialog)this.target;
        AlertDialog alertDialog = (AlertDialog)this.first;
        GalleryTopic.Managed managed = (GalleryTopic.Managed)this.second;
        boolean bl = this.flag;
        // The handler takes the boolean between the dialog and the managed topic, so flag is
        // passed second here.
        TopicManagementDialog.finishTopicAction(dialogCallback, alertDialog, bl, managed);
    }
}
