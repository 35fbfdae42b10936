/*
 * Persists generation progress in the custom_pet_creator preferences and locates shape images
 * under the app's custom_pet_drafts directory. load rebuilds a GenCardState from those keys and
 * resolves the shape file through a fallback chain; clearGeneration removes the progress keys.
 * hasUnfinishedTask first lets retireDeliveredTask mark a delivered job complete, then decides
 * from phase, the one-tap flag and the job id. Public preference methods other than
 * retireDeliveredTask swallow exceptions and fall back to defaults.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

/** Generation recovery storage for state snapshots and shape files. */
public final class GenCardStore {
    private GenCardStore() {
    }

    public static final String PREFS = "custom_pet_creator";
    public static final String KEY_QUICK_ONE_TAP_RUNNING = "quick_one_tap_running";
    public static final String KEY_PHASE = "generation_phase";
    public static final String KEY_STEP = "quick_stage_step";
    public static final String KEY_STAGE_STARTED_AT_MS = "quick_stage_started_at_ms";
    public static final String KEY_ATTEMPT_ID = "active_attempt_id";
    public static final String KEY_JOB_ID = "active_job_id";
    public static final String KEY_SHAPE_PREVIEW_FILE = "shape_preview_file";
    public static final String KEY_OWNER = "generation_owner_user_id";
    public static final String KEY_STARTED_AT_MS = "generation_started_at_ms";

    public static File shapePreviewFile(Context context) {
        return new File(draftsDir(context), "shape_preview.png");
    }

    public static File quickShapeFile(Context context, String current) {
        // A null or blank attempt id maps to quick_shape_current.png.
        String id = current == null || current.trim().isEmpty() ? "current" : current.trim();
        return new File(draftsDir(context), "quick_shape_" + id + ".png");
    }

    /**
     * Tries, in order: the saved path if that file exists, quick_shape_<attempt>.png, the newest
     * quick_shape_*.png, then shape_preview.png; returns null if none exists. Example: saved ""
     * and attempt a7 checks quick_shape_a7.png first.
     */
    public static File resolveShapeFile(Context context, String current, String saved) {
        if (saved != null && !saved.trim().isEmpty()) {
            File f = new File(saved.trim());
            if (f.exists()) {
                return f;
            }
        }
        File current_file = quickShapeFile(context, current);
        if (current_file.exists()) {
            return current_file;
        }
        File latest = latestQuickShapeFile(context);
        if (latest != null && latest.exists()) {
            return latest;
        }
        File fallback = shapePreviewFile(context);
        return fallback.exists() ? fallback : null;
    }

    /**
     * Accepts only quick_shape_*.png names; dir is ignored.
     */
    public static boolean acceptQuickShapeName(File dir, String name) {
        return name.startsWith("quick_shape_") && name.endsWith(".png");
    }

    public static File latestQuickShapeFile(Context context) {
        try {
            // listFiles returns null when the directory is missing or unreadable, which is treated
            // as no file.
            File[] found = draftsDir(context).listFiles(new SwitchFileFilter(2));
            if (found == null || found.length == 0) return null;
            File latest = null;
            for (File f : found) {
                // Strictly greater, so on equal timestamps the earlier-listed file is kept.
                if (latest == null || f.lastModified() > latest.lastModified()) latest = f;
            }
            return latest;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static File draftsDir(Context context) {
        return new File(context.getFilesDir(), "custom_pet_drafts");
    }

    public static File candidatesDir(Context context) {
        return new File(draftsDir(context), "candidates");
    }

    public static File slotFile(Context context, int index) {
        return new File(draftsDir(context), "slot_" + index + ".png");
    }

    // — quick mode one-tap pipeline markers ——————————————

    public static boolean isQuickOneTapRunning(Context context) {
        try {
            return prefs(context).getBoolean(KEY_QUICK_ONE_TAP_RUNNING, false);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void setQuickOneTapRunning(Context context, boolean running) {
        try {
            prefs(context).edit().putBoolean(KEY_QUICK_ONE_TAP_RUNNING, running).apply();
        } catch (Exception ignored) {
        }
    }

    public static GenCardState load(Context context) {
        return load(context, null);
    }

    public static GenCardState load(Context context, String attemptId) {
        GenCardState state = new GenCardState();
        try {
            SharedPreferences prefs = prefs(context);
            String activeAttempt = str(prefs, KEY_ATTEMPT_ID);
            // An explicit attempt id overrides the stored active one and also chooses which quick
            // shape file is tried first.
            String current = attemptId == null || attemptId.trim().isEmpty()
                    ? activeAttempt : attemptId.trim();
            state.phase = str(prefs, KEY_PHASE);
            state.step = prefs.getInt(KEY_STEP, 0);
            state.stageStartedAtMs = prefs.getLong(KEY_STAGE_STARTED_AT_MS, 0L);
            state.attemptId = current;
            state.jobId = str(prefs, KEY_JOB_ID);
            state.shapeFile = resolveShapeFile(context, current, str(prefs, KEY_SHAPE_PREVIEW_FILE));
        } catch (Exception ignored) {
        }
        // After a read failure, the fields filled so far are returned. phase stays empty if the
        // failure came before or at its read.
        return state;
    }

    // clears the persisted generation markers
    public static void clearGeneration(Context context) {
        // The owner, start-time and one-tap flag keys are left in place.
        try {
            prefs(context).edit()
                    .remove(KEY_PHASE)
                    .remove(KEY_STEP)
                    .remove(KEY_STAGE_STARTED_AT_MS)
                    .remove(KEY_ATTEMPT_ID)
                    .remove(KEY_JOB_ID)
                    .remove(KEY_SHAPE_PREVIEW_FILE)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    public static boolean hasUnfinishedTask(Context context) {
        try {
            // Runs first so a delivered job is moved to full_complete and stops counting as in
            // progress.
            retireDeliveredTask(context);
            SharedPreferences prefs = prefs(context);
            String phase = str(prefs, KEY_PHASE).trim();
            // preview and full generation phases count as in progress
            if ("preview_running".equals(phase)
                    || "preview_confirming".equals(phase)
                    || "preview_ready".equals(phase)
                    || "full_running".equals(phase)) {
                return true;
            }
            if (isQuickOneTapRunning(context)) {
                return true;
            }
            // Example: phase "" with job j1 counts as unfinished, while full_failed with the same
            // job does not, unless the one-tap flag was set.
            String jobId = str(prefs, KEY_JOB_ID).trim();
            return !jobId.isEmpty() && !"full_complete".equals(phase) && !"full_failed".equals(phase);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String str(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, "");
        return value == null ? "" : value;
    }

    /**
     * synchronized so the read, check and commit sequence does not interleave between callers.
     * Returns false for no job, no session, a different stored owner (an empty owner matches any
     * user) or no delivery record.
     */
    public static synchronized boolean retireDeliveredTask(Context context) {
        SharedPreferences prefs = prefs(context);
        String job = str(prefs, KEY_JOB_ID).trim();
        String attempt = str(prefs, KEY_ATTEMPT_ID).trim();
        if (job.isEmpty()) return false;
        PetRecord current = UserSessionManager.getInstance().getSessionSnapshot();
        String owner = str(prefs, KEY_OWNER);
        if (current == null || (!owner.isEmpty() && !owner.equals(current.name))) return false;
        // The delivery key is job@attempt, or the bare job id when no attempt is stored.
        String key = attempt.isEmpty() ? job : job + "@" + attempt;
        if (!GenerationDeliveryStore.isDelivered(context, key)) return false;
        boolean complete = "full_complete".equals(str(prefs, KEY_PHASE))
                && !prefs.getBoolean(KEY_QUICK_ONE_TAP_RUNNING, false);
        // Writes only when not already complete with the flag off. commit is synchronous, and a
        // failed commit returns false before the dot flags are cleared.
        if (!complete && !prefs.edit()
                .putString(KEY_PHASE, "full_complete")
                .putBoolean(KEY_QUICK_ONE_TAP_RUNNING, false)
                .remove(KEY_STEP).remove(KEY_STAGE_STARTED_AT_MS)
                .commit()) return false;
        CreatePetDotStore.setRunning(context, false);
        CreatePetDotStore.setCreateTaskUnfinished(context, false);
        return true;
    }

}
