/*
 * Keeps two bounded, newline-joined lists in private SharedPreferences: trimmed job ids whose
 * delivery was recorded, and "id|dir" rows that map a job id to a package directory. New entries
 * go to the end of a list, and when a list grows past 24 entries the oldest are dropped from the
 * front. Every public method is static synchronized, so the read-modify-write of a list is not
 * interleaved within one process. markDelivered alone writes with commit; on a failed commit it
 * restores the previous string, remembers the id in memory so isDelivered reports false, and
 * throws.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GenerationDeliveryStore {
    private static final String PREFS = "generation_delivery_prefs";
    private static final String KEY_DELIVERED_JOBS = "delivered_job_ids";
    private static final String KEY_JOB_PACKAGES = "delivered_job_packages";
    private static final int MAX_ENTRIES = 24;
    /**
     * Ids whose last markDelivered commit failed; held only in memory, so it starts empty in each
     * process, and a later successful commit removes the id.
     */
    private static final Set<String> failedReceiptWrites =
            new HashSet<String>();

    private GenerationDeliveryStore() {}

    /**
     * A null or blank id is never delivered; an id in failedReceiptWrites reads as not delivered
     * even if the stored list still holds it.
     */
    public static synchronized boolean isDelivered(Context context, String jobId) {
        return jobId != null
                && !jobId.trim().isEmpty()
                && !failedReceiptWrites.contains(jobId.trim())
                && readList(context).contains(jobId.trim());
    }

    public static synchronized void markDelivered(
            Context context, String jobId) {
        if (jobId == null || jobId.trim().isEmpty()) return;
        String trimmed = jobId.trim();
        SharedPreferences prefs = prefs(context);
        // The raw string is captured before any change so that a failed commit can be rolled back
        // to exactly this value.
        String previous = prefs.getString(KEY_DELIVERED_JOBS, "");
        List<String> ids = readList(context);
        // Remove-then-add moves a re-marked id to the end as the newest, e.g. [a, b] marked with a
        // becomes [b, a], so it is trimmed last.
        ids.remove(trimmed);
        ids.add(trimmed);
        // With 24 ids stored, adding a new one gives 25 and index 0, the oldest, is dropped.
        while (ids.size() > MAX_ENTRIES) {
            ids.remove(0);
        }
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(id);
        }
        // commit is synchronous and returns whether the write succeeded; the result drives the
        // rollback and the throw below.
        if (!prefs.edit()
                .putString(KEY_DELIVERED_JOBS, builder.toString())
                .commit()) {
            failedReceiptWrites.add(trimmed);
            // commit 失败时回滚本地可见状态并抛错。
            prefs.edit().putString(KEY_DELIVERED_JOBS, previous).commit();
            throw new IllegalStateException(
                    "generation_delivery_receipt_not_saved");
        }
        failedReceiptWrites.remove(trimmed);
    }

    public static synchronized void forget(
            Context context, String jobId) {
        if (jobId == null || jobId.trim().isEmpty()) return;
        String trimmed = jobId.trim();
        List<String> ids = readList(context);
        // An id that is not stored leaves prefs untouched, with no write.
        if (!ids.remove(trimmed)) return;
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(id);
        }
        // apply writes in the background and reports no failure, unlike markDelivered.
        prefs(context)
                .edit()
                .putString(KEY_DELIVERED_JOBS, builder.toString())
                .apply();
    }

    public static synchronized void rememberPackageDir(
            Context context, String jobId, String packageDir) {
        if (jobId == null
                || jobId.trim().isEmpty()
                || packageDir == null
                || packageDir.trim().isEmpty()) {
            return;
        }
        String id = jobId.trim();
        List<String> rows = readPackageList(context);
        List<String> filtered = new ArrayList<String>();
        // Matching on id plus "|" replaces only this job's row: a row "abc|x" does not start with
        // "ab|".
        for (String row : rows) {
            if (!row.startsWith(id + "|")) filtered.add(row);
        }
        filtered.add(id + "|" + packageDir.trim());
        while (filtered.size() > MAX_ENTRIES) filtered.remove(0);
        prefs(context)
                .edit()
                .putString(KEY_JOB_PACKAGES, join(filtered))
                .apply();
    }

    public static synchronized String packageDirForJob(
            Context context, String jobId) {
        if (jobId == null || jobId.trim().isEmpty()) return "";
        String id = jobId.trim();
        // The first "|" splits id from directory, so a directory containing "|" is kept whole; a
        // row starting with "|" (cut 0) never matches. Returns "" when nothing matches.
        for (String row : readPackageList(context)) {
            int cut = row.indexOf('|');
            if (cut > 0 && row.substring(0, cut).equals(id)) {
                return row.substring(cut + 1);
            }
        }
        return "";
    }

    private static SharedPreferences prefs(Context context) {
        return context
                .getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Lines are trimmed, blanks and repeats dropped, and first-seen order kept, so the list is
     * oldest to newest.
     */
    private static List<String> readList(Context context) {
        String raw = prefs(context).getString(KEY_DELIVERED_JOBS, "");
        List<String> ids = new ArrayList<String>();
        if (raw == null || raw.trim().isEmpty()) return ids;
        for (String line : raw.split("\n")) {
            if (line != null
                    && !line.trim().isEmpty()
                    && !ids.contains(line.trim())) {
                ids.add(line.trim());
            }
        }
        return ids;
    }

    /**
     * Duplicates are whole-row duplicates; two rows for one id with different directories would
     * both be kept, and packageDirForJob returns the earlier.
     */
    private static List<String> readPackageList(Context context) {
        String raw = prefs(context).getString(KEY_JOB_PACKAGES, "");
        List<String> rows = new ArrayList<String>();
        if (raw == null || raw.trim().isEmpty()) return rows;
        for (String line : raw.split("\n")) {
            if (line != null
                    && !line.trim().isEmpty()
                    && !rows.contains(line.trim())) {
                rows.add(line.trim());
            }
        }
        return rows;
    }

    /**
     * Same newline joining as the inline builders in markDelivered and forget.
     */
    private static String join(List<String> rows) {
        StringBuilder builder = new StringBuilder();
        for (String row : rows) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(row);
        }
        return builder.toString();
    }
}
