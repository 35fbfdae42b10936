/*
 * Defers a text update on CustomPetDetailActivity, passing a pet record and two strings to one of
 * two static methods chosen by mode.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

public final class CustomPetDetailTask implements Runnable {
   public final String secondText;
   public final int mode;
   public final String firstText;
   public final PetRecord config;
   public final CustomPetDetailActivity activity;
   /**
    * The mode comes first here, unlike most sibling tasks, which take it last.
    */
   public CustomPetDetailTask(int mode, PetRecord config, CustomPetDetailActivity activity, String firstText, String secondText) {
      this.activity = activity;
      this.config = config;
      this.firstText = firstText;
      this.secondText = secondText;
      this.mode = mode;
   }

   @Override
   public final void run() {
      String firstText = this.firstText;
      String secondText = this.secondText;
      // Mode 0 calls applyDetailTexts. Every other value calls updateDetailTexts with the same
      // four arguments.
      switch(mode) {
         case 0:
            CustomPetDetailActivity.applyDetailTexts(activity, config, firstText, secondText);
            return;
         default:
            CustomPetDetailActivity.updateDetailTexts(activity, config, firstText, secondText);
      }
   }
}
