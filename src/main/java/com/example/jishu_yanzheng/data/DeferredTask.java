/*
 * Holds three captured values and exposes them through three entry points: run() for the Checked
 * interfaces, check() for CommitGuard and publish() for StageCommit. Only run() looks at kind.
 * check() and publish() cast the same slots whatever kind holds, so the constructor used must
 * match the interface the task is handed to. The typed constructors put their arguments in the
 * slots those methods read. The four-argument constructor fills the slots in argument order for
 * the explicit run() cases.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;
import java.util.Set;

import org.json.JSONObject;

/**
 * A deferred operation on captured arguments; {@link #kind} selects which
 * operation {@link #run} performs.
 */
public final class DeferredTask implements AccountResourceClient.Checked
        , AccountResourceClient.StageCommit
        , ExpressionActionMaterializer.CommitGuard
        , CoverGenerationClient.Checked {
    /** Selects the operation performed by {@link #run}. */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Kind 3 form for check(). The PetRecord goes to third, the String to second and the File to
     * first, which is the order check() casts them.
     */
    public DeferredTask(PetRecord r, String s, File f) {
        this.kind = 3;
        this.third = r;
        this.second = s;
        this.first = f;
    }

    /**
     * Kind 5 form. run() has no case 5, so it falls to default, which reads second as the Context,
     * first as the File and third as the store.
     */
    public DeferredTask(Context c, File file, ExpressionStore store) {
        this.kind = 5;
        this.second = c;
        this.first = file;
        this.third = store;
    }

    /**
     * Kind 2 form for publish(). publish() reads third as the scope, first as the File and second
     * as the data directory.
     */
    public DeferredTask(AccountReadyResources.Scope scope, File file, String dataDir) {
        this.kind = 2;
        this.third = scope;
        this.first = file;
        this.second = dataDir;
    }

    /**
     * General form. The slots are filled in argument order, which is what run() cases 0, 1 and 4
     * expect.
     */
    public DeferredTask(Object field0, Object field1, Object field2, int kind) {
        this.kind = kind;
        this.first = field0;
        this.second = field1;
        this.third = field2;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                com.example.jishu_yanzheng.data.AccountReadyResources.syncEntries((File) first, (String) second, (Set) third);
                return;
            }
            case 1: {
                com.example.jishu_yanzheng.data.AccountResourceClient.applyStoreUpdate((AccountResourceClient.Store) first, (JSONObject) second, (JSONObject) third);
                return;
            }
            case 4: {
                com.example.jishu_yanzheng.data.ExpressionAnimRunner.saveStickerDraft((ExpressionStore) first, (String) second, (StickerDraft) third);
                return;
            }
            default: {
                com.example.jishu_yanzheng.data.ExpressionAnimRunner.syncDifferentialRecords((Context) second, (File) first, (ExpressionStore) third);
                return;
            }
        }
    }

    @Override public void check() {
        com.example.jishu_yanzheng.data.ExpressionActionMaterializer.checkMaterializeScope((PetRecord) third, (String) second, (File) first);
    }

    @Override public void publish(AccountResourceClient.Checked action) {
        com.example.jishu_yanzheng.data.AccountResourceOriginals.publishChecked((AccountReadyResources.Scope) third, (File) first, (String) second, action);
    }
}
