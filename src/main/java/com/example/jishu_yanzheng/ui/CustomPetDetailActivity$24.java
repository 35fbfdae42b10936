/*
 * Waits for an ImageView to be drawn with some area on screen, then reacts once. On that first
 * visible draw it posts a CoverGenerationTask that carries the captured account, root, pet, action
 * key and action id. showCoverResult leads to onFirstVisibleDraw, which first detaches this
 * listener. It then records the key as displayed in shared preferences and re-shows any pending
 * static tile, but only while the context, pet and resolved action key still match and the view
 * holds a drawable.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;

class CustomPetDetailActivity$24 implements ViewTreeObserver.OnDrawListener {
    final CustomPetDetailActivity host;
    final PetRecord account;
    final String actionId;
    /**
     * This latch is set on the first visible draw, so draws that follow do nothing.
     */
    boolean done;
    final File capturedRoot;
    final String key;
    final String pet;
    final ImageView image;

    public CustomPetDetailActivity$24(CustomPetDetailActivity customPetDetailActivity, ImageView view, PetRecord account, File root, String pet, String key, String actionId) {
        this.host = customPetDetailActivity;
        this.image = view;
        this.account = account;
        this.capturedRoot = root;
        this.pet = pet;
        this.key = key;
        this.actionId = actionId;
    }

    private void onFirstVisibleDraw(ImageView view, PetRecord account, File root, String pet, String key, String actionId) {
        // ViewTreeObserver methods throw IllegalStateException on a dead observer, so removal is
        // attempted only while it is alive.
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnDrawListener(this);
        }
        if (!CustomPetDetailActivity.isCurrentContext(this.host, account, root) || !pet.equals(CustomPetDetailActivity.getCurrentPet(this.host)) || !key.equals(CustomPetDetailActivity.resolveActionKey(this.host, actionId)) || view.getDrawable() == null) {
            return;
        }
        // The listener is already removed, so a stale or failed check also stops any further
        // listening. apply() writes the flag asynchronously.
        this.host.getSharedPreferences("action_client_display_v1", Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
        if (CustomPetDetailActivity.getPendingTile(this.host) != null) {
            CustomPetDetailActivity.showStaticTile(this.host, CustomPetDetailActivity.getPendingTile(this.host));
        }
    }

    @Override
    public void onDraw() {
        // React only once, on the first draw where the image is actually visible.
        if (!this.done && this.image.getGlobalVisibleRect(new Rect())) {
            this.done = true;
            // The framework rejects removing an OnDrawListener during draw dispatch, so the
            // removal and follow-up run from this posted task.
            this.image.post(new CoverGenerationTask(this, this.image, this.account, this.capturedRoot, this.pet, this.key, this.actionId));
        }
    }

    public static void showCoverResult(CustomPetDetailActivity$24 listener, ImageView view, PetRecord account, File root, String pet, String key, String actionId) { listener.onFirstVisibleDraw(view, account, root, pet, key, actionId); }
}
