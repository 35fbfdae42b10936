/*
 * Routes a click in a topic list to one of three CustomPetDetailActivity handlers by kind: 0 goes
 * to onTopicSelected, 1 to onTopicToggle and any other value to onTopicRemove.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

import java.util.List;

public final class TopicListClickListener implements View.OnClickListener {
    public final int kind;
    public final CustomPetDetailActivity activity;
    /**
     * The raw list and index array are kept by reference, not copied, so handlers see and can
     * change the caller's own list and array.
     */
    public final List items;
    public final int[] indices;

    public TopicListClickListener(CustomPetDetailActivity activity, List list, int[] indices, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.items = list;
        this.indices = indices;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0 -> CustomPetDetailActivity.onTopicSelected(this.activity, this.items, this.indices, view);
            case 1 -> CustomPetDetailActivity.onTopicToggle(this.activity, this.items, this.indices, view);
            default -> CustomPetDetailActivity.onTopicRemove(this.activity, this.items, this.indices, view);
        }
    }
}
