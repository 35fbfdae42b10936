/*
 * Passes a MainActivity, a UserSessionManager and a PetRecord to runRefreshAccountPets for action
 * 0 or to runSyncAccountPetsFromCloud for any other action.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

public final class MainRefreshRunnable implements Runnable {
    public final int action;

    public final MainActivity activity;

    /**
     * The field names do not match their types: config holds the UserSessionManager and settings
     * holds the PetRecord.
     */
    public final UserSessionManager config;

    public final PetRecord settings;

    public MainRefreshRunnable(MainActivity activity, UserSessionManager config, PetRecord settings, int i) {
        this.action = i;
        this.activity = activity;
        this.config = config;
        this.settings = settings;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity.runRefreshAccountPets(this.activity, this.config, this.settings);
                return;
            default:
                MainActivity.runSyncAccountPetsFromCloud(this.activity, this.config, this.settings);
                return;
        }
    }
}
