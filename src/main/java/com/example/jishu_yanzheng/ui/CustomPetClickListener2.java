/*
 * Routes a view click to one of four static CustomPetActivity handlers, chosen by kind. Each
 * handler gets the activity, the captured AlertDialog and the clicked view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class CustomPetClickListener2 implements View.OnClickListener {
    /**
     * 0 is the generation-failure dialog click, 1 the confirm click and 2 the support click. Any
     * other value confirms exit from the generation stage.
     */
    public final int kind;

    public final CustomPetActivity activity;
    /**
     * Every branch receives the same dialog instance, so this listener must be built for the
     * dialog whose buttons it serves.
     */
    public final AlertDialog config;

    public CustomPetClickListener2(CustomPetActivity activity, AlertDialog config, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.config = config;
    }

    @Override
    public final void onClick(View view) {

        switch (kind) {
            case 0: {
                CustomPetActivity.showGenerationFailureDialogClick(activity, config, view);
                break;
            }
            case 1: {
                CustomPetActivity.onConfirmDialogClick(activity, config, view);
                break;
            }
            case 2: {
                CustomPetActivity.handleSupportClick(activity, config, view);
                break;
            }
            default: {
                CustomPetActivity.confirmExitGenerationStageBridge(activity, config, view);
                break;
            }
        }
    }
}
