/*
 * Carries the arguments of one of four deferred tasks, one sticker preview refresh and three
 * detail-activity steps, in Object-typed fields and replays them when run. The constructor chosen
 * fixes the action code, and run casts each field back to the type that constructor accepted.
 * Because of this, the same field may hold a dialog for one action and a String for another.
 * StickerToggleListener holds an instance of this class and passes it to the sticker toggle
 * handlers.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.google.android.material.button.MaterialButton;

import java.io.File;

/** Runs one of several detail tasks; each constructor fixes the task and the values it captures. */
public final class DetailTaskRunnable implements Runnable {
    /**
     * Set only by the constructor: 0 refreshes the sticker preview, 1 handles a ready cover file,
     * 2 handles a generated cover and 3 applies a publication item update.
     */
    public final int action;
    public final Object owner;
    public final Object subject;
    public final File file;
    public final Object detail;
    public final Object source;
    public final Object firstTarget;
    public final Object secondTarget;
    public final Object thirdTarget;
    public final Object finalTarget;

    /**
     * Action 1 constructor. Its parameter order matches the cover-file handler exactly.
     */
    public DetailTaskRunnable(CustomPetDetailActivity owner, PetRecord subject, File file, String detail, File source,
            AlertDialog firstTarget, AlertDialog secondTarget, MaterialButton thirdTarget, MaterialButton finalTarget) {
        action = 1;
        this.owner = owner;
        this.subject = subject;
        this.file = file;
        this.detail = detail;
        this.source = source;
        this.firstTarget = firstTarget;
        this.secondTarget = secondTarget;
        this.thirdTarget = thirdTarget;
        this.finalTarget = finalTarget;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Here owner is a boolean array, not an activity. It is shared by reference, so
                // the handler reads whatever values the array holds at run time. source is a
                // second File and finalTarget an array of buttons.
                StickerAssetSheet.refreshPreview((boolean[]) owner, file, (File) source, (Activity) subject,
                        (ImageView) detail, (TextView) firstTarget, (TextView) secondTarget, (TextView) thirdTarget,
                        (MaterialButton[]) finalTarget);
                return;
            case 1:
                // The casts follow the action-1 constructor; source is a second File next to file.
                CustomPetDetailActivity.onCoverFileReady((CustomPetDetailActivity) owner, (PetRecord) subject, file,
                        (String) detail, (File) source, (AlertDialog) firstTarget, (AlertDialog) secondTarget,
                        (MaterialButton) thirdTarget, (MaterialButton) finalTarget);
                return;
            case 2:
                // For action 2, source and subject both hold Strings and are passed in that order,
                // source first. finalTarget is a Runnable handed on to the handler.
                CustomPetDetailActivity.onCoverGenerated((CustomPetDetailActivity) owner, (String) source,
                        (String) subject, (CoverGenerationClient.Session) detail, file, (String) firstTarget,
                        (MaterialButton) secondTarget, (AlertDialog) thirdTarget, (Runnable) finalTarget);
                return;
            default:
                // Only action 3 arrives here from a constructor. In this action subject holds a
                // button and detail holds the pet record.
                CustomPetDetailActivity.applyPublicationItemUpdate((CustomPetDetailActivity) owner,
                        (ValidatingBooleanSupplier) source, (MaterialButton) subject, (TextView) firstTarget,
                        (PetRecord) detail, file, (String) secondTarget, (String) thirdTarget,
                        (PublicationItemUpdateCoordinator.Callback) finalTarget);
                return;
        }
    }

    /**
     * Action 3 constructor. It puts the supplier in source, the record in detail and the two
     * strings in secondTarget and thirdTarget.
     */
    public DetailTaskRunnable(CustomPetDetailActivity owner, ValidatingBooleanSupplier source, MaterialButton subject,
            TextView firstTarget, PetRecord detail, File file, String secondTarget, String thirdTarget,
            PublicationItemUpdateCoordinator.Callback finalTarget) {
        action = 3;
        this.owner = owner;
        this.source = source;
        this.subject = subject;
        this.firstTarget = firstTarget;
        this.detail = detail;
        this.file = file;
        this.secondTarget = secondTarget;
        this.thirdTarget = thirdTarget;
        this.finalTarget = finalTarget;
    }

    /**
     * Action 2 constructor. The session object is kept in detail.
     */
    public DetailTaskRunnable(CustomPetDetailActivity owner, String source, String subject,
            CoverGenerationClient.Session detail, File file, String firstTarget, MaterialButton secondTarget,
            AlertDialog thirdTarget, Runnable finalTarget) {
        action = 2;
        this.owner = owner;
        this.source = source;
        this.subject = subject;
        this.detail = detail;
        this.file = file;
        this.firstTarget = firstTarget;
        this.secondTarget = secondTarget;
        this.thirdTarget = thirdTarget;
        this.finalTarget = finalTarget;
    }

    /**
     * Action 0 constructor. It is the only one whose owner is not an activity; it uses the boolean
     * array as owner and a plain Activity as subject.
     */
    public DetailTaskRunnable(boolean[] owner, File file, File source, Activity subject, ImageView detail,
            TextView firstTarget, TextView secondTarget, TextView thirdTarget, MaterialButton[] finalTarget) {
        action = 0;
        this.owner = owner;
        this.file = file;
        this.source = source;
        this.subject = subject;
        this.detail = detail;
        this.firstTarget = firstTarget;
        this.secondTarget = secondTarget;
        this.thirdTarget = thirdTarget;
        this.finalTarget = finalTarget;
    }
}
