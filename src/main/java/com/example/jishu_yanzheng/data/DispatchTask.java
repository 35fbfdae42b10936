/*
 * Defers one of five static calls, each taking five arguments, until run() executes. The single
 * constructor takes the values in the order the selected call needs them, with kind last, and
 * run() casts them back. Some calls receive arrays (boolean[], JSONObject[], Exception[]). The
 * array objects are shared with whoever built the task, so anything stored into their elements is
 * visible to that creator afterwards.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import java.io.File;

import org.json.JSONObject;

/**
 * A deferred operation on five captured arguments; {@link #kind} selects which
 * operation {@link #run} performs.
 */
public final class DispatchTask implements Runnable {
    /** Selects the operation performed by {@link #run}. */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * No checks are done here. A value of the wrong type for kind fails with a ClassCastException
     * only when run() executes.
     */
    public DispatchTask(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override public final void run() {
        switch (kind) {
            case 1: {
                com.example.jishu_yanzheng.data.AccountPlaybackClient.checkPendingExists((boolean[]) first, (Context) second, (PetRecord) third, (String) fourth, (String) fifth);
                return;
            }
            case 2: {
                com.example.jishu_yanzheng.data.AccountPlaybackClient.loadPending((Context) first, (PetRecord) second, (String) third, (String) fourth, (JSONObject[]) fifth);
                return;
            }
            case 3: {
                com.example.jishu_yanzheng.data.AccountProfileClient.deliverMessage((UserSessionManager) first, (PetRecord) second, (String) third, (AccountProfileClient.Callback) fourth, (AccountProfileCache) fifth);
                return;
            }
            // Case 0 appears after cases 1 to 3, but the order of cases in a switch does not
            // change which one matches.
            case 0: {
                com.example.jishu_yanzheng.data.AccountResourceOriginals.commitDelivery((com.example.jishu_yanzheng.data.AccountReadyResources.Scope) first, (File) second, (com.example.jishu_yanzheng.data.AccountResourceOriginals.ResolvedDelivery) third, (com.example.jishu_yanzheng.data.AccountResourceCommitJournal.Scope) fourth, (Exception[]) fifth);
                return;
            }
            // Any kind other than 0 to 3 runs the session check. In this call the Context is the
            // fifth value, not the first as in case 2.
            default: {
                com.example.jishu_yanzheng.data.SessionCheckRepository.runCheck((String) first, (String) second, (SessionCheckRepository.Callback) third, (String) fourth, (Context) fifth);
                return;
            }
        }
    }
}
