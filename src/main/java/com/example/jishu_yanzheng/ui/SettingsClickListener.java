/*
 * Maps taps on the settings screen to three SettingsActivity handlers, chosen by mode.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class SettingsClickListener implements View.OnClickListener {
   public final int mode;
   public final SettingsActivity activity;
   public SettingsClickListener(SettingsActivity activity, int mode) {
      this.activity = activity;
      this.mode = mode;
   }

   @Override
   public final void onClick(View view) {
      // 0 is back and 1 is backup status. Any other value copies the sync code.
      switch(mode) {
         case 0:
            SettingsActivity.onBackButtonClick(activity, view);
            return;
         case 1:
            SettingsActivity.onBackupStatusClick(activity, view);
            return;
         default:
            SettingsActivity.onCopySyncCodeClick(activity, view);
            return;
      }
   }
}
