/*
 * Backs up one pet account's resources in two stages: startBackup checks them synchronously and
 * doWork uploads them in the background. Both stages recover the local resource directory, require
 * its identity to match the package id and validate its manifest before anything is queued or
 * uploaded. The static sessions map is shared across worker runs in the process and pins a session
 * record under the session_request input, so a retried run reuses it instead of rebuilding it.
 * Status updates are handed to runIfCurrent together with the record.
 */
package com.example.jishu_yanzheng.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountReadyResources;
import com.example.jishu_yanzheng.data.AccountResourceClient;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public final class PetCloudBackupWorker extends Worker {
    /**
     * An entry is added only after a fresh run finds pending work. It is removed once a run ends
     * without scheduling a retry, or when the pinned record stops matching.
     */
    public static final ConcurrentHashMap<String, PetRecord> sessions = new ConcurrentHashMap<>();

    public PetCloudBackupWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Returns false before capturing anything when context or sourceDir is null or pet does not
     * match the session. After that, a failed check returns false, and a thrown exception queues a
     * kind 0 failure callback.
     */
    public static boolean startBackup(Context context, PetRecord pet, File sourceDir, String packageId) {
        UserSessionManager session = UserSessionManager.getInstance();
        if (context == null || sourceDir == null || !session.matchesSession(pet)) return false;
        try {
            AccountReadyResources.Scope scope = AccountReadyResources.capture(context, pet);
            File resourceDir = AccountResourceClient.recoverLocal(context, pet, sourceDir);
            if (!resourceDir.isDirectory() || !matchesIdentity(packageId, PetIdentity.of(resourceDir))) return false;
            scope.requireOwned(resourceDir, packageId);
            MainActivity.requireConsistentPetIdentity(resourceDir, packageId);
            MainActivity.validateAccountResourceManifest(resourceDir, packageId);
            if (!AccountResourceClient.prepare(context, pet, resourceDir, packageId)) return false;
            String requestId = AssetIds.newRequestId("BACKUP_SESSION");
            return session.runIfCurrent(pet, new BackupSessionCallback(requestId, pet, resourceDir, packageId, scope, context));
        } catch (Exception exception) {
            session.runIfCurrent(pet, new BackupCallback(context, packageId, 0));
            Log.w("PetCloudBackupWorker", "resource backup retained locally: " + packageId, exception);
            return false;
        }
    }

    /**
     * True only when expected yields a non-empty server entity id, is not an alias, and equals
     * actual exactly, so a null actual fails.
     */
    public static boolean matchesIdentity(String expected, String actual) {
        return !AssetIds.serverEntityId(expected).isEmpty()
                && !PetIdentity.isAlias(expected)
                && expected.equals(actual);
    }

    @Override
    public Result doWork() {
        UserSessionManager session = UserSessionManager.getInstance();
        String requestId = readInput("session_request");
        String packageId = readInput("package_id");
        PetRecord pinned = sessions.get(requestId);
        Context context = getApplicationContext();
        // With no pinned record, the run rebuilds one from the current session snapshot and checks
        // it against the inputs before pinning it.
        if (pinned == null) {
            try {
                PetRecord candidate = session.getSessionSnapshot();
                File resourceDir;
                AccountReadyResources.Scope scope = AccountReadyResources.capture(context, candidate);
                resourceDir = scope.normalize(new File(readInput("package_dir")));
                String normalizedPackageId = packageId;
                String normalizedBaseUrl = readInput("base_url");
                String normalizedUserId = readInput("user_id");
                String server = scope.environmentBase;
                String user = candidate.name;
                String resourcePackage = PetIdentity.of(resourceDir);
                // The user id must be non-empty and equal the snapshot name, base_url must equal
                // the scope's environment base, and the package id must match the directory
                // identity. Otherwise the work fails without a retry.
                if (normalizedUserId.isEmpty()
                        || !normalizedBaseUrl.equals(server)
                        || !normalizedUserId.equals(user)
                        || !matchesIdentity(normalizedPackageId, resourcePackage)) {
                    return Result.failure();
                }
                scope.requireOwned(resourceDir, packageId);
                AccountResourceClient.Store resume = AccountResourceClient.store(
                        context,
                        candidate.name,
                        packageId
                );
                // No pending entry means nothing is left to upload, so the run succeeds without
                // pinning anything.
                if (!resume.hasPending()) return Result.success();
                scope.check();
                pinned = candidate;
                sessions.put(requestId, pinned);
            } catch (Exception pendingError) {
                Log.w("PetCloudBackupWorker", "private restart pending retained", pendingError);
                return Result.failure();
            }
        }
        File resourceDir;
        // This check applies to fresh and reused pins alike. Here base_url is compared with a
        // fixed URL, and a mismatch drops the pin so no later run reuses it.
        if (!session.matchesSession(pinned)
                || !pinned.name.equals(readInput("user_id"))
                || !"https://api.service.example".equals(readInput("base_url"))) {
            sessions.remove(requestId);
            return Result.failure();
        }
        boolean retry = false;
        try {
            resourceDir = AccountResourceClient.recoverLocal(context, pinned, new File(readInput("package_dir")));
            if (!matchesIdentity(packageId, PetIdentity.of(resourceDir))) throw new IOException("resource_identity_invalid");
            MainActivity.requireConsistentPetIdentity(resourceDir, packageId);
            MainActivity.validateAccountResourceManifest(resourceDir, packageId);
            AccountReconcilerImpl reconciler = new AccountReconcilerImpl(context, pinned);
            // Up to four upload calls per run: STALE fails at once, CLEAN reports success, and any
            // other outcome tries again.
            for (int attempt = 0; attempt < 4; attempt++) {
                AccountResourceClient.Outcome outcome = AccountResourceClient.upload(
                        context,
                        pinned,
                        resourceDir,
                        packageId,
                        reconciler
                );
                if (outcome == AccountResourceClient.Outcome.STALE) {
                    return Result.failure();
                }
                if (outcome == AccountResourceClient.Outcome.CLEAN) {
                    boolean dispatched = session.runIfCurrent(
                            pinned,
                            new BackupCallback(context, packageId, 1)
                    );
                    // Success also needs the success callback to be accepted for the pinned
                    // record, so a session change after a clean upload ends in failure.
                    return dispatched ? Result.success() : Result.failure();
                }
            }
            // After four non-terminal outcomes, the run count caps retries. With
            // getRunAttemptCount() at 3 the test is 4 < 5, so it retries. At 4 the test is 5 < 5,
            // so it fails, which allows at most five runs.
            retry = session.matchesSession(pinned) && getRunAttemptCount() + 1 < 5;
            return retry ? Result.retry() : Result.failure();
        } catch (Exception exception) {
            if (!session.matchesSession(pinned)) {
                return Result.failure();
            }
            // Only ApiFailure carries an HTTP status. Any other exception counts as status 0 and
            // so is retryable.
            int status = exception instanceof AccountResourceClient.ApiFailure
                    ? ((AccountResourceClient.ApiFailure) exception).status : 0;
            // Unknown errors, timeouts, rate limits and server errors are retried.
            retry = (status == 0 || status == 408 || status == 425 || status == 429 || status >= 500)
                    && getRunAttemptCount() + 1 < 5;
            session.runIfCurrent(
                    pinned,
                    new BackupFailureCallback(context, packageId, exception)
            );
            Log.w("PetCloudBackupWorker", "resource CAS pending retained: " + packageId, exception);
            return retry ? Result.retry() : Result.failure();
        } finally {
            // The pinned session is kept only while a retry is scheduled.
            if (!retry) sessions.remove(requestId);
        }
    }

    @NonNull
    public final String readInput(String key) {
        // A missing key reads as an empty string, so, for example, an absent user_id fails the
        // isEmpty check.
        String value = getInputData().getString(key);
        return value == null ? "" : value;
    }
}
