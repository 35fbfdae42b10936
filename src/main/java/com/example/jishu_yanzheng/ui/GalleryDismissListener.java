/*
 * Cleans up after a gallery preview dialog closes, choosing one of three static handlers on
 * GalleryPetDetailActivity by kind. Each handler receives the activity, a shared busy flag, the
 * kind-specific payload, the stored dialog and the framework's DialogInterface. The payload is
 * cast by kind, so a listener built with the wrong payload type throws when the dialog is
 * dismissed.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import com.bumptech.glide.request.target.CustomTarget;

import java.util.concurrent.atomic.AtomicBoolean;

public final class GalleryDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final GalleryPetDetailActivity activity;
    /**
     * The flag is passed in as an object reference, so whatever the dismiss handler does to it is
     * seen by every other holder of the same AtomicBoolean.
     */
    public final AtomicBoolean busy;
    // A preview player for kinds 0 and 1, a Glide target otherwise.
    public final Object payload;
    public final Dialog dialog;

    public GalleryDismissListener(GalleryPetDetailActivity activity, AtomicBoolean busy, Object payload, Dialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.busy = busy;
        this.payload = payload;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Kinds 0 and 1 share the player cast but call different handlers. Any kind from 2 up, or
        // a negative kind, casts the payload to a Glide CustomTarget.
        switch (kind) {
            case 0:
                GalleryPetDetailActivity.releasePlayerOnDismiss(activity, busy, (GalleryPublicationPreview.Player) payload, dialog, dialogInterface);
                break;
            case 1:
                GalleryPetDetailActivity.releasePreviewOnDismiss(activity, busy, (GalleryPublicationPreview.Player) payload, dialog, dialogInterface);
                break;
            default:
                GalleryPetDetailActivity.clearTargetOnDismiss(activity, busy, (CustomTarget) payload, dialog, dialogInterface);
                break;
        }
    }
}
