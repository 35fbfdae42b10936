/*
 * Captures the arguments of a resource operation and performs it through call() for
 * UploadOperation or run() for Checked. The first constructor takes kind from its promote argument
 * and serves call(). The other three constructors fix kind to 2, 3 or 4 and serve run(). What each
 * slot means varies by constructor; for instance, fifth holds an upload id, a JSON node or a
 * records object. Each switch case therefore casts the slots back in exactly the order its
 * constructor filled them.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;

import org.json.JSONObject;

/**
 * A deferred resource operation on captured arguments; {@link #kind} selects
 * which operation {@link #run} or {@link #call} performs.
 */
public final class ResourceTask implements AccountResourceClient.UploadOperation
        , CoverGenerationClient.Checked {
    /** Selects the operation performed by {@link #run} or {@link #call}. */
    public final int kind;
    public final Object first;
    public final Object second;
    public final File file;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * Kind comes from promote. With 0, call() reconciles and casts uid as a JSONObject payload;
     * with any other value, call() uploads and casts uid as a String. So passing promote 0 with a
     * String uid fails with a ClassCastException in call().
     */
    public ResourceTask(Context c, PetRecord r, File f, Object uid, AccountResourceClient.Reconciler reconciler, AccountReadyResources.Scope scope, int promote) {
        this.kind = promote;
        this.first = c;
        this.second = r;
        this.file = f;
        this.fifth = uid;
        this.third = reconciler;
        this.fourth = scope;
    }

    /**
     * Kind 2 form. requestHash, slot, the projection bytes and node go to second, third, fourth
     * and fifth respectively.
     */
    public ResourceTask(Context c, File file, String requestHash, String slot, byte[] modifiedProjection, JSONObject node) {
        this.kind = 2;
        this.first = c;
        this.file = file;
        this.second = requestHash;
        this.third = slot;
        this.fourth = modifiedProjection;
        this.fifth = node;
    }

    /**
     * Kind 3 form. mergeAction goes to first, where the kind 2 and kind 4 forms keep a Context.
     */
    public ResourceTask(AccountReadyResources.Scope scope, File file, String mergeAction, StickerAssets.ReadySticker ready, File f, JSONObject receipt) {
        this.kind = 3;
        this.fourth = scope;
        this.file = file;
        this.first = mergeAction;
        this.second = ready;
        this.third = f;
        this.fifth = receipt;
    }

    /**
     * Kind 4 form. records goes to fifth and record goes to third. run() passes fifth before
     * third, so saveReceipt receives records first and then record.
     */
    public ResourceTask(AccountReadyResources.Scope scope, File file, String dataDir, Context c, JSONObject records, JSONObject record) {
        this.kind = 4;
        this.fourth = scope;
        this.file = file;
        this.second = dataDir;
        this.first = c;
        this.fifth = records;
        this.third = record;
    }

    @Override public void run() {
        switch (kind) {
            case 2: {
                com.example.jishu_yanzheng.data.AiCoverStore.completeVerifiedNow((Context) first, file, (String) second, (String) third, (byte[]) fourth, (JSONObject) fifth);
                return;
            }
            case 3: {
                com.example.jishu_yanzheng.data.ExpressionAnimRunner.writeReadyRequest((AccountReadyResources.Scope) fourth, file, (String) first, (StickerAssets.ReadySticker) second, (File) third, (JSONObject) fifth);
                return;
            }
            // Kind 4 reaches this case, as does any value other than 2 or 3.
            default: {
                com.example.jishu_yanzheng.data.ExpressionRecovery.saveReceipt((AccountReadyResources.Scope) fourth, file, (String) second, (Context) first, (JSONObject) fifth, (JSONObject) third);
                return;
            }
        }
    }

    /**
     * Kind 0 reconciles and every other kind uploads. Both branches forward the same context,
     * record, file, reconciler and scope, and differ only in how fifth is cast.
     */
    @Override public Object call() {
        switch (kind) {
            case 0: {
                Context context = (Context) first;
                PetRecord petRecord = (PetRecord) second;
                JSONObject payload = (JSONObject) fifth;
                AccountResourceClient.Reconciler reconciler = (AccountResourceClient.Reconciler) third;
                AccountReadyResources.Scope scope = (AccountReadyResources.Scope) fourth;
                return com.example.jishu_yanzheng.data.AccountResourceClient.reconcileChecked(context, petRecord, file, payload, reconciler, scope);
            }
            default: {
                Context context = (Context) first;
                PetRecord petRecord = (PetRecord) second;
                String uid = (String) fifth;
                AccountResourceClient.Reconciler reconciler = (AccountResourceClient.Reconciler) third;
                AccountReadyResources.Scope scope = (AccountReadyResources.Scope) fourth;
                return com.example.jishu_yanzheng.data.AccountResourceClient.uploadChecked(context, petRecord, file, uid, reconciler, scope);
            }
        }
    }
}
