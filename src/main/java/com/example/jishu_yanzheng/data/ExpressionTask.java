/*
 * Captures the nine arguments of one of two calls and performs that call when run() executes. Kind
 * 0 submits a like through PetFeedbackClient, and kind 1 runs a ready expression through
 * ExpressionAnimRunner. Each constructor sets kind itself. The typed fields context, uid and
 * endpoint are shared by both calls. The six Object slots are cast back in run() to whatever types
 * the selected call needs.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import java.io.File;

/**
 * A deferred operation on captured arguments; {@link #kind} selects whether
 * {@link #run} submits a like or runs a ready expression.
 */
public final class ExpressionTask implements Runnable {
    /** Selects the operation performed by {@link #run}. */
    public final int kind;
    public final Context context;
    public final Object first;
    public final String uid;
    public final Object second;
    public final String endpoint;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;

    /**
     * Kind 0 form. The Boolean expected goes to fifth and the callback to sixth, and both are cast
     * back from those slots in run().
     */
    public ExpressionTask(UserSessionManager session, PetRecord petRecord, PetFeedbackClient.Ticket ticket, String[] symbols, String uid, Boolean expected, Context context, String endpoint, PetFeedbackClient.Callback callback) {
        this.kind = 0;
        this.first = session;
        this.second = petRecord;
        this.third = ticket;
        this.fourth = symbols;
        this.uid = uid;
        this.fifth = expected;
        this.context = context;
        this.endpoint = endpoint;
        this.sixth = callback;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                com.example.jishu_yanzheng.data.PetFeedbackClient.submitLike((UserSessionManager) first, (PetRecord) second, (PetFeedbackClient.Ticket) third, (String[]) fourth, uid, (Boolean) fifth, context, endpoint, (PetFeedbackClient.Callback) sixth);
                return;
            }
            // Kind 1 reaches this case, since it is the only other value a constructor sets. Here
            // sixth is the written-marker File, not a callback.
            default: {
                com.example.jishu_yanzheng.data.ExpressionAnimRunner.runReadyLocked(context, (StickerAssets.ReadySticker) first, uid, (File) second, endpoint, (ExpressionAnimRunner.Callback) third, (CoverGenerationClient.Session) fourth, (AccountReadyResources.Scope) fifth, (File) sixth);
                return;
            }
        }
    }

    /**
     * Kind 1 form. second holds the working File and sixth holds the written marker, and both are
     * read back as File.
     */
    public ExpressionTask(Context context, StickerAssets.ReadySticker ready, String uid, File file, String endpoint, ExpressionAnimRunner.Callback callback, CoverGenerationClient.Session session, AccountReadyResources.Scope scope, File writtenMarker) {
        this.kind = 1;
        this.context = context;
        this.first = ready;
        this.uid = uid;
        this.second = file;
        this.endpoint = endpoint;
        this.third = callback;
        this.fourth = session;
        this.fifth = scope;
        this.sixth = writtenMarker;
    }
}
