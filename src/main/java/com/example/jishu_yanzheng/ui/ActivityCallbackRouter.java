/*
 * Adapts four callback interfaces to static handlers, using one stored target whose type has to
 * suit the callback actually invoked. Only complete() reads mode. The other three methods cast
 * target directly, so an instance built for one interface cannot serve another.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;

import com.google.android.material.button.MaterialButton;

import java.util.List;
import java.util.function.Consumer;

public final class ActivityCallbackRouter implements
      ActionOrderDialog.AsyncCommit,
      InlinePlaybackEditor.SaveCompletion,
      InlinePlaybackEditor.ButtonFactory,
      PetInteractionPreviewSheet.PublishResult {
  /**
   * Only complete() reads this. A value of 1 goes to runAfterSave, and any other value goes to
   * onUndoSaved.
   */
  public final int mode;
  /**
   * Each method casts this. A mismatched type throws ClassCastException at the moment that
   * callback fires, not at construction.
   */
  public final Object target;
  public ActivityCallbackRouter(Object target, int mode) {
    this.target = target;
    this.mode = mode;
  }

  @Override
  public void save(List items, Consumer consumer) {
    ActionOrderDialog.saveAndReport((ActionOrderDialog.Commit) target, items, consumer);
  }

  @Override
  public void complete(InlinePlaybackSession.SaveResult value, Exception error) {
    // With mode 1, target must be a Runnable. Otherwise it must be an InlinePlaybackEditor.
    if (mode == 1) CustomPetDetailActivity.runAfterSave((Runnable) target, value, error);
    else InlinePlaybackEditor.onUndoSaved((InlinePlaybackEditor) target, value, error);
  }

  @Override
  public MaterialButton create(String text, String selectedColor) {
    return InlinePlaybackEditor.createButton((Context) target, text, selectedColor);
  }

  @Override
  public void finished(String error) {
    PetInteractionPreviewSheet.postToMainThread((PetInteractionPreviewSheet) target, error);
  }
}
