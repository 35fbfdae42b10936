/*
 * Forwards the group and checked id to PublicationTopicDialog when mode is 0, and to
 * SettingsActivity's resume-mode handler for any other mode.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.RadioGroup;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;
    /**
     * Cast to the dialog or the settings activity on each change, so its type must match the mode.
     */
    public final Object owner;

    public RadioCheckListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (mode) {
            case 0:
                PublicationTopicDialog.onChoiceChanged((PublicationTopicDialog) owner, group, checkedId);
                return;
            default:
                SettingsActivity.onResumeModeChanged((SettingsActivity) owner, group, checkedId);
                return;
        }
    }
}
