package com.example.jishu_yanzheng.data;

import org.json.JSONObject;

/**
 * A deferred store update; {@link #kind} selects whether {@link #run} marks
 * the payload as in flight or as a conflict.
 */
public final class StoreJob implements AccountResourceClient.Checked {
    /** Selects the operation performed by {@link #run}. */
    public final int kind;
    public final AccountResourceClient.Store store;
    public final JSONObject payload;

    /**
     * Kind 0 marks the payload in flight; every other kind marks it as a conflict.
     */
    @Override public final void run() {
        switch (kind) {
            case 0: {
                com.example.jishu_yanzheng.data.AccountResourceClient.markInFlightChecked(store, payload);
                return;
            }
            default: {
                com.example.jishu_yanzheng.data.AccountResourceClient.markConflict(store, payload);
                return;
            }
        }
    }

    /**
     * Store and payload are passed through unchanged for either kind.
     */
    public StoreJob(AccountResourceClient.Store store, JSONObject payload, int kind) {
        this.kind = kind;
        this.store = store;
        this.payload = payload;
    }
}
