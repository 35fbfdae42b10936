package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;

/**
 * Draw listener that does its work once, on the first frame where the image is actually on screen.
 */
class CustomPetDetailActivity$24 implements ViewTreeObserver.OnDrawListener {
    final CustomPetDetailActivity this$0;
    final PetRecord val$account;
    final String val$actionId;
    /**
     * Set on the first visible draw so that later draws do nothing while the posted work is still
     * pending.
     */
    boolean done;
    final File val$capturedRoot;
    final String val$key;
    final String val$pet;
    final ImageView val$image;

    public CustomPetDetailActivity$24(CustomPetDetailActivity customPetDetailActivity, ImageView view, PetRecord account, File root, String pet, String key, String actionId) {
        this.this$0 = customPetDetailActivity;
        this.val$image = view;
        this.val$account = account;
        this.val$capturedRoot = root;
        this.val$pet = pet;
        this.val$key = key;
        this.val$actionId = actionId;
    }

    private void onFirstVisibleDraw(ImageView view, PetRecord account, File root, String pet, String key, String actionId) {
        // The observer may have died since registration. Removing a listener from a dead observer
        // throws.
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnDrawListener(this);
        }
        // Give up if the account, root, pet or action key changed in the meantime, or if nothing
        // was drawn.
        if (!CustomPetDetailActivity.isCurrentContext(this.this$0, account, root) || !pet.equals(CustomPetDetailActivity.getCurrentPet(this.this$0)) || !key.equals(CustomPetDetailActivity.resolveActionKey(this.this$0, actionId)) || view.getDrawable() == null) {
            return;
        }
        // The key is recorded as displayed only after a real drawable was shown in the same
        // context. The flag persists in shared preferences.
        this.this$0.getSharedPreferences("action_client_display_v1", Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
        if (CustomPetDetailActivity.getPendingTile(this.this$0) != null) {
            CustomPetDetailActivity.showStaticTile(this.this$0, CustomPetDetailActivity.getPendingTile(this.this$0));
        }
    }

    @Override
    public void onDraw() {
        // React only once, on the first draw where the image is actually visible.
        if (!this.done && this.val$image.getGlobalVisibleRect(new Rect())) {
            this.done = true;
            // This is posted rather than done here because an OnDrawListener cannot be removed
            // while onDraw is being dispatched.
            this.val$image.post(new CoverGenerationTask(this, this.val$image, this.val$account, this.val$capturedRoot, this.val$pet, this.val$key, this.val$actionId));
        }
    }

    public static void showCoverResult(CustomPetDetailActivity$24 listener, ImageView view, PetRecord account, File root, String pet, String key, String actionId) { listener.onFirstVisibleDraw(view, account, root, pet, key, actionId); }
}
