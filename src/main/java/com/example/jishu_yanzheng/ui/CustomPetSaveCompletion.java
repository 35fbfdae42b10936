/*
 * Holds everything needed to finish a playback save: the dialog, its status view, button and
 * switches, the pet record, file, strings and editor. When InlinePlaybackEditor reports the save,
 * complete forwards all of it, together with the result and exception, to
 * CustomPetDetailActivity.onPlaybackSaveComplete. The class keeps no state of its own beyond these
 * final fields.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.google.android.material.button.MaterialButton;

import java.io.File;

import com.google.android.material.materialswitch.MaterialSwitch;

public final class CustomPetSaveCompletion implements InlinePlaybackEditor.SaveCompletion {
    public final CustomPetDetailActivity activity;
    public final AlertDialog dialog;
    public final PetRecord config;
    public final File file;
    public final String label;
    public final String title;
    public final String subtitle;
    public final InlinePlaybackEditor editor;
    public final MaterialSwitch options;
    public final InlinePlaybackEditor.ResourceRef resourceRef;
    public final String path;
    /**
     * A MaterialSwitch. The handler receives it right after path.
     */
    public final MaterialSwitch listener;
    public final MaterialButton button;
    public final TextView statusView;
    /**
     * Passed as given, just before the save result. What it changes is decided in
     * onPlaybackSaveComplete.
     */
    public final boolean replaceExisting;

    /**
     * The parameter order here differs from both the field order and the order of the forwarding
     * call. For example, dialog comes first and statusView second, while the handler receives
     * activity first and statusView near the end. Callers must follow this signature exactly,
     * because several parameters share a type. Swapping two Strings or the two MaterialSwitch
     * values would compile and then pass the wrong values along.
     */
    public CustomPetSaveCompletion(
            AlertDialog dialog,
            TextView statusView,
            PetRecord config,
            CustomPetDetailActivity activity,
            InlinePlaybackEditor.ResourceRef resourceRef,
            InlinePlaybackEditor editor,
            MaterialButton button,
            File file,
            String label,
            String title,
            String subtitle,
            String path,
            MaterialSwitch options,
            MaterialSwitch listener,
            boolean replaceExisting) {
        this.activity = activity;
        this.dialog = dialog;
        this.config = config;
        this.file = file;
        this.label = label;
        this.title = title;
        this.subtitle = subtitle;
        this.editor = editor;
        this.options = options;
        this.resourceRef = resourceRef;
        this.path = path;
        this.listener = listener;
        this.button = button;
        this.statusView = statusView;
        this.replaceExisting = replaceExisting;
    }

    /**
     * Passes result and exception through unchanged after the fifteen captured values. This class
     * does not check either one. Which one is set, and how a failure is shown, are both decided by
     * the handler.
     */
    @Override
    public final void complete(InlinePlaybackSession.SaveResult result, Exception exception) {
        TextView statusView = this.statusView;
        boolean replaceExisting = this.replaceExisting;
        // The argument order must match onPlaybackSaveComplete: activity, dialog, config, file,
        // label, title, subtitle, editor, options, resourceRef, path, listener, button,
        // statusView, replaceExisting.
        CustomPetDetailActivity.onPlaybackSaveComplete(activity, dialog, config, file, label, title, subtitle, editor, options, resourceRef, path, listener, button, statusView, replaceExisting, result, exception);
    }
}
