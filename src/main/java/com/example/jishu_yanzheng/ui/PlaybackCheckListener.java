/*
 * Forwards a checked-state change, together with fifteen captured values, to
 * CustomPetDetailActivity.onPlaybackOptionChecked. There is no mode: every change makes the same
 * call with the same captured state, plus the toggled CompoundButton and its new state. The
 * dialog, editor, two switches, button and text view are the ones the caller passed in, so the
 * handler sees them all on each change.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.google.android.material.button.MaterialButton;

import java.io.File;

import com.google.android.material.materialswitch.MaterialSwitch;

public final class PlaybackCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final CustomPetDetailActivity activity;
    public final InlinePlaybackEditor.ResourceRef resourceRef;
    public final AlertDialog dialog;
    public final PetRecord pet;
    public final File file;
    public final String name;
    public final String label;
    public final String path;
    public final InlinePlaybackEditor editor;
    public final String title;
    public final boolean enabled;
    public final MaterialSwitch leftSpec;
    public final MaterialSwitch rightSpec;
    public final MaterialButton button;
    public final TextView textView;

    /**
     * Constructor parameter order differs from both the field order and the handler's, so match
     * positions carefully when changing arguments.
     */
    public PlaybackCheckListener(AlertDialog dialog, TextView textView, PetRecord pet, CustomPetDetailActivity activity,
            InlinePlaybackEditor.ResourceRef resourceRef, InlinePlaybackEditor editor, MaterialButton button, File file, String name, String label,
            String path, String title, MaterialSwitch leftSpec, MaterialSwitch rightSpec, boolean enabled) {
        this.activity = activity;
        this.resourceRef = resourceRef;
        this.dialog = dialog;
        this.pet = pet;
        this.file = file;
        this.name = name;
        this.label = label;
        this.path = path;
        this.editor = editor;
        this.title = title;
        this.enabled = enabled;
        this.leftSpec = leftSpec;
        this.rightSpec = rightSpec;
        this.button = button;
        this.textView = textView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The parameter named button hides the field, so the field is read into checkButton first.
        // Both are then passed, the captured MaterialButton before the CompoundButton that fired.
        MaterialButton checkButton = this.button;
        TextView valueView = this.textView;
        CustomPetDetailActivity.onPlaybackOptionChecked(activity, resourceRef, dialog, pet, file, name, label, path, editor, title, enabled, leftSpec, rightSpec, checkButton, valueView, button, isChecked);
    }
}
