/*
 * Keeps the state a detail dialog had when it was built, so the activity can act on it once the
 * dialog closes. The dialog, record and two strings are captured at construction. onDismiss hands
 * all of them, plus the DialogInterface the framework supplies, to one static handler on
 * CustomPetDetailActivity.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import com.example.jishu_yanzheng.config.PetRecord;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
    public final CustomPetDetailActivity activity;
    public final Dialog dialog;
    public final PetRecord profile;
    public final String title;
    public final String subtitle;

    /**
     * The initialTitle parameter is stored as title and generating as subtitle, and they are
     * passed on in that order.
     */
    public DialogDismissListener2(Dialog dialog, PetRecord profile, CustomPetDetailActivity activity, String initialTitle, String generating) {
        this.activity = activity;
        this.dialog = dialog;
        this.profile = profile;
        this.title = initialTitle;
        this.subtitle = generating;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Both the stored Dialog and the framework's DialogInterface are forwarded, so the handler
        // receives the original reference as well as the one the framework reports as dismissed.
        CustomPetDetailActivity.onDetailDialogDismissed((CustomPetDetailActivity) activity, dialog, profile, title, subtitle, dialogInterface);
    }
}
