package com.example.jishu_yanzheng.data;

import android.util.Log;

/**
 * Delivers the outcome of one withdraw request only while the session it was sent with is still
 * the current login (CoverGenerationClient.Session.runCurrent).
 */
final class GalleryRepository$3 {
    final CoverGenerationClient.Session session;

    GalleryRepository$3(CoverGenerationClient.Session session) {
        this.session = session;
    }

    void deliver(Runnable result) {
        new MultiArgTask(this, session, result, 3).run();
    }

    static void resumeWithSession(GalleryRepository$3 guard, CoverGenerationClient.Session session,
                                  Runnable result) {
        try {
            session.runCurrent(result::run);
        } catch (Exception changed) {
            Log.i("GalleryRepository", "withdraw result dropped: " + changed.getMessage());
        }
    }
}
