/*
 * Defers switching ordered playback off or on for one interaction preview playback on the sheet.
 */
package com.example.jishu_yanzheng.ui;

public final class InteractionPreviewTask implements Runnable {
   public final PetInteractionPreviewSheet sheet;
   public final InteractionPreviewState.Playback playback;
   public final int mode;
   public InteractionPreviewTask(PetInteractionPreviewSheet sheet, InteractionPreviewState.Playback playback, int mode) {
      this.sheet = sheet;
      this.playback = playback;
      this.mode = mode;
   }

   @Override
   public final void run() {
      // Mode 0 disables. Every other value enables.
      switch(mode) {
         case 0:
            PetInteractionPreviewSheet.disableOrdered(sheet, playback);
            return;
         default:
            PetInteractionPreviewSheet.enableOrdered(sheet, playback);
      }
   }
}
