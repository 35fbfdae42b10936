package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.ShareLinks;

/**
 * Only keeps a final reference to the service it was built with. It is the battery monitor's
 * low-battery callback: it records the stop reason and stops the service.
 */
public final class FloatingWindowHolder implements Runnable {
   public final FloatingWindowService service;
   public FloatingWindowHolder(FloatingWindowService service) {
      this.service = service;
   }

   @Override
   public void run() {
      ShareLinks.recordStopReason(service, "low_battery_stop");
      service.stopSelf();
   }
}
