/*
 * Sends shared-preference changes either to an inline playback editor's sync handler or to the
 * floating window service's account handler, depending on mode.
 */
package com.example.jishu_yanzheng.ui;

import android.content.SharedPreferences;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
   public final int mode;
   public final Object target;
   public PreferenceChangeListener(Object target, int mode) {
      this.target = target;
      this.mode = mode;
   }

   @Override
   public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Mode 0 needs an InlinePlaybackEditor target. Any other mode needs a FloatingWindowService,
      // or the cast throws.
      switch(mode) {
         case 0:
            InlinePlaybackEditor.onSyncPreferenceChanged((InlinePlaybackEditor) target, sharedPreferences, key);
            return;
         default:
            FloatingWindowService.invokeRuntimeAccountChanged((FloatingWindowService) target, sharedPreferences, key);
      }
   }
}
