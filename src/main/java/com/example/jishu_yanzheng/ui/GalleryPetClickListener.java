/*
 * Routes a click on the gallery detail screen to one of nine GalleryPetDetailActivity handlers,
 * passing the captured activity and the clicked view. The mode chosen at construction is the only
 * thing that varies between instances.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

/**
 * Forwards a click to one of the gallery detail handlers, picked by mode.
 */
public final class GalleryPetClickListener implements View.OnClickListener {
    /**
     * Values 0 to 7 select a handler of their own, and every other value selects the last one.
     */
    public final int mode;
    public final GalleryPetDetailActivity activity;

    public GalleryPetClickListener(GalleryPetDetailActivity activity, int mode) {
    this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
    // No casting is needed because the activity is typed, so every mode is valid at run time.
    switch (mode) {
        case 0:
            GalleryPetDetailActivity.onAssetsPanelClick(activity, view);
            break;
        case 1:
            GalleryPetDetailActivity.onHeaderClick(activity, view);
            break;
        case 2:
            GalleryPetDetailActivity.onHeaderClicked(activity, view);
            break;
        case 3:
            GalleryPetDetailActivity.onContentClick(activity, view);
            break;
        case 4:
            GalleryPetDetailActivity.forwardBuildContentClick(activity, view);
            break;
        case 5:
            GalleryPetDetailActivity.onContentClick2(activity, view);
            break;
        case 6:
            GalleryPetDetailActivity.onBottomBarClick(activity, view);
            break;
        case 7:
            GalleryPetDetailActivity.onBottomBarClicked(activity, view);
            break;
        // Handles mode 8 and any value outside 0 to 7.
        default:
            GalleryPetDetailActivity.onBottomBarClick2(activity, view);
            break;
    }
    }
}
