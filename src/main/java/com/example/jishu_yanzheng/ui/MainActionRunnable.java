/*
 * Pairs an owner with a single value and dispatches to one of five static handlers by mode. Modes
 * 0 to 2 call MainActivity handlers with the activity as owner. Mode 3 delivers a failure message
 * to a coordinator callback, and any other mode submits prepared work to the coordinator.
 */
package com.example.jishu_yanzheng.ui;

import android.net.Uri;

import com.example.jishu_yanzheng.data.SessionCheckRepository;

public final class MainActionRunnable implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object value;

    /**
     * Mode sits between owner and value here, unlike most other runnables in this package, where
     * it comes last.
     */
    public MainActionRunnable(Object owner, int mode, Object value) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity.uploadSharedPetSyncPackage((MainActivity) owner, (String) value);
                return;
            case 1:
                MainActivity.onSessionCheckResult((MainActivity) owner, (SessionCheckRepository.Result) value);
                return;
            case 2:
                MainActivity.onShareQrImageUri((MainActivity) owner, (Uri) value);
                return;
            case 3:
                PublicationItemUpdateCoordinator.deliverFailure((PublicationItemUpdateCoordinator.Callback) owner, (String) value);
                return;
            // In this branch value, not owner, is the Callback; owner is the Prepared object to
            // submit.
            default:
                PublicationItemUpdateCoordinator.submitAsync((PublicationItemUpdateCoordinator.Prepared) owner,
                        (PublicationItemUpdateCoordinator.Callback) value);
                return;
        }
    }
}
