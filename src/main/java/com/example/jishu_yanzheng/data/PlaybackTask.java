/*
 * Holds the arguments for one of three deferred steps and runs it later: kind 0 clears a pending
 * playback entry and reports success, kind 1 submits a playback request, and any other kind
 * submits a gallery package. Each constructor fixes kind itself and spreads its arguments across
 * seven shared Object or String slots, so the same field carries different things per kind. run()
 * casts each slot back to the type its constructor stored.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import java.io.File;

import org.json.JSONObject;

public final class PlaybackTask implements Runnable {
    // Selects which deferred call run() dispatches to.
    public final int kind;
    /**
     * Holds the PetRecord for kinds 0 and 1 and the meta string for kind 2.
     */
    public final Object primary;
    public final String name;
    public final String extra;
    public final Object payload;
    /**
     * Holds the Reply for kind 0, the UserSessionManager for kind 1 and the gallery callback for
     * kind 2; the playback callback of kinds 0 and 1 is kept in handler instead.
     */
    public final Object callback;
    /**
     * Holds SharedPreferences for kinds 0 and 1 but the txt string for kind 2.
     */
    public final Object prefs;
    public final Object handler;

    public PlaybackTask(JSONObject payload,
                String operation,
                PetRecord card,
                String lockedAt,
                SharedPreferences prefs,
                AccountPlaybackClient.Callback callback,
                AccountPlaybackClient.Reply details) {
        kind = 0;
        this.payload = payload;
        name = operation;
        primary = card;
        extra = lockedAt;
        this.prefs = prefs;
        handler = callback;
        this.callback = details;
    }

    public PlaybackTask(PetRecord card,
                String deviceId,
                String publicId,
                JSONObject playback,
                UserSessionManager session,
                SharedPreferences prefs,
                AccountPlaybackClient.Callback callback) {
        kind = 1;
        primary = card;
        name = deviceId;
        extra = publicId;
        payload = playback;
        this.callback = session;
        this.prefs = prefs;
        handler = callback;
    }

    /**
     * Stores the context in handler and the txt string in prefs; the default branch of run() reads
     * them back from those slots.
     */
    public PlaybackTask(File packageZip,
                String publicId,
                String bundle,
                String meta,
                String txt,
                Context context,
                GalleryRepository.Callback callback) {
        kind = 2;
        payload = packageZip;
        name = publicId;
        extra = bundle;
        primary = meta;
        prefs = txt;
        handler = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                AccountPlaybackClient.clearPendingAndSucceed(
                        (JSONObject) payload, name, (PetRecord) primary,
                        extra, (SharedPreferences) prefs,
                        (AccountPlaybackClient.Callback) handler,
                        (AccountPlaybackClient.Reply) callback);
                break;
            case 1:
                AccountPlaybackClient.submitRequest(
                        (PetRecord) primary, name, extra,
                        (JSONObject) payload,
                        (UserSessionManager) callback,
                        (SharedPreferences) prefs,
                        (AccountPlaybackClient.Callback) handler);
                break;
            default:
                GalleryRepository.submitPackageNow(
                        (File) payload, name, extra, (String) primary,
                        (String) prefs, (Context) handler,
                        (GalleryRepository.Callback) callback);
                break;
        }
    }
}
