package com.example.jishu_yanzheng.sync;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.AccountReadyResources;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Hands a prepared backup to WorkManager. startBackup runs it only while the pet's session is
 * current: the session is pinned under the request id first, so the worker's first run uploads
 * under it, and the input carries everything doWork checks again (package, directory, the scope's
 * environment base and the user id).
 */
public final class BackupSessionCallback implements Runnable {
    public final String requestId;
    public final PetRecord pet;
    public final File resourceDir;
    public final String packageId;
    public final AccountReadyResources.Scope scope;
    public final Context context;

    public BackupSessionCallback(String requestId, PetRecord pet, File resourceDir, String packageId,
                                 AccountReadyResources.Scope scope, Context context) {
        this.requestId = requestId;
        this.pet = pet;
        this.resourceDir = resourceDir;
        this.packageId = packageId;
        this.scope = scope;
        this.context = context;
    }

    @Override
    public void run() {
        PetCloudBackupWorker.sessions.put(requestId, pet);
        Data input = new Data.Builder()
                .putString("session_request", requestId)
                .putString("package_id", packageId)
                .putString("package_dir", resourceDir.getAbsolutePath())
                .putString("base_url", scope.environmentBase)
                .putString("user_id", pet.name)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PetCloudBackupWorker.class)
                .setInputData(input)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        // One backup per user and package: a newer request replaces a waiting one, since the
        // journal already holds the newest snapshot.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                "ami_pet_backup_" + Integer.toHexString((pet.name + "|" + packageId).hashCode()),
                ExistingWorkPolicy.REPLACE, request);
    }
}
