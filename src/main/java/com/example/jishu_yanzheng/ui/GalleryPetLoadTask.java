/*
 * Defers loading of a legacy expression in the gallery detail screen. The constructor that is used
 * fixes the mode: a File-based load or a ready Drawable. Both runs pass the same record, key,
 * cancel flag, dialog, timing, label, callback and image view to GalleryPetDetailActivity.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GalleryPetLoadTask implements Runnable {
   /**
    * Passed through untouched with duration. This class does no timing itself.
    */
   public final long startTime;
   /**
    * Typed as Runnable, but the mode-0 constructor accepts only a GalleryDialogRunnable.
    */
   public final Runnable callback;
   public final String key;
   /**
    * Shared with the caller, so a cancellation set elsewhere is visible to the handler that runs.
    */
   public final AtomicBoolean cancelFlag;
   public final ImageView imageView;
   public final long duration;
   public final String label;
   public final PetRecord config;
   public final Dialog dialog;
   // Holds a File in mode 0 and a Drawable in mode 1.
   public final Object image;
   public final int mode;
   public final GalleryPetDetailActivity activity;
   /**
    * File variant. This sets mode 0.
    */
   public GalleryPetLoadTask(GalleryPetDetailActivity activity, File image, PetRecord config, String key, AtomicBoolean cancelFlag, Dialog dialog, long startTime, long duration, String label, GalleryDialogRunnable callback, ImageView imageView) {
      this.activity = activity;
      this.image = image;
      this.config = config;
      this.key = key;
      this.cancelFlag = cancelFlag;
      this.dialog = dialog;
      this.startTime = startTime;
      this.duration = duration;
      this.label = label;
      this.callback = callback;
      this.imageView = imageView;
      this.mode = 0;
   }

   @Override
   public final void run() {
      // The mode is final and fixed by the constructor, so each case's casts match what that
      // constructor stored.
      switch(this.mode) {
         case 0: {
            File image = (File) this.image;
            // This cast holds because only the mode-0 constructor sets mode 0, and it takes a
            // GalleryDialogRunnable.
            GalleryDialogRunnable callback = (GalleryDialogRunnable) this.callback;
            ImageView imageView = this.imageView;
            GalleryPetDetailActivity.runLegacyExpression(activity, image, config, key, cancelFlag, dialog, startTime, duration, label, callback, imageView);
            return;
         }
         default: {
            Drawable image = (Drawable) this.image;
            Runnable callback = this.callback;
            ImageView imageView = this.imageView;
            // The argument order differs from mode 0. The Drawable comes after the label, not
            // second.
            GalleryPetDetailActivity.forwardLegacyExpression(activity, config, key, cancelFlag, dialog, startTime, duration, label, image, callback, imageView);
            return;
         }
      }
   }

   /**
    * Drawable variant. This sets mode 1 and accepts any Runnable as the callback.
    */
   public GalleryPetLoadTask(GalleryPetDetailActivity activity, PetRecord config, String key, AtomicBoolean cancelFlag, Dialog dialog, long startTime, long duration, String label, Drawable image, Runnable callback, ImageView imageView) {
      this.activity = activity;
      this.config = config;
      this.key = key;
      this.cancelFlag = cancelFlag;
      this.dialog = dialog;
      this.startTime = startTime;
      this.duration = duration;
      this.label = label;
      this.image = image;
      this.callback = callback;
      this.imageView = imageView;
      this.mode = 1;
   }
}
