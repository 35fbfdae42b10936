/*
 * Runs deferred generation steps for CustomPetActivity, passing the stored position unchanged to
 * the handler selected by mode.
 */
package com.example.jishu_yanzheng.ui;

public final class CustomPetTask implements Runnable {
   public final int position;
   public final int mode;
   public final CustomPetActivity activity;
   public CustomPetTask(CustomPetActivity activity, int position, int mode) {
      this.activity = activity;
      this.position = position;
      this.mode = mode;
   }

   @Override
   public final void run() {
      // Modes 0, 1 and 2 each have a handler. Any other value polls the preview generation job.
      switch(mode) {
         case 0:
            CustomPetActivity.forwardRequestStagedGeneration86(activity, position);
            return;
         case 1:
            CustomPetActivity.forwardRequestStagedGeneration87(activity, position);
            return;
         case 2:
            CustomPetActivity.requestStagedGenerationClick(activity, position);
            return;
         default:
            CustomPetActivity.forwardPollFromPreviewGenerationJob(activity, position);
            return;
      }
   }
}
