/*
 * Turns a button tap into one of three AppUpdateActivity handlers, chosen by the mode fixed at
 * construction.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class AppUpdateClickListener implements View.OnClickListener {
   public final int mode;
   public final AppUpdateActivity activity;
   public AppUpdateClickListener(AppUpdateActivity activity, int mode) {
      this.activity = activity;
      this.mode = mode;
   }

   @Override
   public final void onClick(View view) {
      // 0 means back and 1 means later. Any other value, negatives included, means update now.
      switch(mode) {
         case 0:
            AppUpdateActivity.onBackClicked(activity, view);
            return;
         case 1:
            AppUpdateActivity.onLaterClicked(activity, view);
            return;
         default:
            AppUpdateActivity.onUpdateNowClicked(activity, view);
      }
   }
}
