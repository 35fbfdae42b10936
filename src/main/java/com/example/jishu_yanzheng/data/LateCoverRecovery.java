/*
 * Entry points capture a CoverGenerationClient.Session on the calling thread and start a
 * background thread with a MultiArgTask built from that session, the application context and the
 * callback. recoverLateCovers, which takes the same three values, waits, checks the session, then
 * runs pending-cover polling, manifest reconciliation and expression recovery in that order. If
 * anything was gained, it posts a CallbackDispatcher to the main looper. RECOVERY_RUNNING is
 * claimed before the thread starts and cleared in recoverLateCovers' finally, so a request made
 * while a pass is running is dropped, not queued. reconcileCoverForPet instead runs the single-pet
 * step synchronously on the caller's thread.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.jishu_yanzheng.config.UserSessionManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 启动或登录后在后台补拉遗漏的 AI 封面：
 *
 * （1）查询本账号下仍在等待的封面任务（AiCoverStore.listPendingCovers），出图后落盘并尝试自动应用；
 * （2）对最近的 co-create 形象，按 manifest 里的 generation_job_id 向服务端查询封面任务并尝试自动应用；
 * （3）同时补拉表情（ExpressionRecovery）；有任何恢复时在主线程回调。
 *
 * 节流：启动期每个进程只调度一次；同一时间只跑一轮；每轮最多处理 3 个形象，每张封面最多查询 3 次。
 */
public final class LateCoverRecovery {
    private static final String TAG = "LateCoverRecovery";
    /**
     * Wait at the start of each pass, before the first session check.
     */
    private static final long START_SETTLE_MS = 2_500L;
    /**
     * Caps both the pending covers polled and the manifest directories reconciled per pass, each
     * separately.
     */
    private static final int MAX_JOBS = 3;
    /**
     * Status queries per pending cover; with the 8 s interval slept only between queries, one
     * cover blocks the thread for at most 16 s of sleep plus three requests.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Set by the first scheduleOnAppStart call and never reset, so later start calls in the
     * process do nothing; scheduleAfterLogin does not consult it.
     */
    private static final AtomicBoolean BOOT_SCHEDULED = new AtomicBoolean(false);
    private static final AtomicBoolean RECOVERY_RUNNING = new AtomicBoolean(false);
    private static final long POLL_INTERVAL_MS = 8_000L;
    private static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * A manifest counts only if its last-modified time is within 86,400,000 ms of now and not in
     * the future.
     */
    private static final long RECONCILE_MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    private LateCoverRecovery() {}

    /**
     * 应用启动只触发一次；扫描在独立线程执行，避免网络等待卡住 UI。
     * 有封面或表情恢复时在主线程回调。
     */
    public static void scheduleOnAppStart(
            Context context, Runnable onCoverApplied) {
        if (context == null) return;
        // compareAndSet makes the once-per-process check atomic; the flag stays set even if run
        // then fails to capture a session, so a later start call will not retry.
        if (!BOOT_SCHEDULED.compareAndSet(false, true)) return;
        run(context, onCoverApplied);
    }

    /**
     * 登录后触发。会话只在调用线程捕获，恢复线程不再读取全局会话。
     */
    public static void scheduleAfterLogin(
            Context context, Runnable onCoverApplied) {
        if (context == null) return;
        // No once-only guard here; the pass is still skipped if another pass holds
        // RECOVERY_RUNNING.
        run(context, onCoverApplied);
    }

    /** 只恢复指定形象；会话捕获失败时返回 false。 */
    public static boolean reconcileCoverForPet(
            Context context, File petDir, String expectedAccountName) {
        // Any exception thrown while capturing the session is swallowed and reported as false.
        try {
            return reconcileCoverForPet(
                    context,
                    petDir,
                    CoverGenerationClient.capture(expectedAccountName));
        } catch (Exception invalidToken) {
            return false;
        }
    }

    public static boolean reconcileCoverForPet(
            Context context,
            File petDir,
            CoverGenerationClient.Session coverSource) {
        String account = coverSource.account.name;
        // Same manifest age gate as reconcileAllCovers, but this path is not counted against
        // MAX_JOBS.
        if (context == null || petDir == null
                || account == null || account.isEmpty()) return false;
        try {
            File manifest = new File(petDir, "co_create_manifest.json");
            if (!manifest.isFile()) return false;
            // A negative age means the manifest's time is ahead of the clock, and it is rejected
            // as well.
            long manifestAge = System.currentTimeMillis() - manifest.lastModified();
            if (manifestAge < 0L || manifestAge > RECONCILE_MAX_AGE_MS) return false;
        } catch (Exception invalidManifest) {
            return false;
        }
        return reconcileOnePet(context, petDir, coverSource);
    }

    private static void run(Context context, Runnable onCoverApplied) {
        Context appContext = context.getApplicationContext();
        CoverGenerationClient.Session coverSource;
        try {
            // A capture failure returns before the running flag is touched, so nothing is
            // scheduled and no later pass is blocked.
            coverSource = CoverGenerationClient.capture(
                    UserSessionManager.getInstance().getSessionSnapshot());
        } catch (Exception invalidToken) {
            return;
        }
        // If a pass is already running, this request and its callback are dropped.
        if (RECOVERY_RUNNING.compareAndSet(false, true)) {
            new Thread(new MultiArgTask(coverSource, appContext, onCoverApplied, 11),
                    "ami-late-cover-recovery").start();
        }
    }

    static void recoverLateCovers(
            CoverGenerationClient.Session coverSource,
            Context appContext,
            Runnable onCoverApplied) {
        try {
            Thread.sleep(START_SETTLE_MS);
            // Any throw from this check is caught by the Throwable catch, ending the pass; the
            // finally still clears the flag.
            coverSource.requireCurrent();
            String account = coverSource.account.name;
            if (account == null || account.isEmpty()) {
                Log.i(TAG, "recovery pass skipped: not logged in");
                return;
            }
            // Pending covers run before reconciliation, so a cover applied here makes its draft
            // status skip it in reconcileOnePet if that status is one of those checked there.
            boolean appliedAny = recoverPendingCovers(appContext, coverSource);
            boolean reconciledAny =
                    reconcileAllCovers(appContext, coverSource) > 0;
            int expressionsGained = 0;
            try {
                expressionsGained =
                        ExpressionRecovery.recoverAll(
                        appContext, coverSource);
            } catch (Throwable expressionFailure) {
                // 表情恢复失败不影响封面恢复结果。
            }
            // Checked again after all network work; if it throws, the callback post below is
            // skipped.
            coverSource.requireCurrent();

            Log.i(TAG, "recovery pass done user="
                    + (account.length() > 8
                    ? account.substring(0, 8) : account)
                    + " covers=" + (appliedAny ? 1 : 0)
                    + " reconciled=" + (reconciledAny ? 1 : 0)
                    + " expressions=" + expressionsGained);
            // The callback runs only when at least one cover or expression was gained, posted to
            // the main thread via a Handler.
            if ((appliedAny || reconciledAny || expressionsGained > 0)
                    && onCoverApplied != null) {
                new Handler(Looper.getMainLooper()).post(
                        new CallbackDispatcher(coverSource, 10, onCoverApplied));
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Throwable failure) {
            // 会话已变更或其它异常：结束本轮恢复。
        } finally {
            // Runs on every exit, including the early return for an empty account, so the next
            // request can start a pass.
            RECOVERY_RUNNING.set(false);
        }
    }

    public static void runForAccount(CoverGenerationClient.Session coverSource, Runnable onCoverApplied) {
        UserSessionManager.getInstance().runIfCurrent(coverSource.account, onCoverApplied);
    }

    private static boolean recoverPendingCovers(
            Context appContext,
            CoverGenerationClient.Session coverSource) {
        String account = coverSource.account.name;
        List<AiCoverStore.PendingCover> pending =
                AiCoverStore.listPendingCovers(
                        appContext, account, MAX_AGE_MS);
        if (pending.isEmpty()) return false;

        boolean appliedAny = false;
        // Only the first MAX_JOBS entries, in list order, are polled; e.g. with 5 pending, entries
        // 3 and 4 wait for a later pass. Each poll runs in turn, so the pass can take several
        // times the per-cover wait.
        int limit = Math.min(MAX_JOBS, pending.size());
        for (int i = 0; i < limit; i++) {
            AiCoverStore.PendingCover pendingCover = pending.get(i);
            if (queryUntilCoverArrives(
                    appContext,
                    pendingCover.packageDir,
                    coverSource,
                    pendingCover.jobId)) {
                appliedAny = true;
            }
        }
        return appliedAny;
    }

    private static int reconcileAllCovers(
            Context appContext,
            CoverGenerationClient.Session coverSource) {
        File customPetsDir = new File(appContext.getFilesDir(), "custom_pets");
        // Order of listFiles is not fixed, so which directories fall within the limit can vary
        // between passes.
        File[] petDirs = customPetsDir.listFiles(File::isDirectory);
        if (petDirs == null) return 0;

        long now = System.currentTimeMillis();
        int processed = 0;
        int applied = 0;
        for (File petDir : petDirs) {
            // processed counts only directories that pass the manifest gate, so skipped ones do
            // not use up the three slots.
            if (processed >= MAX_JOBS) break;
            try {
                File manifestFile = new File(petDir, "co_create_manifest.json");
                if (!manifestFile.isFile()) continue;
                long age = now - manifestFile.lastModified();
                if (age < 0L || age > RECONCILE_MAX_AGE_MS) continue;
            } catch (Exception skip) {
                continue;
            }
            processed += 1;
            if (reconcileOnePet(appContext, petDir, coverSource)) applied += 1;
        }
        return applied;
    }

    /** 按 manifest 里的 generation_job_id 向服务端查询封面任务，出图后挂到形象并尝试自动应用。 */
    private static boolean reconcileOnePet(
            Context appContext,
            File petDir,
            CoverGenerationClient.Session coverSource) {
        String account = coverSource.account.name;
        try {
            AccountReadyResources.Scope resources =
                    AccountReadyResources.capture(appContext, coverSource.account);
            // The directory is normalized within the account's scope before use; a rejection logs
            // a warning and counts as not applied.
            petDir = resources.normalize(petDir);
        } catch (Exception unsafeScope) {
            Log.w(TAG, "cover reconcile scope rejected", unsafeScope);
            return false;
        }
        String generationJobId;
        try {
            JSONObject draft = AiCoverStore.read(
                    appContext, petDir, account);
            String status = draft.optString("status");
            // These draft statuses mean a cover is already offered, accepted or turned down, so no
            // server query is made.
            if ("candidate".equals(status)
                    || "confirmed".equals(status)
                    || "dismissed".equals(status)) {
                return false;
            }
            File manifest = new File(
                    petDir, "co_create_manifest.json");
            JSONObject manifestJson =
                    AiCoverStore.readManifest(manifest);
            generationJobId = manifestJson
                    .optString("generation_job_id", "")
                    .trim();
        } catch (Exception unreadable) {
            return false;
        }
        if (generationJobId.isEmpty()) return false;
        try {
            // Two lookups: the generation job's children status yields cover_job_id, then that
            // cover job must already carry image_base64. Only then is the job attached and
            // auto-apply tried, and a cover attached but not applied still returns false.
            JSONObject generationStatus =
                    CoverGenerationClient.generateChildrenStatus(
                            generationJobId, coverSource);
            String coverJobId = generationStatus
                    .optString("cover_job_id", "").trim();
            if (coverJobId.isEmpty()) return false;
            JSONObject status_json =
                    CoverGenerationClient.status(
                            coverJobId, coverSource);
            if (status_json.optString("image_base64", "").trim()
                    .isEmpty()) {
                return false;
            }
            AiCoverStore.attachGeneratedJob(
                    appContext,
                    petDir,
                    coverSource,
                    coverJobId,
                    status_json);
            boolean applied = AiCoverStore.autoApplyGeneratedCover(
                    appContext, petDir, coverSource);
            if (applied) {
                Log.i(TAG, "reconciled cover from server dir="
                        + petDir.getName()
                        + " genJob=" + generationJobId);
            }
            return applied;
        } catch (Exception notReadyOrGone) {
            // job 不存在或身份发生变化时不记日志。
            String failure = String.valueOf(notReadyOrGone.getMessage());
            // Failures carrying these markers end quietly; "cover_http_4" matches any message
            // containing that text, such as cover_http_404. Other failures are logged with class
            // and message.
            if (!failure.contains("job_not_found")
                    && !failure.contains("job_user_mismatch")
                    && !failure.contains("app_session_invalid")
                    && !failure.contains("cover_http_4")
                    && !failure.contains("login_changed")) {
                Log.w(TAG, "cover reconcile failed dir="
                        + petDir.getName()
                        + " reason=" + notReadyOrGone.getClass().getSimpleName()
                        + ":" + notReadyOrGone.getMessage());
            }
            return false;
        }
    }

    private static boolean queryUntilCoverArrives(
            Context appContext,
            File petDir,
            CoverGenerationClient.Session coverSource,
            String coverJobId) {
        try {
            AccountReadyResources.Scope resources =
                    AccountReadyResources.capture(appContext, coverSource.account);
            petDir = resources.normalize(petDir);
        } catch (Exception unsafeScope) {
            Log.w(TAG, "cover recovery scope rejected", unsafeScope);
            return false;
        }
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            // Checked on every attempt, so a directory removed between polls stops polling.
            if (petDir == null || !petDir.isDirectory()) return false;
            if (attempt > 0) {
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            try {
                JSONObject status = CoverGenerationClient.status(
                        coverJobId, coverSource);
                String jobStatus = status.optString("status");
                String imageBase64 =
                        status.optString("image_base64", "").trim();
                String imageId =
                        status.optString("image_id", "").trim();
                // A job counts as ready only when its status is complete or active and both the
                // image data and image id are present; any other non-failed status leads to
                // another poll.
                if (("complete".equals(jobStatus)
                        || "active".equals(jobStatus))
                        && !imageBase64.isEmpty()
                        && !imageId.isEmpty()) {
                    AiCoverStore.complete(
                            appContext, petDir, coverSource, coverJobId, status);
                    boolean applied = AiCoverStore
                            .autoApplyGeneratedCover(
                                    appContext,
                                    petDir,
                                    coverSource);
                    if (applied) {
                        Log.i(TAG,
                                "boot-recovered late cover dir="
                                + petDir.getName()
                                + " polls=" + (attempt + 1));
                    } else {
                        Log.i(TAG,
                                "late cover downloaded but not auto-applied dir="
                                + petDir.getName());
                    }
                    return applied;
                }
                // A failed terminal status ends polling at once, without the give-up log.
                if (AiCoverStore.isFailedTerminal(jobStatus)) return false;
            } catch (Exception ignored) {
                String message = String.valueOf(ignored.getMessage());
                // The same markers as in reconcileOnePet end polling at once; any other exception
                // uses up one attempt and the loop goes on.
                if (message.contains("job_not_found")
                        || message.contains("job_user_mismatch")
                        || message.contains("app_session_invalid")
                        || message.contains("cover_http_4")
                        || message.contains("login_changed")) {
                    return false;
                }
            }
        }
        // Reached only after all three attempts pass without a ready image.
        Log.w(TAG, "boot cover recovery gave up dir="
                + (petDir == null ? "null" : petDir.getName())
                + " job=" + coverJobId);
        return false;
    }

}
