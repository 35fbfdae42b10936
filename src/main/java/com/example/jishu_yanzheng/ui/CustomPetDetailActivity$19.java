/*
 * Handles the result of saving display information from the editor dialog. Both callbacks post to
 * the UI thread through DeferredActionRunnable. On success the dialog closes and discover
 * refreshes. If the expected cover id differs from the returned one, it then waits for that cover
 * with CustomPetDetailActivity$19$1. On failure, a conflict closes the dialog and reloads the
 * information, and any other error keeps the title in the input.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.GalleryRepository;

class CustomPetDetailActivity$19
implements GalleryRepository.Callback<GalleryPet> {
    final CustomPetDetailActivity host;
    final EditText input;
    /**
     * One-element holder for the cover id the save should end with. An empty string means no cover
     * change is expected.
     */
    final String[] expectedCoverId;
    final AlertDialog dialog;
    /**
     * Re-enables cancel and the buttons (-2 negative, -1 positive, -3 neutral 更换封面) before the
     * conflict check, so the dialog is usable again on either path.
     */
    private void failureOnUi(AlertDialog dialog, String message, EditText input) {
        dialog.setCancelable(true);
        dialog.getButton(-2).setEnabled(true);
        dialog.getButton(-1).setEnabled(true);
        dialog.getButton(-3).setEnabled(true);
        // Conflicts are found by substring. A null message or any other text takes the input-error
        // path, and the dialog stays open.
        if (message != null && (message.contains("409") || message.contains("gallery_title_conflict"))) {
            dialog.dismiss();
            Toast.makeText(this.host, "\u5c55\u793a\u4fe1\u606f\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4", Toast.LENGTH_LONG).show();
            CustomPetDetailActivity.reloadDisplayInformation(this.host);
            return;
        }
        input.setError("\u4fdd\u5b58\u5931\u8d25\uff0c\u6807\u9898\u5df2\u4fdd\u7559\uff0c\u8bf7\u91cd\u8bd5");
    }

    public static void invokeSuccessOnUi(CustomPetDetailActivity$19 callback, AlertDialog dialog, String[] expectedCoverId, GalleryPet entry) {
        callback.successOnUi(dialog, expectedCoverId, entry);
    }

    public static void invokeFailureOnUi(CustomPetDetailActivity$19 callback, AlertDialog dialog, String message, EditText input) {
        callback.failureOnUi(dialog, message, input);
    }

    public CustomPetDetailActivity$19(CustomPetDetailActivity customPetDetailActivity, AlertDialog alertDialog, String[] stringArray, EditText editText) {
        this.host = customPetDetailActivity;
        this.dialog = alertDialog;
        this.expectedCoverId = stringArray;
        this.input = editText;
    }

    @Override
    public void onSuccess(GalleryPet entry) {
        this.host.runOnUiThread(new DeferredActionRunnable(this, this.dialog, this.expectedCoverId, entry, 2));
    }

    @Override
    public void onFailure(String message) {
        this.host.runOnUiThread(new DeferredActionRunnable(1, this, this.dialog, this.input, message));
    }

    /**
     * Example: expected "c2" with entry.coverAssetId "c1" starts the wait. An expected "" always
     * shows the updated message.
     */
    private void successOnUi(AlertDialog dialog, String[] expectedCoverId, GalleryPet entry) {
        dialog.dismiss();
        MainActivity.requestDiscoverRefresh();
        // The saved cover is not public yet; wait for it to reach the discover page
        if (!expectedCoverId[0].isEmpty() && !expectedCoverId[0].equals(entry.coverAssetId)) {
            Toast.makeText(this.host, "\u5c01\u9762\u5df2\u4fdd\u5b58\uff0c\u6b63\u5728\u540c\u6b65\u5230\u53d1\u73b0", Toast.LENGTH_SHORT).show();
            // The session is read from the activity at this moment, not when the save began.
            GalleryRepository.awaitPublicCover(CustomPetDetailActivity.currentSession(this.host), expectedCoverId[0], new CustomPetDetailActivity$19$1(this));
        } else {
            Toast.makeText(this.host, "\u5c55\u793a\u4fe1\u606f\u5df2\u66f4\u65b0", Toast.LENGTH_SHORT).show();
        }
    }
}
