/*
 * Handles the reply to a public cover request that carries a pending package. Success acknowledges
 * the receipt and then, on the UI thread, closes the dialog, refreshes discover and sends the
 * pending title with updateDisplayInformation unless a newer revision was committed. Failures are
 * posted to the UI thread through CoverGenerationRunnable, whose arguments match those of
 * startCoverGeneration, which forwards to failureOnUi. Both UI handlers do nothing once the public
 * scope (session account plus root directory) has changed or the activity is finishing or
 * destroyed. Only revision and request conflicts are stored with pending.reject.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryRepository;

import java.io.File;

import org.json.JSONObject;

class CustomPetDetailActivity$18
implements GalleryRepository.Callback<JSONObject> {
    final CustomPetDetailActivity host;
    final CoverGenerationClient.Session publicSession;
    final InteractionPublicationPackage.Pending pending;
    /**
     * Together with publicSession.account, this root decides whether a UI result still belongs to
     * the current public scope.
     */
    final File publicRoot;
    final AlertDialog dialog;
    final String publicPet;
    final String existingTitle;
    final EditText input;
    private void failureOnUi(CoverGenerationClient.Session publicSession, File publicRoot, boolean rejected, AlertDialog dialog, EditText input, String message) {
        if (!CustomPetDetailActivity.isPublicScopeCurrent(this.host, publicSession.account, publicRoot) || this.host.isFinishing() || this.host.isDestroyed()) {
            return;
        }
        // A rejection closes the dialog and also shows the message as a toast. Other failures keep
        // the dialog open, re-enable the positive and neutral (更换封面) buttons for a retry and
        // show the error on the input.
        if (rejected) {
            dialog.dismiss();
        } else {
            dialog.getButton(-1).setEnabled(true);
            dialog.getButton(-3).setEnabled(true);
        }
        input.setError(message);
        if (rejected) {
            Toast.makeText(this.host, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The scope is checked first, so a reply for another account or root never touches the dialog.
     */
    private void successOnUi(CoverGenerationClient.Session publicSession, File publicRoot, AlertDialog dialog, JSONObject response, String publicPet, InteractionPublicationPackage.Pending pending, String existingTitle) {
        if (!CustomPetDetailActivity.isPublicScopeCurrent(this.host, publicSession.account, publicRoot) || this.host.isFinishing() || this.host.isDestroyed()) {
            return;
        }
        dialog.dismiss();
        MainActivity.requestDiscoverRefresh();
        // A newer public revision was committed, so the display information is not overwritten
        if (response.optLong("committed_revision") != response.optLong("publication_revision")) {
            Toast.makeText(this.host, "\u6b64\u524d\u5c01\u9762\u8bf7\u6c42\u5df2\u5904\u7406\uff0c\u516c\u5f00\u7248\u672c\u5df2\u6709\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00", Toast.LENGTH_LONG).show();
            return;
        }
        // The new title comes from pending.title and is sent together with the title shown before
        // the edit.
        GalleryRepository.updateDisplayInformation(publicSession, publicPet, pending.title, existingTitle, null, "", "", new CustomPetDetailActivity$18$1(this));
    }

    /**
     * Unlike onSuccess, nothing is acknowledged here. Only the UI is updated.
     */
    private void finishFailure(String message, boolean rejected) {
        this.host.runOnUiThread(new CoverGenerationRunnable(this, this.publicSession, this.publicRoot, rejected, this.dialog, this.input, message));
    }

    public static void invokeSuccessOnUi(CustomPetDetailActivity$18 callback, CoverGenerationClient.Session publicSession, File publicRoot, AlertDialog dialog, JSONObject response, String publicPet, InteractionPublicationPackage.Pending pending, String existingTitle) {
        callback.successOnUi(publicSession, publicRoot, dialog, response, publicPet, pending, existingTitle);
    }

    public static void startCoverGeneration(CustomPetDetailActivity$18 callback, CoverGenerationClient.Session publicSession, File publicRoot, boolean rejected, AlertDialog dialog, EditText input, String message) {
        callback.failureOnUi(publicSession, publicRoot, rejected, dialog, input, message);
    }

    public CustomPetDetailActivity$18(CustomPetDetailActivity customPetDetailActivity, InteractionPublicationPackage.Pending pending, CoverGenerationClient.Session session, File publicRoot, AlertDialog dialog, String publicPet, String existingTitle, EditText input) {
        this.host = customPetDetailActivity;
        this.pending = pending;
        this.publicSession = session;
        this.publicRoot = publicRoot;
        this.dialog = dialog;
        this.publicPet = publicPet;
        this.existingTitle = existingTitle;
        this.input = input;
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // A receipt that cannot be stored is only logged, and the success path still runs.
            this.pending.acknowledge(this.publicSession, response);
        }
        catch (Exception exception) {
            Log.w("CustomPetDetailActivity", "public cover receipt retention deferred", exception);
        }
        this.host.runOnUiThread(new CustomPetActionRunnable(this, this.publicSession, this.publicRoot, this.dialog, response, this.publicPet, this.pending, this.existingTitle));
    }

    @Override
    public void onFailure(String message) {
        // rejected is false, so the dialog stays open and its buttons are re-enabled for a retry.
        this.finishFailure("\u672a\u786e\u8ba4\u5c01\u9762\u66f4\u65b0\uff0c\u539f\u8bf7\u6c42\u5df2\u6301\u4e45\u4fdd\u7559\uff0c\u91cd\u5f00\u4ecd\u7cbe\u786e\u91cd\u8bd5", false);
    }

    @Override
    public void onFailure(GalleryRepository.ApiFailure failure) {
        // Topic rejection is not handled here, so it falls through to the plain failure path.
        if (!failure.revisionConflict() && !failure.requestConflict()) {
            this.onFailure(failure.getMessage());
            return;
        }
        try {
            this.pending.reject(this.publicSession, failure);
        }
        catch (Exception exception) {
            // A rejection that cannot be stored still counts as rejected, so the dialog is
            // dismissed.
            this.finishFailure("\u62d2\u7edd\u7ed3\u679c\u4fdd\u5b58\u5931\u8d25\uff0c\u539f\u8bf7\u6c42\u4fdd\u7559\uff0c\u8bf7\u52ff\u53e6\u53d1", true);
            return;
        }
        // requestConflict is checked first, and every other stored rejection gets the revision
        // message.
        this.finishFailure(failure.requestConflict() ? "\u8bf7\u6c42\u8eab\u4efd\u51b2\u7a81\uff0c\u5df2\u7559\u8bc1\u636e\uff0c\u8bf7\u505c\u5f85\u6392\u67e5" : "\u516c\u5f00\u7248\u672c\u5df2\u53d8\u5316\uff0c\u65e7\u8bf7\u6c42\u5df2\u62d2\u7edd\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u67e5\u770b\u786e\u8ba4", true);
    }
}
