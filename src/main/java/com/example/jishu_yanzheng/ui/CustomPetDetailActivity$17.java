/*
 * Loads a gallery entry and, on the UI thread, opens the display information editor with its
 * title, cover id and publication revision, or shows a short toast on failure. Both callbacks post
 * through runnables, and the static invoke methods let those runnables reach the private UI
 * handlers.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.Toast;

import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.GalleryRepository;

class CustomPetDetailActivity$17
implements GalleryRepository.Callback<GalleryPet> {
    final CustomPetDetailActivity host;

    private void successOnUi(GalleryPet entry) {
        // The editor is not opened for an activity that is finishing or destroyed.
        if (this.host.isFinishing() || this.host.isDestroyed()) {
            return;
        }
        // A missing cover id is passed as "", so the editor never receives null.
        CustomPetDetailActivity.showDisplayInformationEditor(this.host, entry.displayTitle, entry.coverAssetId != null ? entry.coverAssetId : "", entry.publicationRevision);
    }

    private void failureOnUi() {
        Toast.makeText(this.host, "\u5c55\u793a\u4fe1\u606f\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
    }

    public static void invokeSuccessOnUi(CustomPetDetailActivity$17 callback, GalleryPet entry) {
        callback.successOnUi(entry);
    }

    public static void invokeFailureOnUi(CustomPetDetailActivity$17 callback) {
        callback.failureOnUi();
    }

    public CustomPetDetailActivity$17(CustomPetDetailActivity customPetDetailActivity) {
        this.host = customPetDetailActivity;
    }

    @Override
    public void onSuccess(GalleryPet entry) {
        this.host.runOnUiThread(new ActionDispatchRunnable(this, 3, entry));
    }

    @Override
    public void onFailure(String message) {
        this.host.runOnUiThread(new LifecycleRunnable(this, 2));
    }
}
