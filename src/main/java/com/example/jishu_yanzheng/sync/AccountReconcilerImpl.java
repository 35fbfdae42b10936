/*
 * Adapts the reconciler callbacks that AccountResourceClient invokes onto static routines in
 * MainActivity, carrying the context and the pinned session record that merging needs.
 */
package com.example.jishu_yanzheng.sync;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.AccountResourceClient;
import com.example.jishu_yanzheng.ui.MainActivity;

import java.io.File;

public final class AccountReconcilerImpl implements AccountResourceClient.Reconciler {
    public final Context context;
    public final PetRecord session;

    public AccountReconcilerImpl(Context context, PetRecord session) {
        this.context = context;
        this.session = session;
    }

    @Override
    public void merge(File preview, File baseline, String packageId) throws Exception {
        MainActivity.mergeAccountResources(preview, baseline, packageId, context, session);
    }

    @Override
    public void validate(File directory, String packageId) throws Exception {
        // The identity check runs before the manifest check, in the same order the backup worker
        // uses before it uploads.
        MainActivity.requireConsistentPetIdentity(directory, packageId);
        MainActivity.validateAccountResourceManifest(directory, packageId);
    }
}
