/*
 * Holds an index, two strings and a pet record for a preview step of CustomPetDetailActivity,
 * calling applyPreviewUpdate for action 0 and applyPreviewRefresh for any other value.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

public final class CustomPetPreviewTask implements Runnable {
    public final int action;

    public final CustomPetDetailActivity activity;

    public final int index;

    public final String label;

    public final PetRecord entry;

    public final String tag;

    public CustomPetPreviewTask(CustomPetDetailActivity activity, int index, String label, PetRecord entry, String tag, int i) {
        this.action = i;
        this.activity = activity;
        this.index = index;
        this.label = label;
        this.entry = entry;
        this.tag = tag;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // The handlers take the index first and the activity third, unlike the field
                // order; label comes before tag.
                CustomPetDetailActivity.applyPreviewUpdate(this.index, this.entry, this.activity, this.label, this.tag);
                return;
            default:
                CustomPetDetailActivity.applyPreviewRefresh(this.index, this.entry, this.activity, this.label, this.tag);
                return;
        }
    }
}
