/*
 * Wraps work on a cover-generation session as a Runnable. Kind 0 processes the session for the
 * captured file. Every other kind checks the session instead.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.CoverGenerationClient;

import java.io.File;

public final class CustomPetDetailSessionTask implements Runnable {
    /**
     * 0 means process. Any other value means check.
     */
    public final int kind;

    public final CustomPetDetailActivity activity;
    public final CoverGenerationClient.Session session;
    public final File file;

    public CustomPetDetailSessionTask(CustomPetDetailActivity activity, CoverGenerationClient.Session session, File file, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
        this.file = file;
    }

    @Override
    public final void run() {

        switch (kind) {
            case 0: {
                File file = this.file;
                // This task always passes null as the fourth argument. It hands the session to the
                // handler straight from the field.
                CustomPetDetailActivity.processCoverSession(activity, session, file, null);
                break;
            }
            default: {
                CoverGenerationClient.Session session = this.session;
                File file = this.file;
                CustomPetDetailActivity.checkCoverSession(activity, session, file);
                break;
            }
        }
    }
}
