/*
 * Handles clicks in MainActivity's share-card dialog for either a single card or a batch. The
 * constructor that is used fixes the mode and decides whether the file and result fields hold
 * single objects or arrays, and onClick casts them back on that basis.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;
import java.io.Serializable;

public final class ShareDialogClickListener implements View.OnClickListener {
   public final boolean shared;
   public final AlertDialog dialog;
   // Holds a File in mode 0 and a File[] in mode 1; result follows the same split.
   public final Serializable file;
   /**
    * A single ShareUploadResult in mode 0, or a ShareUploadResult array in mode 1.
    */
   public final Object result;
   public final int mode;
   public final MainActivity activity;
   /**
    * Single card. This sets mode 0.
    */
   public ShareDialogClickListener(MainActivity activity, AlertDialog dialog, File file, boolean shared, MainActivity.ShareUploadResult result) {
      this.activity = activity;
      this.dialog = dialog;
      this.file = file;
      this.shared = shared;
      this.result = result;
      this.mode = 0;
   }

   @Override
   public final void onClick(View view) {
      // The mode is final and fixed by the constructor, so each case's casts match what that
      // constructor stored.
      switch(this.mode) {
         case 0: {
            File file = (File) this.file;
            MainActivity.ShareUploadResult result = (MainActivity.ShareUploadResult) this.result;
            MainActivity.invokeShareCardDialogLambda(activity, dialog, file, shared, result, view);
            return;
         }
         default: {
            File[] files = (File[]) this.file;
            MainActivity.ShareUploadResult[] results = (MainActivity.ShareUploadResult[]) this.result;
            // The batch handler takes the arrays before the dialog. The single handler takes the
            // dialog first.
            MainActivity.onShareCardSaveClick(activity, files, results, dialog, shared, view);
            return;
         }
      }
   }

   /**
    * Batch of cards. This sets mode 1. The two constructors are told apart by the File versus
    * File[] parameter.
    */
   public ShareDialogClickListener(MainActivity activity, File[] file, MainActivity.ShareUploadResult[] result, AlertDialog dialog, boolean shared) {
      this.activity = activity;
      this.file = file;
      this.result = result;
      this.dialog = dialog;
      this.shared = shared;
      this.mode = 1;
   }
}
