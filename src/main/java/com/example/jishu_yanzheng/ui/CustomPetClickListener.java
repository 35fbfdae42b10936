/*
 * Sends a click to one of two CustomPetActivity handlers, passing the bound activity and the
 * clicked view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class CustomPetClickListener implements View.OnClickListener {
    // Selects which handler onClick() forwards to.
    public final int variant;
    public final CustomPetActivity activity;

    public CustomPetClickListener(CustomPetActivity customPetActivity, int variant) {
        this.variant = variant;
        this.activity = customPetActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only 0 picks forwardOnCreateClick3. Both 1 and any other value reach
        // forwardOnCreateClick4.
        switch (this.variant) {
            case 0:
                CustomPetActivity.forwardOnCreateClick3(this.activity, view);
                return;
            default:
                CustomPetActivity.forwardOnCreateClick4(this.activity, view);
                return;
        }
    }
}
