/*
 * Routes a click on a file to one of six detail-activity handlers, passing the clicked view along
 * with the captured activity and file.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

import java.io.File;

/** Click listener that forwards to one of the detail activity's file handlers. */
public final class DetailClickListener implements View.OnClickListener {
    public final int action;
    public final CustomPetDetailActivity activity;
    public final File file;

    public DetailClickListener(CustomPetDetailActivity activity, File file, int action) {
        this.action = action;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 to 4 map to open, share, delete, preview and export. Every other value, not only
        // 5, calls the save handler, so an unexpected code saves the file and does not throw.
        switch (action) {
            case 0:
                CustomPetDetailActivity.onOpenFileClick(activity, file, view);
                return;
            case 1:
                CustomPetDetailActivity.onShareFileClick(activity, file, view);
                return;
            case 2:
                CustomPetDetailActivity.onDeleteFileClick(activity, file, view);
                return;
            case 3:
                CustomPetDetailActivity.onPreviewFileClick(activity, file, view);
                return;
            case 4:
                CustomPetDetailActivity.onExportFileClick(activity, file, view);
                return;
            default:
                CustomPetDetailActivity.onSaveFileClick(activity, file, view);
                return;
        }
    }
}
