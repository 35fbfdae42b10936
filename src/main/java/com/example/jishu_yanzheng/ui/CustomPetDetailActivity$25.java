package com.example.jishu_yanzheng.ui;

import android.widget.Toast;

import com.example.jishu_yanzheng.data.ExpressionAnimActions;
import com.example.jishu_yanzheng.data.ExpressionAnimRunner;
import com.example.jishu_yanzheng.data.ExpressionStore;

/**
 * Animation callback with no context check, so results apply to whatever the screen shows when
 * they land.
 */
class CustomPetDetailActivity$25 implements ExpressionAnimRunner.Callback {
    final CustomPetDetailActivity this$0;
    final String val$emotion;
    final ExpressionStore val$store;
    final CustomPetDetailActivity.StaticTile val$tile;

    public CustomPetDetailActivity$25(CustomPetDetailActivity customPetDetailActivity, CustomPetDetailActivity.StaticTile tile, ExpressionStore store, String emotion) {
        this.this$0 = customPetDetailActivity;
        this.val$tile = tile;
        this.val$store = store;
        this.val$emotion = emotion;
    }

    @Override
    public void onProgress(String stage) { CustomPetDetailActivity.getMainHandler(this.this$0).post(new ActionDispatchRunnable(this, 5, this.val$tile)); }

    @Override
    public void onDone(boolean success, String message) { CustomPetDetailActivity.getMainHandler(this.this$0).post(new MultiTaskRunnable2(this, success, this.val$store, this.val$emotion, message)); }

    public static void applyProgress(CustomPetDetailActivity$25 callback, CustomPetDetailActivity.StaticTile tile) {
        CustomPetDetailActivity.showStaticTile(callback.this$0, tile);
    }

    /**
     * A failed save is swallowed, so the success toast and list refresh still run. The action list
     * is cleared and then prepared again so it picks up the new file. Progress is hidden and the
     * task finished on every path, even a failure with no message.
     */
    public static void applyDone(CustomPetDetailActivity$25 callback, boolean done, ExpressionStore store, String emotion, String message) {
        if (done) {
            try {
                CustomPetDetailActivity.saveAnimationFile(callback.this$0, store.file(emotion));
            } catch (Exception ignored) {
            }
            Toast.makeText(callback.this$0, "\u52a8\u56fe\u5df2\u751f\u6210\uff0c\u5df2\u653e\u8fdb\u300c\u52a8\u56fe\u300d\u9875", Toast.LENGTH_LONG).show();
            ExpressionAnimActions.clear();
            ExpressionAnimActions.prepare(callback.this$0);
            CustomPetDetailActivity.refreshAnimationList(callback.this$0);
        } else if (message != null && !message.isEmpty()) {
            Toast.makeText(callback.this$0, message, Toast.LENGTH_SHORT).show();
        }
        CustomPetDetailActivity.hideProgress(callback.this$0);
        CustomPetDetailActivity.finishTask(callback.this$0);
    }
}
