/*
 * Supplies one of five orderings as a raw Comparator, each delegating to a static compare method
 * chosen by mode.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;
import java.util.Comparator;

public final class SortComparator implements Comparator {
   public final int mode;
   public SortComparator(int mode) {
      this.mode = mode;
   }

   @Override
   public final int compare(Object f0, Object f1) {
      // Mode 0 compares AppItem objects, and every other mode compares Files. Sorting a list of
      // the other type throws ClassCastException.
      switch(mode) {
         case 0:
            return AppSelectActivity.compareByName((AppSelectActivity.AppItem) f0, (AppSelectActivity.AppItem) f1);
         case 1:
            return GalleryPetDetailActivity.compareActionFrames((File) f0, (File) f1);
         case 2:
            return MainActivity.compareManifestActionFiles((File) f0, (File) f1);
         case 3:
            return MainActivity.compareCoverFiles((File) f0, (File) f1);
         default:
            return MainActivity.compareFingerprintFiles((File) f0, (File) f1);
      }
   }
}
