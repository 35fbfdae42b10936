/*
 * Writes an integer into one field of an interaction preview playback, the field being chosen by
 * mode.
 */
package com.example.jishu_yanzheng.ui;

public final class PlaybackIntSetter implements PetInteractionPreviewSheet.IntValue {
   public final InteractionPreviewState.Playback playback;
   public final int mode;
   public PlaybackIntSetter(InteractionPreviewState.Playback playback, int mode) {
      this.playback = playback;
      this.mode = mode;
   }

   @Override
   public final void set(int v) {
      // v is passed unchanged, with no range check here. 0 sets cooldown minutes and 1 sets
      // interaction count. Any other value sets the probability.
      switch(mode) {
         case 0:
            PetInteractionPreviewSheet.setCooldownMinutes(this.playback, v);
            return;
         case 1:
            PetInteractionPreviewSheet.setInteractionCount(this.playback, v);
            return;
         default:
            PetInteractionPreviewSheet.setProbability(this.playback, v);
      }
   }
}
