/*
 * Routes a menu item click to one of three static handlers by kind and returns the handler's
 * boolean, which Android reads as whether the click was handled.
 */
package com.example.jishu_yanzheng.ui;

import android.view.MenuItem;

public final class MenuClickListener implements MenuItem.OnMenuItemClickListener {
    public final int kind;
    public final Object target;

    public MenuClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Kinds 0 and 1 cast the target to MainActivity; any other kind expects a
        // PetInteractionPreviewSheet.
        return switch (this.kind) {
            case 0 -> MainActivity.runShowMoreDiscoveryTopicsItem((MainActivity)this.target, item);
            case 1 -> MainActivity.onMoreTopicsMenuItem((MainActivity)this.target, item);
            default -> PetInteractionPreviewSheet.onWithdrawMenuItem((PetInteractionPreviewSheet)this.target, item);
        };
    }
}
