/*
 * Tracks an animation run for a specific account, pet root and pet. Both progress and completion
 * hop to the UI thread. Progress goes through a MultiTaskRunnable with code 2 and ends in
 * applyProgress. That method shows the tile only if the context, the pet and the tile's directory
 * all still match. Completion is handled inline with the same context check before it hides the
 * progress UI, finishes the task and shows a long toast.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.Toast;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.ExpressionAnimRunner;

import java.io.File;

class CustomPetDetailActivity$26 implements ExpressionAnimRunner.Callback {
    final CustomPetDetailActivity host;
    final PetRecord account;
    final String pet;
    final File root;
    final CustomPetDetailActivity.StaticTile tile;

    public CustomPetDetailActivity$26(CustomPetDetailActivity customPetDetailActivity, PetRecord account, File root, String pet, CustomPetDetailActivity.StaticTile tile) {
        this.host = customPetDetailActivity;
        this.account = account;
        this.root = root;
        this.pet = pet;
        this.tile = tile;
    }

    @Override
    public void onProgress(String stage) { this.host.runOnUiThread(new MultiTaskRunnable(this, this.account, this.root, this.pet, this.tile, 2)); }

    @Override
    public void onDone(final boolean success, final String message) {
        this.host.runOnUiThread(() -> {
            // If the screen moved to another account, root or pet, this callback leaves progress
            // and task state untouched.
            if (!CustomPetDetailActivity.isCurrentContext(CustomPetDetailActivity$26.this.host, CustomPetDetailActivity$26.this.account, CustomPetDetailActivity$26.this.root) || !CustomPetDetailActivity$26.this.pet.equals(CustomPetDetailActivity.getCurrentPet(CustomPetDetailActivity$26.this.host))) {
                return;
            }
            CustomPetDetailActivity.hideProgress(CustomPetDetailActivity$26.this.host);
            CustomPetDetailActivity.finishTask(CustomPetDetailActivity$26.this.host);
            // On success the server message is replaced by fixed text. On failure it is kept,
            // unless it is null or "". For example, success=false with message "" falls back to
            // the fixed retry text.
            String text = message;
            if (success) {
                text = "\u52a8\u56fe\u5df2\u63a5\u6536\uff0c\u6b63\u5728\u8865\u5145\u5230\u5217\u8868";
            } else if (text == null || text.isEmpty()) {
                text = "\u52a8\u56fe\u672a\u5b8c\u6210\uff0c\u4efb\u52a1\u5df2\u4fdd\u7559\uff0c\u53ef\u91cd\u8bd5\u6838\u5bf9";
            }
            Toast.makeText(CustomPetDetailActivity$26.this.host, text, Toast.LENGTH_LONG).show();
        });
    }

    public static void applyProgress(CustomPetDetailActivity$26 callback, PetRecord account, File root, String pet, CustomPetDetailActivity.StaticTile tile) {
        // sameFile against the current tile directory drops tiles produced for a directory the
        // screen no longer shows.
        if (!CustomPetDetailActivity.isCurrentContext(callback.host, account, root) || !pet.equals(CustomPetDetailActivity.getCurrentPet(callback.host)) || !CustomPetDetailActivity.sameFile(CustomPetDetailActivity.getTileDirectory(callback.host), tile.file)) {
            return;
        }
        CustomPetDetailActivity.showStaticTile(callback.host, tile);
    }
}
