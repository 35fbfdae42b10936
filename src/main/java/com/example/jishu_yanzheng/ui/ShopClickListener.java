/*
 * Maps taps on the shop screen to closing it or opening settings, chosen by mode.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class ShopClickListener implements View.OnClickListener {
   public final int mode;
   public final ShopActivity activity;
   public ShopClickListener(ShopActivity activity, int mode) {
      this.activity = activity;
      this.mode = mode;
   }

   @Override
   public final void onClick(View view) {
      // Mode 0 closes. Any other value opens settings.
      switch(mode) {
         case 0:
            ShopActivity.onCloseClick(activity, view);
            return;
         default:
            ShopActivity.openSettings(activity, view);
      }
   }
}
