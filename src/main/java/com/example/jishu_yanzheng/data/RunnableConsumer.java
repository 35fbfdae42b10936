package com.example.jishu_yanzheng.data;

import java.util.function.Consumer;

public final class RunnableConsumer implements Consumer {

      @Override
      public void accept(Object obj) {
          // Any element that is not a Runnable throws ClassCastException here.
          AccountProfileClient.postToMain((Runnable) obj);
      }
  }
