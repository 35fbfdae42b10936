/*
 * Wraps one of twenty single-object callbacks in a Runnable so it can be posted or scheduled, with
 * the caller choosing the callback by number.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.google.android.material.card.MaterialCardView;

/** Runs one of several single-argument callbacks, chosen by {@code action}. */
public final class LifecycleRunnable implements Runnable {
    /**
     * Supplied by the caller, unlike in the classes whose constructors fix it. It must agree with
     * the runtime type of target, or run throws ClassCastException.
     */
    public final int action;
    public final Object target;

    public LifecycleRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // Codes 0 to 18 each cast target to a specific type. Any other code, negative or 19 and
        // above, lands in the default and expects a ShopActivity.
        switch (action) {
            case 0:
                AppUpdateActivity$1.showDownloadFailure((AppUpdateActivity$1) target);
                return;
            case 1:
                ((PublicationSubmissionTracker.Task) target).finish();
                return;
            case 2:
                CustomPetDetailActivity$17.invokeFailureOnUi((CustomPetDetailActivity$17) target);
                return;
            case 3:
                CustomPetDetailActivity$4.finishOnBack((CustomPetDetailActivity$4) target);
                return;
            case 4:
                GalleryPetDetailActivity$10.deliverOnUi((GalleryPetDetailActivity$10) target);
                return;
            case 5:
                GalleryPetDetailActivity$11.finishAfterCheckingState((GalleryPetDetailActivity$11) target);
                return;
            case 6:
                GalleryResourceStore.reloadResources((GalleryResourceStore) target);
                return;
            case 7:
                ((CreditsCallback) target).showFailureToast();
                return;
            case 8:
                ((PublicPetCallback) target).showUnavailableNotice();
                return;
            case 9:
                PublicationSubmissionTracker.Observer.runIfActive((PublicationSubmissionTracker.Observer) target);
                return;
            case 10:
                PublicationTopicDialog.reloadTopics((PublicationTopicDialog) target);
                return;
            case 11:
                // target only needs to be an Activity here, not a particular subclass.
                StickerAssetSheet.showShareUnavailableToast((Activity) target);
                return;
            case 12:
                AppSelectActivity.loadInstalledApps((AppSelectActivity) target);
                return;
            case 13:
                // Code 13 expects a View as target, not an activity.
                CustomPetActivity.dispatchCreateClick((View) target);
                return;
            case 14:
                CustomPetDetailActivity.resetCardState((MaterialCardView) target);
                return;
            case 15:
                CustomPetDetailActivity.notifyCallbackDone((PublicationItemUpdateCoordinator.Callback) target);
                return;
            case 16:
                LoginActivity.showSoftKeyboardForCode((LoginActivity) target);
                return;
            case 17:
                NewUserGuideActivity.advanceGuide((NewUserGuideActivity) target);
                return;
            case 18:
                ((Dialog) target).dismiss();
                return;
            default:
                ShopActivity.refreshCoinsAndSkin((ShopActivity) target);
                return;
        }
    }
}
