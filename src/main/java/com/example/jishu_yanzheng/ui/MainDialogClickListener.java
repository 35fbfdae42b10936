/*
 * Shared click listener for several dialogs in MainActivity, PetDetailActivity and
 * ProfileActivity. It keeps only the dialog and an action code, and each click passes that dialog
 * and the clicked view to the one static handler the code picks.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;

public final class MainDialogClickListener implements View.OnClickListener {
    public final int action;

    public final AlertDialog dialog;

    /**
     * No activity is stored, so handlers receive only the dialog and the view.
     */
    public MainDialogClickListener(AlertDialog dialog, int i) {
        this.action = i;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 8 go to MainActivity, 9 to PetDetailActivity and 10 to
        // ProfileActivity.dismissEditDialog. 11 or any other value goes to
        // ProfileActivity.dismissAboutDialog, so an unexpected code still reaches that handler.
        switch (this.action) {
            case 0:
                MainActivity.dismissRenameCustomPetDialog(this.dialog, view);
                return;
            case 1:
                MainActivity.onShareCardDialogClick(this.dialog, view);
                return;
            case 2:
                MainActivity.onShareCardLoadingFinished(this.dialog, view);
                return;
            case 3:
                MainActivity.onReceiveSharedPetDialogClick(this.dialog, view);
                return;
            case 4:
                MainActivity.forwardCustomPetManageClick(this.dialog, view);
                return;
            case 5:
                MainActivity.invokeFirstUsageTipDismiss(this.dialog, view);
                return;
            case 6:
                MainActivity.dismissSharePromptClick(this.dialog, view);
                return;
            case 7:
                MainActivity.runOverlayExplanationClick(this.dialog, view);
                return;
            case 8:
                MainActivity.onShareImportDialogClick(this.dialog, view);
                return;
            case 9:
                PetDetailActivity.dismissDialog(this.dialog, view);
                return;
            case 10:
                ProfileActivity.dismissEditDialog(this.dialog, view);
                return;
            default:
                ProfileActivity.dismissAboutDialog(this.dialog, view);
                return;
        }
    }
}
