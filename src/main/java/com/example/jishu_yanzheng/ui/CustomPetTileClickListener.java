/*
 * Sends a click on a static tile to CustomPetDetailActivity, choosing the primary handler for kind
 * 0 and the secondary handler for any other kind.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;

public final class CustomPetTileClickListener
implements View.OnClickListener {
    public final int kind;
    public final CustomPetDetailActivity.StaticTile tile;
    /**
     * The array reference itself is kept, so the handler sees whatever dialogs are in the array at
     * click time, including ones stored after construction, and it can also write into it.
     */
    public final AlertDialog[] dialogs;
    public final CustomPetDetailActivity activity;

    public CustomPetTileClickListener(CustomPetDetailActivity customPetDetailActivity, CustomPetDetailActivity.StaticTile staticTile, AlertDialog[] alertDialogArray, int n) {
        this.kind = n;
        this.activity = customPetDetailActivity;
        this.tile = staticTile;
        this.dialogs = alertDialogArray;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default: {
                CustomPetDetailActivity.StaticTile staticTile = this.tile;
                AlertDialog[] alertDialogArray = this.dialogs;
                CustomPetDetailActivity.onStaticTileSecondaryClick(this.activity, staticTile, alertDialogArray, view);
                return;
            }
            case 0: 
        }
        CustomPetDetailActivity.StaticTile staticTile = this.tile;
        AlertDialog[] alertDialogArray = this.dialogs;
        CustomPetDetailActivity.onStaticTilePrimaryClick(this.activity, staticTile, alertDialogArray, view);
    }
}
