package com.example.jishu_yanzheng.data;

import android.util.Log;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

/**
 * Runs the steps of one management-status request for the login captured when it was asked: a
 * step queued with execute runs on the repository's worker, a result handed to deliver runs on the
 * calling thread, and either runs only while that login is still the current one.
 */
final class GalleryRepository$2 {
    final UserSessionManager sessions;
    final PetRecord account;

    GalleryRepository$2(UserSessionManager sessions, PetRecord account) {
        this.sessions = sessions;
        this.account = account;
    }

    void execute(Runnable step) {
        GalleryRepository.WORK.execute(new CallbackDispatcher(this, 1, step));
    }

    void deliver(Runnable result) {
        new DeferredStaticCall(this, sessions, account, result, 1).run();
    }

    static void dispatch(GalleryRepository$2 guard, Runnable step) {
        continueWithSession(guard, guard.sessions, guard.account, step);
    }

    /** A login or logout since the request drops the step: its result belongs to nobody now. */
    static void continueWithSession(GalleryRepository$2 guard, UserSessionManager sessions,
                                    PetRecord account, Runnable step) {
        if (sessions.matchesSession(account)) step.run();
        else Log.i("GalleryRepository", "status step dropped: login changed");
    }
}
