/*
 * Routes a click on a resource entry to one of three static CustomPetDetailActivity handlers. Kind
 * picks the handler, and the captured ResourceRef is passed along with the clicked view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class CustomPetDetailClickListener4 implements View.OnClickListener {
    /**
     * 0 is the action click and 1 the option click. Every other value, such as 2, is the item
     * click.
     */
    public final int kind;

    public final CustomPetDetailActivity activity;
    /**
     * Every branch gets this same reference, so one listener instance is bound to one resource.
     */
    public final InlinePlaybackEditor.ResourceRef resourceRef;

    public CustomPetDetailClickListener4(CustomPetDetailActivity activity, InlinePlaybackEditor.ResourceRef resourceRef, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.resourceRef = resourceRef;
    }

    @Override
    public final void onClick(View view) {

        switch (kind) {
            case 0: {
                CustomPetDetailActivity.onResourceActionClick(activity, resourceRef, view);
                break;
            }
            case 1: {
                CustomPetDetailActivity.onResourceOptionClick(activity, resourceRef, view);
                break;
            }
            default: {
                CustomPetDetailActivity.onResourceItemClick(activity, resourceRef, view);
                break;
            }
        }
    }
}
