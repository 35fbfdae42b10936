/*
 * Maps a value through either InlinePlaybackEditor's resource-name lookup or TopicRow's stage
 * conversion, depending on mode.
 */
package com.example.jishu_yanzheng.ui;

import java.util.function.Function;

public final class ValueMapper implements Function {
   public final Object target;
   public final int mode;
   public ValueMapper(Object target, int mode) {
      this.target = target;
      this.mode = mode;
   }

   @Override
   public final Object apply(Object value) {
      // Mode 0 expects a String with an InlinePlaybackEditor target. Other modes expect a Choice
      // with a TopicRow target.
      switch(mode) {
         case 0:
            return InlinePlaybackEditor.resolveResourceName((InlinePlaybackEditor) target, (String) value);
         default:
            return PublicationTopicDialog.TopicRow.stageFromChoice((PublicationTopicDialog.TopicRow) target, (PublicationTopicDraftStore.Choice) value);
      }
   }
}
