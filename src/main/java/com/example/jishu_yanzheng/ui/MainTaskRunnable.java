/*
 * Either hands a topic list and two ids to a TopicsCallback, or starts an asynchronous
 * package-detail open on MainActivity with an id, a PetRecord and a second id. The activity and
 * items fields are Object so that one class can carry both shapes, and run() casts them back for
 * the branch its constructor fixed.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

import java.util.List;

/**
 * Mode is never passed in; it is set by the constructor used. The TopicsCallback constructor gives
 * 0 and the MainActivity constructor gives 1.
 */
public final class MainTaskRunnable implements Runnable {
    public final int mode;
    public final Object activity;
    public final long primaryId;
    public final long secondaryId;
    /**
     * Holds a List in mode 0 and a PetRecord in mode 1.
     */
    public final Object items;

    public MainTaskRunnable(TopicsCallback activity, long primaryId, long secondaryId, List items) {
        mode = 0;
        this.activity = activity;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    TopicsCallback activity = (TopicsCallback) this.activity;
                    List items = (List) this.items;
                    // The two ids keep the constructor's order, primary first.
                    activity.applyTopics(primaryId, this.secondaryId, items);
                    return;
                }
            default:
                {
                    MainActivity activity = (MainActivity) this.activity;
                    PetRecord items = (PetRecord) this.items;
                    long secondaryId = this.secondaryId;
                    // The PetRecord sits between the two ids here, matching both
                    // runOpenPackageDetailAsync and the MainActivity constructor.
                    MainActivity.runOpenPackageDetailAsync(activity, primaryId, items, secondaryId);
                    return;
                }
        }
    }

    /**
     * Parameter order differs from the other constructor: the record comes before the second id.
     */
    public MainTaskRunnable(MainActivity activity, long primaryId, PetRecord items, long secondaryId) {
        mode = 1;
        this.activity = activity;
        this.primaryId = primaryId;
        this.items = items;
        this.secondaryId = secondaryId;
    }
}
