/*
 * Captures seven arguments for one of three resource commits and performs that commit when run()
 * executes. Each constructor sets kind itself. The typed fields scope, file and key are common to
 * all three commits. The four Object slots carry the remaining values in an order that differs per
 * constructor. run() casts the slots back in the same order its constructor filled them, so any
 * new constructor needs a matching case.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * A deferred resource operation on captured arguments; {@link #kind} selects
 * which operation {@link #run} performs.
 */
public final class ResourceJob implements AccountResourceClient.Checked {
    /** Selects the operation performed by {@link #run}. */
    public final int kind;
    public final Object first;
    public final AccountReadyResources.Scope scope;
    public final File file;
    /**
     * Holds the client receipt for kinds 0 and 2 and the uid for kind 1.
     */
    public final String key;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Kind 0 form. The flag array is stored by reference, so the creator and the commit see the
     * same elements.
     */
    public ResourceJob(boolean[] flags, AccountReadyResources.Scope scope, File f, File stage, File record, String clientReceipt, String slot) {
        this.kind = 0;
        this.first = flags;
        this.scope = scope;
        this.file = f;
        this.second = stage;
        this.third = record;
        this.key = clientReceipt;
        this.fourth = slot;
    }

    /**
     * Kind 1 form. clientRequestId goes to fourth, the semantics map to second and the drift bytes
     * to third, which matches the order run() case 1 reads them.
     */
    public ResourceJob(AccountResourceClient.Store store, AccountReadyResources.Scope scope, File f, String uid, String clientRequestId, Map semantics, byte[] drift) {
        this.kind = 1;
        this.first = store;
        this.scope = scope;
        this.file = f;
        this.key = uid;
        this.fourth = clientRequestId;
        this.second = semantics;
        this.third = drift;
    }

    /**
     * Kind 2 form. The three JSON objects fill second, third and fourth in argument order.
     */
    public ResourceJob(AccountResourceClient.Store store, AccountReadyResources.Scope scope, File f, String clientReceipt, JSONObject assetsSnapshot, JSONObject reconciled, JSONObject reconciled2) {
        this.kind = 2;
        this.first = store;
        this.scope = scope;
        this.file = f;
        this.key = clientReceipt;
        this.second = assetsSnapshot;
        this.third = reconciled;
        this.fourth = reconciled2;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                com.example.jishu_yanzheng.data.AccountReadyResources.commitStageAndRecord((boolean[]) first, scope, file, (File) second, (File) third, key, (String) fourth);
                return;
            }
            case 1: {
                com.example.jishu_yanzheng.data.AccountResourceClient.writeRefreshedSemantics((AccountResourceClient.Store) first, scope, file, key, (String) fourth, (Map) second, (byte[]) third);
                return;
            }
            // Kind 2 reaches this case, since it is the only value besides 0 and 1 that a
            // constructor sets.
            default: {
                com.example.jishu_yanzheng.data.PrivateAssetSemantics.commitExclusion((AccountResourceClient.Store) first, scope, file, key, (JSONObject) second, (JSONObject) third, (JSONObject) fourth);
                return;
            }
        }
    }
}
