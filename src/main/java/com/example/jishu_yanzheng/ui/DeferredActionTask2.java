/*
 * A Runnable that keeps up to six arguments in untyped fields. When run, it casts them back and
 * forwards them to one of six static handlers in CustomPetDetailActivity$32,
 * CustomPetDetailActivity, GalleryImportHelper or GalleryPetDetailActivity, chosen by kind. The
 * typed constructors fix kind at 0, 1, 4 or 5. The general constructor takes any kind and is the
 * only way to reach cases 2 and 3. What each field holds depends on kind, so the constructor used
 * and the kind must agree.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryPet;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class DeferredActionTask2 implements Runnable {
    public final int kind;

    /**
     * These fields are typed Object because each kind stores different types in them. The run
     * method casts them back case by case.
     */
    public final Object host;
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Holds a File for kinds 0 to 4 but a MaterialButton for kind 5.
     */
    public final Object file;
    /**
     * Always a String, and the one field that run never casts.
     */
    public final String text;

    /**
     * Kind 0, a bitmap-ready result. Second is the Bitmap and third the ImageView.
     */
    public DeferredActionTask2(CustomPetDetailActivity$32 host, BooleanSupplier first, Bitmap second,
            ImageView third, File file, String text) {
        kind = 0;
        this.host = host;
        this.first = first;
        this.second = second;
        this.third = third;
        this.file = file;
        this.text = text;
    }

    /**
     * Kind 1, a preview update. Second is the InteractionPreviewState and third the update
     * Callback.
     */
    public DeferredActionTask2(CustomPetDetailActivity host, BooleanSupplier first, File file,
            InteractionPreviewState second, String text, PublicationItemUpdateCoordinator.Callback third) {
        kind = 1;
        this.host = host;
        this.first = first;
        this.file = file;
        this.second = second;
        this.text = text;
        this.third = third;
    }

    /**
     * General form. For kind 2, run expects host to be a CustomPetDetailActivity, first a Session,
     * second a String and third a Runnable. For kind 3, it expects host to be a PetRecord, first a
     * Context, second a File and third a String.
     */
    public DeferredActionTask2(Object host, Object first, File file, String text, Object second, Object third,
            int kind) {
        this.kind = kind;
        this.host = host;
        this.first = first;
        this.file = file;
        this.text = text;
        this.second = second;
        this.third = third;
    }

    /**
     * Kind 4. Host stays an Object and is never cast. Text comes first in both this constructor
     * and the handler call.
     */
    public DeferredActionTask2(String text, Object host, Context first, File file, GalleryPet second, String third) {
        kind = 4;
        this.text = text;
        this.host = host;
        this.first = first;
        this.file = file;
        this.second = second;
        this.third = third;
    }

    /**
     * Kind 5. First and third are AtomicBoolean flags, second the Dialog, and the file field
     * carries the MaterialButton.
     */
    public DeferredActionTask2(GalleryPetDetailActivity host, AtomicBoolean first, Dialog second, AtomicBoolean third,
            String text, MaterialButton file) {
        kind = 5;
        this.host = host;
        this.first = first;
        this.second = second;
        this.third = third;
        this.text = text;
        this.file = file;
    }

    @Override
    public final void run() {
        // Each case casts the fields in the order its handler's parameters need. A task whose
        // stored types do not match its kind fails here with a ClassCastException, not at
        // construction.
        switch (kind) {
            case 0:
                CustomPetDetailActivity$32.applyBitmapReady((CustomPetDetailActivity$32) host,
                        (BooleanSupplier) first, (Bitmap) second, (ImageView) third, (File) file, text);
                break;
            case 1: {
                CustomPetDetailActivity activity = (CustomPetDetailActivity) host;
                BooleanSupplier first = (BooleanSupplier) this.first;
                File file = (File) this.file;
                InteractionPreviewState second = (InteractionPreviewState) this.second;
                PublicationItemUpdateCoordinator.Callback third = (PublicationItemUpdateCoordinator.Callback) this.third;
                CustomPetDetailActivity.applyPreviewUpdate(activity, first, file, second, text, third);
                break;
            }
            case 2: {
                CustomPetDetailActivity activity2 = (CustomPetDetailActivity) host;
                CoverGenerationClient.Session first = (CoverGenerationClient.Session) this.first;
                File file = (File) this.file;
                String second = (String) this.second;
                Runnable third = (Runnable) this.third;
                // Text is passed before second. The handler's fourth argument is therefore the
                // text field and its fifth the String stored in second.
                CustomPetDetailActivity.handleCoverSessionResult(activity2, first, file, text, second, third);
                break;
            }
            case 3: {
                PetRecord host = (PetRecord) this.host;
                Context first = (Context) this.first;
                File file = (File) this.file;
                File second = (File) this.second;
                String third = (String) this.third;
                // Text again comes before second. Here second is a File, so the handler gets file,
                // text and then the second File.
                GalleryImportHelper.backfillImportedResources(host, first, file, text, second, third);
                break;
            }
            case 4: {
                Context first = (Context) this.first;
                File file = (File) this.file;
                GalleryPet second = (GalleryPet) this.second;
                String third = (String) this.third;
                // Host is handed over uncast, as an Object, after text.
                GalleryImportHelper.storePublicCoverResult(text, host, first, file, second, third);
                break;
            }
            // Kind 5 ends up here, as does any kind outside 0 to 4. A kind of 6 given to the
            // general constructor would cast host to GalleryPetDetailActivity.
            default: {
                GalleryPetDetailActivity host = (GalleryPetDetailActivity) this.host;
                AtomicBoolean first = (AtomicBoolean) this.first;
                Dialog second = (Dialog) this.second;
                AtomicBoolean third = (AtomicBoolean) this.third;
                MaterialButton file = (MaterialButton) this.file;
                GalleryPetDetailActivity.forwardPublicationExport(host, first, second, third, text, file);
                break;
            }
        }
    }
}
