/*
 * Packs one of eighteen deferred calls into a Runnable built from four untyped slots: host,
 * dependency, text and extra. Each constructor fills the slots, and run() casts them per kind and
 * passes them to the chosen static handler, whose argument order does not follow the slot order.
 * The convenience constructors fix the kind and put each argument in the slot that kind reads.
 * Casts are checked only in run(), so a slot filled with the wrong type fails there, not at
 * construction.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.jishu_yanzheng.data.AccountReadyResources;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryPet;

import java.io.File;
import java.util.function.BooleanSupplier;

public final class DeferredActionRunnable implements Runnable {
    public final int kind;
    public final Object host;
    public final Object dependency;
    /**
     * Despite its name this slot is not always a string: kind 2 reads a String array, kind 3 an
     * ImageView, kind 5 a PetSiblingPullState.Layout, kind 12 a TextView and kind 13 a File.
     */
    public final Object text;
    public final Object extra;

    /**
     * Declares the text slot as String, so it suits only kinds whose text slot is a String; kinds
     * 2, 3, 5, 12 and 13 need the constructor that takes Object for every slot.
     */
    public DeferredActionRunnable(int kind, Object host, Object dependency, Object extra, String text) {
        this.kind = kind;
        this.host = host;
        this.dependency = dependency;
        this.extra = extra;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> CustomPetDetailActivity$14.forwardNotifyRetained((CustomPetDetailActivity$14)this.host, (com.example.jishu_yanzheng.config.PetRecord)this.dependency, (String)this.text, (String)this.extra);
            case 1 -> CustomPetDetailActivity$19.invokeFailureOnUi((CustomPetDetailActivity$19)this.host, (AlertDialog)this.dependency, (String)this.text, (EditText)this.extra);
            case 2 -> CustomPetDetailActivity$19.invokeSuccessOnUi((CustomPetDetailActivity$19)this.host, (AlertDialog)this.dependency, (String[])this.text, (GalleryPet)this.extra);
            case 3 -> CustomPetDetailActivity$29.applyGifReady((CustomPetDetailActivity$29)this.host, (BooleanSupplier)this.dependency, (ImageView)this.text, (InlinePlaybackEditor.ResourceRef)this.extra);
            case 4 -> CustomPetDetailActivity$32.applyResourceFile((CustomPetDetailActivity$32)this.host, (File)this.dependency, (String)this.text, (ImageView)this.extra);
            case 5 -> PetSiblingPullGesture$1.runPullIfStable((ScrollView)this.host, (View)this.dependency, (PetSiblingPullState.Layout)this.text, (Runnable)this.extra);
            // Here extra is passed before text, so the TextView belongs in extra and the string in
            // text.
            case 6 -> TopicManagementDialog.handleTopicAction((TopicManagementDialog)this.host, (AlertDialog)this.dependency, (TextView)this.extra, (String)this.text);
            case 7 -> CustomPetActivity.dispatchGenerationConfirmation((CustomPetActivity)this.host, (String)this.text, (String)this.extra, (Runnable)this.dependency);
            case 8 -> CustomPetActivity.dispatchPendingCoverPoll((CustomPetActivity)this.host, (CoverGenerationClient.Session)this.dependency, (File)this.extra, (String)this.text);
            case 9 -> CustomPetDetailActivity.runWhenReady((Runnable)this.host, (BooleanSupplier)this.dependency, (ImageView)this.text, (Runnable)this.extra);
            case 10 -> CustomPetDetailActivity.applyIntent((CustomPetDetailActivity)this.host, (android.content.Intent)this.extra, (com.example.jishu_yanzheng.config.PetRecord)this.dependency, (String)this.text);
            case 11 -> CustomPetDetailActivity.applyFile((CustomPetDetailActivity)this.host, (AlertDialog)this.dependency, (File)this.extra, (String)this.text);
            case 12 -> CustomPetDetailActivity.applyError((CustomPetDetailActivity)this.host, (AlertDialog)this.dependency, (TextView)this.text, (Exception)this.extra);
            case 13 -> CustomPetDetailActivity.applyFiles((CustomPetDetailActivity)this.host, (com.example.jishu_yanzheng.config.PetRecord)this.dependency, (File)this.text, (File)this.extra);
            case 14 -> CustomPetDetailActivity.applySessionFile((CustomPetDetailActivity)this.host, (CoverGenerationClient.Session)this.dependency, (File)this.extra, (String)this.text);
            case 15 -> GalleryImportHelper.refreshImportedDisplayTitle((Context)this.host, (File)this.dependency, (String)this.text, (String)this.extra);
            case 16 -> MainActivity.syncOneAccountPetFor((MainActivity)this.host, (String)this.text, (com.example.jishu_yanzheng.config.PetRecord)this.dependency, (File)this.extra);
            // Default branch for any kind from 17 upward or below 0; it expects a MainActivity
            // host, a String text, an AccountReadyResources.Scope dependency and a File extra.
            default -> MainActivity.runRestoreReadyAccountPet((MainActivity)this.host, (String)this.text, (AccountReadyResources.Scope)this.dependency, (File)this.extra);
        }
    }

    public DeferredActionRunnable(CustomPetActivity activity, String string, String string2, Runnable runnable) {
        this.kind = 7;
        this.host = activity;
        this.text = string;
        this.extra = string2;
        this.dependency = runnable;
    }

    public DeferredActionRunnable(CustomPetDetailActivity activity, android.content.Intent intent, com.example.jishu_yanzheng.config.PetRecord petRecord, String string) {
        this.kind = 10;
        this.host = activity;
        this.extra = intent;
        this.dependency = petRecord;
        this.text = string;
    }

    /**
     * Takes the kind from the caller; only 16 and the default range fit a MainActivity host, with
     * obj a PetRecord for 16 and an AccountReadyResources.Scope otherwise.
     */
    public DeferredActionRunnable(MainActivity activity, String string, Object obj, File file, int n) {
        this.kind = n;
        this.host = activity;
        this.text = string;
        this.dependency = obj;
        this.extra = file;
    }

    /**
     * Fully general form that accepts any object in every slot, in host, dependency, text, extra
     * order with the kind last.
     */
    public DeferredActionRunnable(Object host, Object dependency, Object text, Object extra, int kind) {
        this.kind = kind;
        this.host = host;
        this.dependency = dependency;
        this.text = text;
        this.extra = extra;
    }
}
