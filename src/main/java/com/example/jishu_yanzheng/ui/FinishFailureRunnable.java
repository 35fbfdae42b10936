/*
 * Holds the arguments of one of two deferred calls and makes that call on run(). The same Object
 * fields hold different types per variant. item is a GalleryPet or a String, holder a
 * MainActivity.DiscoveryHolder or a PetRecord, and result a TextView or a
 * PetInteractionPreviewSheet.PublishResult.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.GalleryPet;

public final class FinishFailureRunnable implements Runnable {
    // Selects which handler run() forwards to.
    public final int variant;
    public final Object receiver;
    public final String text;
    public final Object item;
    public final int index;
    public final Object holder;
    public final Object result;
    public final boolean flag;

    /**
     * Always sets variant 1. It stores the TextView in result and the pet in item, which the
     * default branch of run() casts back.
     */
    public FinishFailureRunnable(int index, TextView textView, GalleryPet galleryPet, MainActivity.DiscoveryHolder discoveryHolder, MainActivity mainActivity, String text, boolean flag) {
        this.variant = 1;
        this.receiver = mainActivity;
        this.text = text;
        this.item = galleryPet;
        this.index = index;
        this.holder = discoveryHolder;
        this.result = textView;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.variant) {
            case 0:
                // These casts succeed only for objects stored by the variant-0 constructor. Fields
                // filled in any other way throw ClassCastException here.
                CustomPetDetailActivity$15.deliverPublishResult((CustomPetDetailActivity$15) this.receiver, this.index, this.text, (PetRecord) this.holder, this.flag, (PetInteractionPreviewSheet.PublishResult) this.result, (String) this.item);
                return;
            default:
                MainActivity.onDiscoveryCardBound(this.index, (TextView) this.result, (GalleryPet) this.item, (MainActivity.DiscoveryHolder) this.holder, (MainActivity) this.receiver, this.text, this.flag);
                return;
        }
    }

    /**
     * Always sets variant 0. The trailing String is kept in item.
     */
    public FinishFailureRunnable(CustomPetDetailActivity$15 callback, int index, String text, PetRecord petRecord, boolean flag, PetInteractionPreviewSheet.PublishResult publishResult, String str) {
        this.variant = 0;
        this.receiver = callback;
        this.index = index;
        this.text = text;
        this.holder = petRecord;
        this.flag = flag;
        this.result = publishResult;
        this.item = str;
    }
}
