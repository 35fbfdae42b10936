package com.example.jishu_yanzheng.ui;

import android.view.View;

import e.k_2;

public final class ToggleClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Declared as k_2 but cast per kind. Kind 0 needs a CustomPetDetailActivity, and any other
     * kind needs a GalleryPetDetailActivity.
     */
    public final k_2 host;
    public final boolean enabled;

    public ToggleClickListener(k_2 host, boolean enabled, int kind) {
        this.kind = kind;
        this.host = host;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0 -> CustomPetDetailActivity.onToggleClick((CustomPetDetailActivity)this.host, this.enabled, view);
            default -> GalleryPetDetailActivity.onAssetTabClick((GalleryPetDetailActivity)this.host, this.enabled, view);
        }
    }
}
