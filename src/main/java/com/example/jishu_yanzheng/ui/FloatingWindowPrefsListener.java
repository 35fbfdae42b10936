/*
 * Forwards every shared-preference change, with its preferences object and key, to
 * FloatingWindowService.onLifecycleKeyChanged. The listener keeps no state of its own.
 */
package com.example.jishu_yanzheng.ui;

import android.content.SharedPreferences;

public final class FloatingWindowPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
   public FloatingWindowPrefsListener() {
   }

   @Override
   public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      FloatingWindowService.onLifecycleKeyChanged(sharedPreferences, key);
   }
}
