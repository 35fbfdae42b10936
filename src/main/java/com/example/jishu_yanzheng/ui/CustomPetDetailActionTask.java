/*
 * Runs one of seventeen static refresh, reload or progress actions on CustomPetDetailActivity,
 * chosen by kind, so a fixed action can be passed to anything that accepts a Runnable. The task
 * keeps only the activity and the kind, so every action reads its data from the activity at the
 * moment run is called.
 */
package com.example.jishu_yanzheng.ui;

public final class CustomPetDetailActionTask
implements Runnable {
    public final int kind;
    public final CustomPetDetailActivity activity;

    /**
     * Kind is the second argument. A wrong number does not fail; it runs another action, because
     * the default branch catches every unknown value.
     */
    public CustomPetDetailActionTask(CustomPetDetailActivity customPetDetailActivity, int n) {
        this.kind = n;
        this.activity = customPetDetailActivity;
    }

    @Override
    public final void run() {
        // Kinds 1 to 15 each map to one case below. Kind 0 has an empty case that exits the switch
        // and reaches refreshDetailViews. Any value outside 0 to 15, such as 16 or -1, runs
        // finishDeferredWork.
        switch (this.kind) {
            default: {
                CustomPetDetailActivity.finishDeferredWork(this.activity);
                return;
            }
            case 15: {
                CustomPetDetailActivity.refreshSummary(this.activity);
                return;
            }
            case 14: {
                CustomPetDetailActivity.refreshStatusText(this.activity);
                return;
            }
            case 13: {
                CustomPetDetailActivity.refreshPreviewViews(this.activity);
                return;
            }
            case 12: {
                CustomPetDetailActivity.refreshOriginalsViews(this.activity);
                return;
            }
            case 11: {
                CustomPetDetailActivity.refreshInteractionViews(this.activity);
                return;
            }
            case 10: {
                CustomPetDetailActivity.refreshTopicViews(this.activity);
                return;
            }
            case 9: {
                CustomPetDetailActivity.refreshPermissionViews(this.activity);
                return;
            }
            case 8: {
                CustomPetDetailActivity.refreshActionBar(this.activity);
                return;
            }
            case 7: {
                CustomPetDetailActivity.showProgress(this.activity);
                return;
            }
            case 6: {
                CustomPetDetailActivity.dismissProgress(this.activity);
                return;
            }
            case 5: {
                CustomPetDetailActivity.refreshEmotionList(this.activity);
                return;
            }
            case 4: {
                CustomPetDetailActivity.refreshPublishButton(this.activity);
                return;
            }
            case 3: {
                CustomPetDetailActivity.reloadCover(this.activity);
                return;
            }
            case 2: {
                CustomPetDetailActivity.reloadPlaybackList(this.activity);
                return;
            }
            case 1: {
                CustomPetDetailActivity.reloadStickers(this.activity);
                return;
            }
            case 0: 
        }
        CustomPetDetailActivity.refreshDetailViews(this.activity);
    }
}
