/*
 * Binds an activity, an item and a list position to a click listener. On click it forwards all
 * three, with the clicked view, to one of two static handlers.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

import com.example.jishu_yanzheng.data.GalleryPet;

import host.BaseActivity;

public final class OperationTracker implements View.OnClickListener {
    // Selects which handler onClick() forwards to.
    public final int variant;
    public final BaseActivity activity;
    public final Object item;
    public final int position;

    public OperationTracker(BaseActivity activity, Object item, int position, int variant) {
        this.variant = variant;
        this.activity = activity;
        this.item = item;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Variant 0 needs a CreatorCenterActivity with a GalleryPet item. Any other value needs a
        // GalleryPetDetailActivity with a String item, and a mismatch throws ClassCastException on
        // click.
        switch (this.variant) {
            case 0:
                CreatorCenterActivity.onPetRowClicked((CreatorCenterActivity) this.activity, (GalleryPet) this.item, this.position, view);
                return;
            default:
                GalleryPetDetailActivity.onRenderAssetsTab((GalleryPetDetailActivity) this.activity, (String) this.item, this.position, view);
                return;
        }
    }
}
