/*
 * Wraps cover-retry work for CustomPetActivity as a Runnable. Kind 0 dispatches a delayed retry
 * and every other kind dispatches a retry tick. Both receive the captured session and file.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.CoverGenerationClient;

import java.io.File;

public final class CustomPetSessionTask implements Runnable {
    public final int kind;

    public final CustomPetActivity activity;
    public final CoverGenerationClient.Session session;
    public final File file;

    public CustomPetSessionTask(CustomPetActivity activity, CoverGenerationClient.Session session, File file, int kind) {
        // 0 selects the delayed retry. Any other value selects the tick.
        this.kind = kind;

        this.activity = activity;
        this.session = session;
        this.file = file;
    }

    @Override
    public final void run() {

        switch (kind) {
            case 0: {
                CoverGenerationClient.Session session = this.session;
                File file = this.file;
                CustomPetActivity.dispatchCoverRetryDelayed(activity, session, file);
                break;
            }
            // The tick path is the fallback, so a kind of 1, 2 or -1 all behave the same.
            default: {
                CoverGenerationClient.Session session2 = this.session;
                File file2 = this.file;
                CustomPetActivity.dispatchCoverRetryTick(activity, session2, file2);
                break;
            }
        }
    }
}
