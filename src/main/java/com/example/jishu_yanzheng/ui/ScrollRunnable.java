/*
 * Defers one of two scroll-related steps in CustomPetActivity. The constructor picks the mode
 * purely by the order of its View and ScrollView parameters.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollRunnable implements Runnable {
   public final ScrollView scrollView;
   public final View view;
   public final int mode;
   public final CustomPetActivity activity;
   /**
    * (ScrollView, View) selects mode 0. Overload resolution uses the static argument types, so
    * swapping the arguments silently switches the mode.
    */
   public ScrollRunnable(CustomPetActivity activity, ScrollView scrollView, View view) {
      this.activity = activity;
      this.scrollView = scrollView;
      this.view = view;
      this.mode = 0;
   }

   @Override
   public final void run() {
      switch(this.mode) {
         case 0: {
            ScrollView scrollView = this.scrollView;
            View view = this.view;
            // Both handlers take the view before the scroll view, whichever constructor was used.
            CustomPetActivity.forwardShowQuickStepClick(activity, view, scrollView);
            return;
         }
         default: {
            View view = this.view;
            ScrollView scrollView = this.scrollView;
            CustomPetActivity.dispatchScrollStageSteps(activity, view, scrollView);
            return;
         }
      }
   }

   /**
    * (View, ScrollView) selects mode 1.
    */
   public ScrollRunnable(CustomPetActivity activity, View view, ScrollView scrollView) {
      this.activity = activity;
      this.view = view;
      this.scrollView = scrollView;
      this.mode = 1;
   }
}
