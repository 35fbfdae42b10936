/*
 * Binds one button in a file-related AlertDialog to one of fourteen static handlers on
 * CustomPetDetailActivity, chosen by kind. Each instance captures the activity, the dialog and the
 * file the button acts on. On a click it passes the dialog, the clicked view, the activity and the
 * file to the selected handler. Every field is final, so one listener is built per button.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;

public final class FileDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final CustomPetDetailActivity activity;
    public final AlertDialog dialog;
    public final File file;

    /**
     * One of two constructors that store the same four fields; they differ only in whether the
     * dialog or the file comes first in the parameter list.
     */
    public FileDialogClickListener(CustomPetDetailActivity activity, AlertDialog dialog, File file, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.file = file;
    }

    /**
     * Same effect as the other constructor, with file and dialog swapped in the signature, so
     * callers may use either order and get identical fields.
     */
    public FileDialogClickListener(CustomPetDetailActivity activity, File file, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.file = file;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 through 12 map to named handlers. Kind 13 and every value outside 0 to 13 go to
        // onResetFileClick. For example, kind 4 calls onExportFileClick with dialog, view,
        // activity and file in that order.
        switch (kind) {
            case 0:
                CustomPetDetailActivity.onShareFileClick(dialog, view, activity, file);
                break;
            case 1:
                CustomPetDetailActivity.onSaveFileClick(dialog, view, activity, file);
                break;
            case 2:
                CustomPetDetailActivity.onDeleteFileClick(dialog, view, activity, file);
                break;
            case 3:
                CustomPetDetailActivity.onRenameFileClick(dialog, view, activity, file);
                break;
            case 4:
                CustomPetDetailActivity.onExportFileClick(dialog, view, activity, file);
                break;
            case 5:
                CustomPetDetailActivity.onPreviewFileClick(dialog, view, activity, file);
                break;
            case 6:
                CustomPetDetailActivity.onReplaceFileClick(dialog, view, activity, file);
                break;
            case 7:
                CustomPetDetailActivity.onCopyFileClick(dialog, view, activity, file);
                break;
            case 8:
                CustomPetDetailActivity.onOpenFileClick(dialog, view, activity, file);
                break;
            case 9:
                CustomPetDetailActivity.onCancelFileClick(dialog, view, activity, file);
                break;
            case 10:
                CustomPetDetailActivity.onConfirmFileClick(dialog, view, activity, file);
                break;
            case 11:
                CustomPetDetailActivity.onRetryFileClick(dialog, view, activity, file);
                break;
            case 12:
                CustomPetDetailActivity.onApplyFileClick(dialog, view, activity, file);
                break;
            default:
                CustomPetDetailActivity.onResetFileClick(dialog, view, activity, file);
                break;
        }
    }
}
