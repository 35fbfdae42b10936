package com.example.jishu_yanzheng.ui;

import android.view.View;

import host.BaseActivity;

public final class ToggleClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Declared as BaseActivity but cast per kind. Kind 0 needs a CustomPetDetailActivity, and any other
     * kind needs a GalleryPetDetailActivity.
     */
    public final BaseActivity host;
    public final boolean enabled;

    public ToggleClickListener(BaseActivity host, boolean enabled, int kind) {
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
