/*
 * Relays the progress and completion of an expression animation run to the screen's main handler.
 * applyProgress re-shows the captured static tile. applyDone handles the outcome. On success it
 * saves the store's file for the emotion, shows a toast, rebuilds ExpressionAnimActions and
 * refreshes the animation list. On failure it shows the message only when there is text. Both
 * outcomes end by hiding the progress UI and finishing the task. Neither apply method checks
 * whether the screen is still showing the same pet.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.Toast;

import com.example.jishu_yanzheng.data.ExpressionAnimActions;
import com.example.jishu_yanzheng.data.ExpressionAnimRunner;
import com.example.jishu_yanzheng.data.ExpressionStore;

class CustomPetDetailActivity$25 implements ExpressionAnimRunner.Callback {
    final CustomPetDetailActivity host;
    final String emotion;
    final ExpressionStore store;
    final CustomPetDetailActivity.StaticTile tile;

    public CustomPetDetailActivity$25(CustomPetDetailActivity customPetDetailActivity, CustomPetDetailActivity.StaticTile tile, ExpressionStore store, String emotion) {
        this.host = customPetDetailActivity;
        this.tile = tile;
        this.store = store;
        this.emotion = emotion;
    }

    @Override
    public void onProgress(String stage) { CustomPetDetailActivity.getMainHandler(this.host).post(new ActionDispatchRunnable(this, 5, this.tile)); }

    @Override
    public void onDone(boolean success, String message) { CustomPetDetailActivity.getMainHandler(this.host).post(new MultiTaskRunnable2(this, success, this.store, this.emotion, message)); }

    public static void applyProgress(CustomPetDetailActivity$25 callback, CustomPetDetailActivity.StaticTile tile) {
        CustomPetDetailActivity.showStaticTile(callback.host, tile);
    }

    public static void applyDone(CustomPetDetailActivity$25 callback, boolean done, ExpressionStore store, String emotion, String message) {
        if (done) {
            try {
                CustomPetDetailActivity.saveAnimationFile(callback.host, store.file(emotion));
            } catch (Exception ignored) {
            }
            Toast.makeText(callback.host, "\u52a8\u56fe\u5df2\u751f\u6210\uff0c\u5df2\u653e\u8fdb\u300c\u52a8\u56fe\u300d\u9875", Toast.LENGTH_LONG).show();
            // The actions are cleared before prepare, so they are rebuilt from the host rather
            // than added to the old set.
            ExpressionAnimActions.clear();
            ExpressionAnimActions.prepare(callback.host);
            CustomPetDetailActivity.refreshAnimationList(callback.host);
        } else if (message != null && !message.isEmpty()) {
            Toast.makeText(callback.host, message, Toast.LENGTH_SHORT).show();
        }
        // These two calls run for both outcomes, so the progress UI never stays up after onDone.
        CustomPetDetailActivity.hideProgress(callback.host);
        CustomPetDetailActivity.finishTask(callback.host);
    }
}
