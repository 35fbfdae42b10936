/*
 * The owner is stored as host.BaseActivity and cast by kind. Kinds 0 to 2 require a
 * CustomPetActivity, and every other kind requires a GalleryPetDetailActivity. The index is fixed
 * per instance, so each item in a list or grid needs its own listener to report its own position.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

/**
 * Forwards an indexed click to the owning activity; {@code kind} selects the handler.
 */
public final class PetClickListener implements View.OnClickListener {
    public final int kind;
    public final host.BaseActivity owner;
    public final int index;

    public PetClickListener(host.BaseActivity owner, int index, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // A kind that does not match the owner's actual class throws a ClassCastException on
        // click, not at construction.
        switch (kind) {
            case 0:
                CustomPetActivity.forwardOnCreateClick8((CustomPetActivity) owner, index, view);
                break;
            case 1:
                CustomPetActivity.onIndexedItemClick((CustomPetActivity) owner, index, view);
                break;
            case 2:
                CustomPetActivity.relayCandidateClick((CustomPetActivity) owner, index, view);
                break;
            default:
                GalleryPetDetailActivity.onRenderAssetsClick((GalleryPetDetailActivity) owner, index, view);
                break;
        }
    }
}
