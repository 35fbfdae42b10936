package com.example.jishu_yanzheng.ui;

import android.content.Context;

import com.example.jishu_yanzheng.data.GenCardStore;

import java.io.File;

/**
 * Draft state of the creator between photo picks. A fresh draft session starts when a photo slot is
 * tapped: shape previews left by finished attempts are dropped, so GenCardStore's fallback to the
 * newest quick shape cannot show a shape made from an earlier photo. A task still running keeps
 * everything.
 */
final class CustomPetEditStore {
    private CustomPetEditStore() {
    }

    static void startFreshDraftSession(Context context) {
        if (GenCardStore.hasUnfinishedTask(context)) {
            return;
        }
        File[] stale = GenCardStore.draftsDir(context).listFiles(GenCardStore::acceptQuickShapeName);
        if (stale != null) {
            for (File file : stale) {
                file.delete();
            }
        }
        context.getSharedPreferences(GenCardStore.PREFS, Context.MODE_PRIVATE).edit()
                .remove(GenCardStore.KEY_STEP)
                .remove(GenCardStore.KEY_STAGE_STARTED_AT_MS)
                .apply();
    }
}
