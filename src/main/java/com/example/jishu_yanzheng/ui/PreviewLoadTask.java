/*
 * Delivers a finished load back to one of two UI handlers, along with its start and end times and
 * an enabled flag. The constructor fixes kind and reuses fields across types: view holds a
 * TextView or a CustomPetDetailActivity, arg an Object or a UserSessionManager, and host an
 * Activity or a PetRecord. run casts each field back according to kind.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import java.io.File;

public final class PreviewLoadTask implements Runnable {
    public final int kind; // 0 = sticker sheet label, 1 = custom pet detail
    /**
     * Typed as KeyEvent.Callback because both View and Activity implement it, so one field can
     * hold either a TextView or an activity.
     */
    public final KeyEvent.Callback view;
    public final File file;
    public final Object host, arg;
    public final long startTime, endTime;
    public final boolean enabled;
    public PreviewLoadTask(TextView label, Object arg, Activity activity, File file, long startTime, long endTime, boolean enabled) {
        kind = 0; this.view = label; this.arg = arg; this.host = activity; this.file = file;
        this.startTime = startTime; this.endTime = endTime; this.enabled = enabled;
    }
    public PreviewLoadTask(CustomPetDetailActivity activity, long startTime, UserSessionManager session, PetRecord record, File file, boolean enabled, long endTime) {
        kind = 1; this.view = activity; this.startTime = startTime; this.arg = session; this.host = record; this.file = file;
        this.enabled = enabled; this.endTime = endTime;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: StickerAssetSheet.refreshSaveLabel((TextView) view, arg, (Activity) host, file, startTime, endTime, enabled); break;
            // Any kind other than 0 goes here; the constructors only ever set 0 or 1.
            default: CustomPetDetailActivity.applyPreviewLoadResult((CustomPetDetailActivity) view, startTime, (UserSessionManager) arg, (PetRecord) host, file, enabled, endTime);
        }
    }
}
