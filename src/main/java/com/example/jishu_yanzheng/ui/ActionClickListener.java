/*
 * Turns a View click into a call to one of six static handlers, chosen by the mode given at
 * construction. The target and four argument slots are stored as Object and cast only when the
 * click arrives, so the caller must pass objects that match the mode. If they don't match, the
 * click throws ClassCastException rather than the constructor. Every handler receives the clicked
 * view as its last argument.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.OfficialMessageClient;

import java.io.File;
import java.util.List;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * 0 to 4 select the numbered branches, and every other value, including negatives, falls
     * through to the message-center toggle.
     */
    public final int mode;
    /**
     * Its real type depends on mode: an appcompat AlertDialog for mode 0, and the owning activity
     * for every other mode.
     */
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ActionClickListener(Object target, Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                // Mode 0 is the only branch whose target is a dialog rather than an activity.
                ActionOrderDialog.beginAsyncSave((androidx.appcompat.app.AlertDialog) target, (LinearLayout) first,
                        (ActionOrderDialog.AsyncCommit) second, (List) third, (Runnable[]) fourth, view);
                return;
            case 1:
                CustomPetDetailActivity.onImportedExpressionClicked((CustomPetDetailActivity) target, (PetRecord) first,
                        (File) second, (String) third, (ImportedExpressionPresentation.Entry) fourth, view);
                return;
            case 2:
                CustomPetDetailActivity.onBodyTypeOptionClicked((CustomPetDetailActivity) target, (CustomPetDetailActivity.BodyTypeChooser) first,
                        (String) second, (TextView[]) third, (String[]) fourth, view);
                return;
            case 3:
                GalleryPetDetailActivity.onOverlayPermissionChoice((GalleryPetDetailActivity) target, (AlertDialog) first,
                        (PetRecord) second, (String) third, (FloatingWindowService.PlaybackToken) fourth,
                        view);
                return;
            case 4:
                MainActivity.runShareImportAction((MainActivity) target, (AlertDialog) first, (String) second, (String) third, (String) fourth, view);
                return;
            // Reached for any mode outside 0 to 4, so here first must be a boolean array and third
            // an official message.
            default:
                MessageCenterActivity.toggleExpand((MessageCenterActivity) target, (boolean[]) first, (TextView) second,
                        (OfficialMessageClient.Message) third, (View) fourth, view);
                return;
        }
    }
}
