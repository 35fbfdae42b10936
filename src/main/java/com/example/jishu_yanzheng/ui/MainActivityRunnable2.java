/*
 * Runs one of seventeen MainActivity static actions on the captured activity, with kind choosing
 * the action; each action takes only the activity. Kinds 0 to 15 map one-to-one in switch order.
 * Any other value, including 16, runs triggerPendingDiscoveryRefresh.
 */
package com.example.jishu_yanzheng.ui;

public final class MainActivityRunnable2 implements Runnable {
    /**
     * There is no range check, so an out-of-range kind runs the default action instead of failing.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityRunnable2(MainActivity activity, int kind) {
        this.kind = kind; this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: MainActivity.forwardScheduleGallerySummon(activity); break;
            case 1: MainActivity.runConsumeDiscoverRefreshRequest(activity); break;
            case 2: MainActivity.retryPendingCoversOnMineTask(activity); break;
            case 3: MainActivity.forwardDownloadAndImportSharedPet(activity); break;
            case 4: MainActivity.invokeRefreshVisibleLegacyDiscoveryContents(activity); break;
            case 5: MainActivity.invokeCheckAutoShareCurrentPetIntentLambda(activity); break;
            case 6: MainActivity.invokeMaybeShowFirstUsageTip(activity); break;
            case 7: MainActivity.runStartQuickSummonService(activity); break;
            case 8: MainActivity.runShowMoreDiscoveryTopics(activity); break;
            case 9: MainActivity.refreshPetSelectorShelf(activity); break;
            case 10: MainActivity.invokeInitAppAndContinue(activity); break;
            case 11: MainActivity.forwardScheduleShelfRefresh(activity); break;
            case 12: MainActivity.runSyncAccountPetsFromCloud(activity); break;
            case 13: MainActivity.applyResponsiveGalleryAspectRatioNow(activity); break;
            case 14: MainActivity.forwardImportAmiPackage(activity); break;
            case 15: MainActivity.runMeasureDiscoveryExposure(activity); break;
            // Reached by kind 16 and by any value outside 0 to 15.
            default: MainActivity.triggerPendingDiscoveryRefresh(activity);
        }
    }
}
