package com.example.jishu_yanzheng.ui;

import android.widget.Toast;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.GalleryRepository;

import java.io.File;

/**
 * Gallery callback for one pet request. It keeps the account, pet root and pet name from when the
 * request started, so a late reply can be checked against what the screen shows now.
 */
class CustomPetDetailActivity$21 implements GalleryRepository.Callback<String> {
    final CustomPetDetailActivity this$0;
    final PetRecord val$account;
    final String val$pet;
    final File val$root;

    public CustomPetDetailActivity$21(CustomPetDetailActivity customPetDetailActivity, PetRecord account, File root, String pet) {
        this.this$0 = customPetDetailActivity;
        this.val$account = account;
        this.val$root = root;
        this.val$pet = pet;
    }

    @Override
    public void onSuccess(String status) { this.this$0.runOnUiThread(new CustomPetDetailDelayedTask(this, this.val$account, this.val$root, this.val$pet, status, 1)); }

    @Override
    public void onFailure(String message) { this.this$0.runOnUiThread(new CustomPetDetailDelayedTask(this, this.val$account, this.val$root, this.val$pet, message, 0)); }

    /**
     * On failure the status falls back to "unknown" instead of keeping the old one. Busy is
     * cleared first so the screen is usable again, and the publish state is recomputed last.
     */
    public static void applyResult(CustomPetDetailActivity$21 callback, PetRecord account, File root, String pet, String message) {
        // Ignore the result if the screen has moved on to another account or pet.
        if (!CustomPetDetailActivity.isScreenActive(callback.this$0) || !UserSessionManager.getInstance().matchesSession(account) || root != CustomPetDetailActivity.getPetRoot(callback.this$0) || !pet.equals(CustomPetDetailActivity.getCurrentPet(callback.this$0))) {
            return;
        }
        CustomPetDetailActivity.setBusy(callback.this$0, false);
        CustomPetDetailActivity.refreshStatusViews(callback.this$0);
        CustomPetDetailActivity.applyStatus(callback.this$0, "unknown");
        CustomPetDetailActivity.updateStatusDisplay(callback.this$0, "unknown", false);
        CustomPetDetailActivity.refreshPublishState(callback.this$0);
        Toast.makeText(callback.this$0, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Same guard as applyResult. The root is compared by reference, so a replaced root File
     * counts as moved on even if it names the same path.
     */
    public static void applyFallbackResult(CustomPetDetailActivity$21 callback, PetRecord account, File root, String pet, String status) {
        if (!CustomPetDetailActivity.isScreenActive(callback.this$0) || !UserSessionManager.getInstance().matchesSession(account) || root != CustomPetDetailActivity.getPetRoot(callback.this$0) || !pet.equals(CustomPetDetailActivity.getCurrentPet(callback.this$0))) {
            return;
        }
        CustomPetDetailActivity.setBusy(callback.this$0, false);
        CustomPetDetailActivity.refreshStatusViews(callback.this$0);
        CustomPetDetailActivity.applyStatus(callback.this$0, status);
        CustomPetDetailActivity.updateStatusDisplay(callback.this$0, status, false);
        Toast.makeText(callback.this$0, "\u5df2\u53d6\u6d88\u516c\u5f00\u5c55\u793a", Toast.LENGTH_SHORT).show();
        // Only a success asks the discover list to refresh, and it does so before the publish
        // state is recomputed.
        MainActivity.requestDiscoverRefresh();
        CustomPetDetailActivity.refreshPublishState(callback.this$0);
    }
}
