package com.example.jishu_yanzheng.ui;

import java.util.function.Consumer;

/**
 * Only keeps a final reference to the service it was built with. It is the visibility radar's
 * host: BackgroundWorker hands it each change of visibility (UiActionTask kind 2).
 */
public final class FloatingWindowHolder implements Consumer<Boolean> {
   public final FloatingWindowService service;
   public FloatingWindowHolder(FloatingWindowService service) {
      this.service = service;
   }

   @Override
   public void accept(Boolean visible) {
      FloatingWindowService.invokePlaybackActiveState(service, visible);
   }
}
