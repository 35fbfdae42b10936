/*
 * Captures five arguments for one of two cover calls and performs that call later through run()
 * from either Checked interface. Each constructor fixes kind itself, so the constructor used
 * decides the call. The Store/Scope form sets 0 and commits a cover. The Context/Session form sets
 * 1 and confirms a cover asynchronously. The fields first, second, third and fourth are shared by
 * both forms and are cast back in run() according to kind.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import java.io.File;

/**
 * A deferred cover operation on captured arguments; {@link #kind} selects
 * which operation {@link #run} performs.
 */
public final class CoverJob implements AccountResourceClient.Checked
        , CoverGenerationClient.Checked {
    /** Selects the operation performed by {@link #run}. */
    public final int kind;
    public final Object first;
    public final File file;
    public final Object second;
    public final String third;
    public final String fourth;

    /**
     * Kind 0 form. Here third and fourth carry the data directory and the topic key.
     */
    public CoverJob(AccountResourceClient.Store store, AccountReadyResources.Scope scope, File file, String dataDir, String topicKey) {
        this.kind = 0;
        this.first = store;
        this.second = scope;
        this.file = file;
        this.third = dataDir;
        this.fourth = topicKey;
    }

    /**
     * Kind 1 form. Here third and fourth carry the recovery id and the image path, and first holds
     * a Context instead of a Store.
     */
    public CoverJob(Context context, File file, CoverGenerationClient.Session session, String recoveryId, String imagePath) {
        this.kind = 1;
        this.first = context;
        this.file = file;
        this.second = session;
        this.third = recoveryId;
        this.fourth = imagePath;
    }

    @Override public final void run() {
        switch (kind) {
            case 1: {
                Context context = (Context) first;
                CoverGenerationClient.Session session = (CoverGenerationClient.Session) second;
                String recoveryId = third;
                String imagePath = fourth;
                com.example.jishu_yanzheng.data.AiCoverStore.confirmCoverAsync(context, file, session, recoveryId, imagePath);
                return;
            }
            // Kind 0 reaches this case, since it is the only other value either constructor sets.
            default: {
                AccountResourceClient.Store store = (AccountResourceClient.Store) first;
                AccountReadyResources.Scope scope = (AccountReadyResources.Scope) second;
                String dataDir = third;
                String topicKey = fourth;
                com.example.jishu_yanzheng.data.PrivateAssetSemantics.commitCover(store, scope, file, dataDir, topicKey);
                return;
            }
        }
    }
}
