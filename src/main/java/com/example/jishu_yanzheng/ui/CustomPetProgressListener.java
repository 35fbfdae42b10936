/*
 * Receives candidate progress lists and picked-image results for CustomPetActivity and forwards
 * them to its static handlers.
 */
package com.example.jishu_yanzheng.ui;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import java.util.List;

public final class CustomPetProgressListener implements CustomPetActivity.CandidateProgressListener, ActivityResultCallback {
   /**
    * Read only by onProgress. onActivityResult ignores it.
    */
   public final int mode;
   public final CustomPetActivity activity;
   public CustomPetProgressListener(CustomPetActivity activity, int mode) {
      this.activity = activity;
      this.mode = mode;
   }

   @Override
   public void onActivityResult(Object result) {
      // A null result casts to Uri without error and is forwarded as null.
      CustomPetActivity.forwardPickedImageCallback(activity, (Uri) result);
   }

   @Override
   public void onProgress(List progress) {
      switch(mode) {
         case 0:
            CustomPetActivity.onShapePreviewResult(activity, progress);
            return;
         default:
            CustomPetActivity.forwardShapePreviewList(activity, progress);
      }
   }
}
