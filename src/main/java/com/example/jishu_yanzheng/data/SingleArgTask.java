/*
 * Single-argument form of the same dispatch: run() casts the one stored argument according to
 * selector and calls one of three static methods in the playback, resource and
 * expression-animation code.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

public final class SingleArgTask implements Runnable {
    public final int selector;
    public final Object argument;

    public SingleArgTask(Object argument, int selector) {
        this.selector = selector;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Any selector other than 0 or 1 treats argument as a Context; a null passes the cast
        // unchanged.
        switch (selector) {
            case 0: AccountPlaybackClient.failIdleUnsupported
                    ((AccountPlaybackClient.Callback) argument); break;
            case 1: AccountReadyResources.Scope.fetchBmobToken(((String[]) argument)); break;
            default: ExpressionAnimActions.preload(((Context) argument)); break;
        }
    }
}
