/*
 * Defers one of eleven static calls until run() executes, so a two-argument call can be handed to
 * any Runnable executor. The constructor stores kind and two Object slots, and run() casts the
 * slots to the types the selected case needs before forwarding them. Nothing is checked at
 * construction, so if kind does not match the stored objects, the error only appears as a
 * ClassCastException when run() executes.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import java.io.File;

/**
 * Forwards a pair of captured arguments to one of several handlers;
 * {@link #kind} selects the handler.
 */
public final class CallbackDispatcher implements Runnable {
    /** Selects the handler invoked by {@link #run}. */
    public final int kind;
    public final Object first;
    public final Object second;

    @Override public final void run() {
        switch (kind) {
            case 0: {
                com.example.jishu_yanzheng.data.AccountResourceClient.runCapturing((AccountResourceClient.Checked) first, (Exception[]) second);
                return;
            }
            case 1: {
                GalleryRepository$2.dispatch((GalleryRepository$2) first, (Runnable) second);
                return;
            }
            case 2: {
                com.example.jishu_yanzheng.data.GalleryTopicClient.deliverResult((GalleryRepository.Callback) first, (GalleryTopicClient.Work) second);
                return;
            }
            case 3: {
                com.example.jishu_yanzheng.data.AccountPlaybackClient.notifyFailureFromException((AccountPlaybackClient.Callback) first, (Exception) second);
                return;
            }
            case 4: {
                com.example.jishu_yanzheng.data.AccountPlaybackClient.notifyFailure((AccountPlaybackClient.Callback) first, (String) second);
                return;
            }
            case 5: {
                com.example.jishu_yanzheng.data.AccountProfileClient.notifyFailure((AccountProfileClient.Callback) first, (String) second);
                return;
            }
            case 6: {
                com.example.jishu_yanzheng.data.AccountResourceOriginals.clearFlags((boolean[]) first, (File) second);
                return;
            }
            case 7: {
                // The slots are passed swapped here: first must hold the String and second the
                // Context. In every other case, first is the leading argument.
                com.example.jishu_yanzheng.data.AppSessionClient.revokeSessionRequest((Context) second, (String) first);
                return;
            }
            case 8: {
                GalleryRepository.succeedWithStatus((GalleryRepository.Callback) first, (GalleryRepository.Status) second);
                return;
            }
            case 9: {
                GalleryRepository.succeedWithPet((GalleryRepository.Callback) first, (GalleryPet) second);
                return;
            }
            // Any kind outside 0 to 9 reaches this case. It needs a Session in first and a
            // Runnable in second.
            default: {
                com.example.jishu_yanzheng.data.LateCoverRecovery.runForAccount((CoverGenerationClient.Session) first, (Runnable) second);
                return;
            }
        }
    }

    /**
     * The arguments go in the order (first, kind, second), so kind sits between the two captured
     * values.
     */
    public CallbackDispatcher(Object field0, int kind, Object field1) {
        this.kind = kind;
        this.first = field0;
        this.second = field1;
    }
}
