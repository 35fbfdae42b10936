/*
 * Serves CustomPetDetailActivity as save-completion handler, button factory and activity-result
 * receiver through static methods. The mode selects the branch in complete() and
 * onActivityResult(), while create() ignores it.
 */
package com.example.jishu_yanzheng.ui;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.button.MaterialButton;

public final class CustomPetDetailCallbacks implements
      InlinePlaybackEditor.SaveCompletion,
      InlinePlaybackEditor.ButtonFactory,
      ActivityResultCallback {
  /**
   * complete() treats 0 specially, and onActivityResult() treats 3 specially. A mode-3 instance
   * that receives a save result therefore goes to onDetailSaveFinished.
   */
  public final int mode;
  public final CustomPetDetailActivity activity;
  public CustomPetDetailCallbacks(CustomPetDetailActivity activity, int mode) {
    this.activity = activity;
    this.mode = mode;
  }

  @Override
  public void complete(InlinePlaybackSession.SaveResult value, Exception error) {
    if (mode == 0) CustomPetDetailActivity.onDetailSaved(activity, value, error);
    else CustomPetDetailActivity.onDetailSaveFinished(activity, value, error);
  }

  @Override
  public MaterialButton create(String text, String selectedColor) {
    return CustomPetDetailActivity.createActionButton(activity, text, selectedColor);
  }

  @Override
  public void onActivityResult(Object result) {
    // Mode 3 expects an ActivityResult, and every other mode a Uri. A null result passes either
    // cast unchanged.
    if (mode == 3) CustomPetDetailActivity.onActivityResultData(activity, (ActivityResult) result);
    else CustomPetDetailActivity.onImagePicked(activity, (Uri) result);
  }
}
