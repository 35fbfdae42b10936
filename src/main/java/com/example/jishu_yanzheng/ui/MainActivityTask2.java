/*
 * Defers applying or updating a session pet in MainActivity, passing the session manager, pet
 * record and index to the handler chosen by mode.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

public final class MainActivityTask2 implements Runnable {
   public final int index;
   public final int mode;
   public final UserSessionManager settings;
   public final MainActivity activity;
   public final PetRecord config;
   public MainActivityTask2(MainActivity activity, UserSessionManager settings, PetRecord config, int index, int mode) {
      this.activity = activity;
      this.settings = settings;
      this.config = config;
      this.index = index;
      this.mode = mode;
   }

   @Override
   public final void run() {
      // Mode 0 applies the session pet. Any other value updates it.
      switch(mode) {
         case 0:
            PetRecord config = this.config;
            int index = this.index;
            MainActivity.applySessionPet(activity, settings, config, index);
            return;
         default:
            // These locals were declared in case 0 and stay in scope across the switch. They are
            // unassigned on this path, so they are set again before use.
            config = this.config;
            index = this.index;
            MainActivity.updateSessionPet(activity, settings, config, index);
            return;
      }
   }
}
