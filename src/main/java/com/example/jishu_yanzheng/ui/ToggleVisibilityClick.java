/*
 * Wraps a LinearLayout as a Runnable that, when run, passes the layout to one of two static
 * PetInteractionPreviewSheet methods.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.LinearLayout;

public final class ToggleVisibilityClick implements Runnable {
    // Selects which handler run() forwards to.
    public final int variant;
    public final LinearLayout layout;

    public ToggleVisibilityClick(LinearLayout linearLayout, int variant) {
        this.variant = variant;
        this.layout = linearLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 0 selects toggleVisibility, and every other value selects toggleResourceGroup.
        switch (this.variant) {
            case 0:
                PetInteractionPreviewSheet.toggleVisibility(this.layout);
                return;
            default:
                PetInteractionPreviewSheet.toggleResourceGroup(this.layout);
                return;
        }
    }
}
