package com.example.jishu_yanzheng.ui;

/**
 * Only keeps a final reference to the service it was built with.
 */
public final class FloatingWindowHolder {
   public final FloatingWindowService service;
   public FloatingWindowHolder(FloatingWindowService service) {
      this.service = service;
   }
}
