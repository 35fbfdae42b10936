/*
 * Packs a deferred call into one Runnable: the constructor stores an int selector with a target
 * object and a payload object, and run() uses the selector to pick one of thirty static handlers.
 * It casts target and payload to the types that handler takes. Nothing is checked when the object
 * is built, so a target or payload of the wrong type surfaces as a ClassCastException only when
 * run() is called. One instance type serves update install, creator overview, gallery detail,
 * login and main-screen callbacks alike.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.utils.UpdateInfo;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class ActionDispatchRunnable implements Runnable {
    /**
     * Selector read only in run(); values 0 to 28 each map to their own handler, and every other
     * value, negatives included, falls to the default branch.
     */
    public final int kind;
    /**
     * Usually the screen or helper whose handler runs, but not always an activity: kind 25 expects
     * a MaterialButton and kind 26 a Runnable.
     */
    public final Object target;
    /**
     * Argument for the handler; a null payload passes every cast and reaches the handler as null.
     */
    public final Object payload;

    /**
     * Arguments arrive as target, kind, payload, not in field order, so callers must put the
     * selector second.
     */
    public ActionDispatchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> AppUpdateActivity$1.installDownloadedFile((AppUpdateActivity$1)this.target, (File)this.payload);
            case 1 -> AppUpdateActivity$1.showInstallError((AppUpdateActivity$1)this.target, (Exception)this.payload);
            case 2 -> CreatorCenterActivity.onOverviewReceived((CreatorCenterActivity)this.target, (CreatorCenterActivity.CreatorOverview)this.payload);
            case 3 -> CustomPetDetailActivity$17.invokeSuccessOnUi((CustomPetDetailActivity$17)this.target, (GalleryPet)this.payload);
            case 4 -> CustomPetDetailActivity$20.invokeSuccessOnUi((CustomPetDetailActivity$20)this.target, (String)this.payload);
            case 5 -> CustomPetDetailActivity$25.applyProgress((CustomPetDetailActivity$25)this.target, (CustomPetDetailActivity.StaticTile)this.payload);
            case 6 -> GalleryPetDetailActivity$10.applyStatus((GalleryPetDetailActivity$10)this.target, (GalleryRepository.Status)this.payload);
            case 7 -> GalleryPetDetailActivity$11.applyText((GalleryPetDetailActivity$11)this.target, (String)this.payload);
            case 8 -> GalleryPetDetailActivity$5.applyDetailReady((GalleryPetDetailActivity$5)this.target, (BooleanSupplier)this.payload);
            case 9 -> GalleryResourceStore.storeEntry((GalleryResourceStore)this.target, (GalleryResourceStore.Entry)this.payload);
            case 10 -> GalleryResourceStore.Observer.notifySnapshot((GalleryResourceStore.Observer)this.target, (GalleryResourceStore.Snapshot)this.payload);
            case 11 -> LoginActivity$2.notifyWechatFailure((LoginActivity$2)this.target, (IOException)this.payload);
            case 12 -> ((PublicContentsCallback)this.target).removeFailedKey((String)this.payload);
            case 13 -> ((CreditsCallback)this.target).applyCheckinData((JSONObject)this.payload);
            case 14 -> ((PublicPetCallback)this.target).renderPet((GalleryPet)this.payload);
            case 15 -> PetInteractionPreviewSheet.bindTopicLayout((PetInteractionPreviewSheet)this.target, (LinearLayout)this.payload);
            case 16 -> PetInteractionPreviewSheet.finishPublish((PetInteractionPreviewSheet)this.target, (String)this.payload);
            // The cast is to a raw ArrayList, so element types are not checked here.
            case 17 -> AppSelectActivity.showApps((AppSelectActivity)this.target, (ArrayList)this.payload);
            case 18 -> CreatorCenterActivity.requestOverview((CreatorCenterActivity)this.target, (String)this.payload);
            case 19 -> CreatorCenterActivity.onOverviewFailed((CreatorCenterActivity)this.target, (Exception)this.payload);
            case 20 -> CustomPetActivity.handleViewClick((CustomPetActivity)this.target, (View)this.payload);
            case 21 -> CustomPetDetailActivity.handleImageUri((CustomPetDetailActivity)this.target, (Uri)this.payload);
            case 22 -> CustomPetDetailActivity.applyFlags((CustomPetDetailActivity)this.target, (boolean[])this.payload);
            case 23 -> CustomPetDetailActivity.applyLayout((CustomPetDetailActivity)this.target, (LinearLayout)this.payload);
            case 24 -> CustomPetDetailActivity.handleViewTap((CustomPetDetailActivity)this.target, (View)this.payload);
            case 25 -> CustomPetDetailActivity.applyLabels((MaterialButton)this.target, (String[])this.payload);
            case 26 -> GalleryPetDetailActivity.commitSummonSelection2((Runnable)this.target, (boolean[])this.payload);
            case 27 -> GalleryPetDetailActivity.onActionPreviewDismissed((GalleryPetDetailActivity)this.target, (Dialog)this.payload);
            case 28 -> MainActivity.onDailyUpdateChecked((MainActivity)this.target, (UpdateInfo)this.payload);
            // Catches any kind not listed above, so a mistyped selector such as 30 runs the
            // account sync import with whatever target and payload were stored, failing only if
            // their casts do.
            default -> MainActivity.invokeAccountSyncImport((MainActivity)this.target, (File)this.payload);
        }
    }
}
