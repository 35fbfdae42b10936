/*
 * Maps taps on the pet detail screen to three PetDetailActivity handlers, chosen by mode.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class PetDetailClickListener implements View.OnClickListener {
   public final int mode;
   public final PetDetailActivity activity;
   public PetDetailClickListener(PetDetailActivity activity, int mode) {
      this.activity = activity;
      this.mode = mode;
   }

   @Override
   public final void onClick(View view) {
      // 0 is back and 1 is Muyu. Any other value is Huxi.
      switch(mode) {
         case 0:
            PetDetailActivity.onBackClicked(activity, view);
            return;
         case 1:
            PetDetailActivity.onMuyuClicked(activity, view);
            return;
         default:
            PetDetailActivity.onHuxiClicked(activity, view);
            return;
      }
   }
}
