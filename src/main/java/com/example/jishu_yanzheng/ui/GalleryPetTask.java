/*
 * Defers one of three signature-related steps in GalleryPetDetailActivity, passing the stored
 * listener to the handler chosen by mode.
 */
package com.example.jishu_yanzheng.ui;

public final class GalleryPetTask implements Runnable {
   public final PlaybackSignatureListener item;
   public final int mode;
   public final GalleryPetDetailActivity activity;
   public GalleryPetTask(GalleryPetDetailActivity activity, PlaybackSignatureListener item, int mode) {
      this.activity = activity;
      this.item = item;
      this.mode = mode;
   }

   @Override
   public final void run() {
      // 0 means signature ready and 1 means signature frame. Any other value means playback
      // signature accepted.
      switch(mode) {
         case 0:
            GalleryPetDetailActivity.onPublicationSignatureReady(activity, item);
            return;
         case 1:
            GalleryPetDetailActivity.onPublicationSignatureFrame(activity, item);
            return;
         default:
            GalleryPetDetailActivity.onPlaybackSignatureAccepted(activity, item);
      }
   }
}
