/*
 * Carries the result of a gallery repository call back to the detail screen, tied to the account,
 * pet root and pet that were current when the call was made. Both outcomes are posted to the UI
 * thread as a CustomPetDetailDelayedTask holding that context, the result string and an int code.
 * applyResult and applyFallbackResult are the UI-thread ends. Each drops the result unless the
 * same context still holds, and then clears the busy state. applyResult resets the status to
 * "unknown" and shows the given message; applyFallbackResult applies the returned status, shows a
 * short toast and requests a discover refresh.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.Toast;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.GalleryRepository;

import java.io.File;

/**
 * The context captured here is what each later result must still match.
 */
class CustomPetDetailActivity$21 implements GalleryRepository.Callback<String> {
    final CustomPetDetailActivity host;
    final PetRecord account;
    final String pet;
    final File root;

    public CustomPetDetailActivity$21(CustomPetDetailActivity customPetDetailActivity, PetRecord account, File root, String pet) {
        this.host = customPetDetailActivity;
        this.account = account;
        this.root = root;
        this.pet = pet;
    }

    /**
     * The success path sends code 1 and the failure path code 0, each with the captured context so
     * the guard can compare it on the UI thread.
     */
    @Override
    public void onSuccess(String status) { this.host.runOnUiThread(new CustomPetDetailDelayedTask(this, this.account, this.root, this.pet, status, 1)); }

    @Override
    public void onFailure(String message) { this.host.runOnUiThread(new CustomPetDetailDelayedTask(this, this.account, this.root, this.pet, message, 0)); }

    public static void applyResult(CustomPetDetailActivity$21 callback, PetRecord account, File root, String pet, String message) {
        // Ignore the result if the screen has moved on to another account or pet.
        if (!CustomPetDetailActivity.isScreenActive(callback.host) || !UserSessionManager.getInstance().matchesSession(account) || root != CustomPetDetailActivity.getPetRoot(callback.host) || !pet.equals(CustomPetDetailActivity.getCurrentPet(callback.host))) {
            return;
        }
        CustomPetDetailActivity.setBusy(callback.host, false);
        CustomPetDetailActivity.refreshStatusViews(callback.host);
        // The stored status and the displayed one are both set to "unknown", so the two agree
        // after the error.
        CustomPetDetailActivity.applyStatus(callback.host, "unknown");
        CustomPetDetailActivity.updateStatusDisplay(callback.host, "unknown", false);
        CustomPetDetailActivity.refreshPublishState(callback.host);
        Toast.makeText(callback.host, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Same guard as applyResult. The root is compared by reference, so a replaced root File
     * counts as moved on even if it names the same path.
     */
    public static void applyFallbackResult(CustomPetDetailActivity$21 callback, PetRecord account, File root, String pet, String status) {
        if (!CustomPetDetailActivity.isScreenActive(callback.host) || !UserSessionManager.getInstance().matchesSession(account) || root != CustomPetDetailActivity.getPetRoot(callback.host) || !pet.equals(CustomPetDetailActivity.getCurrentPet(callback.host))) {
            return;
        }
        CustomPetDetailActivity.setBusy(callback.host, false);
        CustomPetDetailActivity.refreshStatusViews(callback.host);
        CustomPetDetailActivity.applyStatus(callback.host, status);
        CustomPetDetailActivity.updateStatusDisplay(callback.host, status, false);
        Toast.makeText(callback.host, "\u5df2\u53d6\u6d88\u516c\u5f00\u5c55\u793a", Toast.LENGTH_SHORT).show();
        // Only this path asks the main screen for a discover refresh, and it does so before
        // refreshPublishState runs.
        MainActivity.requestDiscoverRefresh();
        CustomPetDetailActivity.refreshPublishState(callback.host);
    }
}
