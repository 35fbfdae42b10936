/*
 * Persists the red-dot state of the create-pet entry in one app-private SharedPreferences file. It
 * stores a state string, a generation-running flag, a create-task-unfinished flag and the package
 * directory of a newly created pet. The dot is visible whenever the state is not STATE_NONE. Every
 * write uses apply(), so it returns before the value reaches disk, though later reads in the same
 * process already see it.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;

/** 创建宠物入口红点状态 */
public final class CreatePetDotStore {
    private static final String PREFS = "create_pet_dot_prefs";
    private static final String KEY_STATE = "dot_state";
    private static final String KEY_RUNNING = "generation_running";
    private static final String KEY_CREATE_TASK_UNFINISHED = "create_task_unfinished";
    private static final String KEY_NEW_PET_DIR = "new_pet_dir";
    public static final String STATE_NONE = "";
    public static final String STATE_CANDIDATES = "candidates";
    public static final String STATE_SUCCESS = "success";
    public static final String STATE_FAILURE = "failure";

    private CreatePetDotStore() {}

    /**
     * Goes through the application context, so any Context passed in reaches the same preferences
     * file.
     */
    private static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getState(Context c) {
        // An absent key yields STATE_NONE, and the null check maps a null result to the same
        // value.
        String s = p(c).getString(KEY_STATE, STATE_NONE);
        return s == null ? STATE_NONE : s;
    }

    public static boolean isVisible(Context c) {
        return !STATE_NONE.equals(getState(c));
    }

    public static boolean isRunning(Context c) {
        return p(c).getBoolean(KEY_RUNNING, false);
    }

    public static void setRunning(Context c, boolean running) {
        p(c).edit().putBoolean(KEY_RUNNING, running).apply();
    }

    /**
     * Marking candidates removes any remembered package dir, so getNewPetPackageDir then returns
     * "".
     */
    public static void markCandidatesReady(Context c) {
        p(c).edit().putString(KEY_STATE, STATE_CANDIDATES).remove(KEY_NEW_PET_DIR).apply();
    }

    public static void markNewPet(Context c, String packageDir) {
        // A null packageDir is stored as "", the same value getNewPetPackageDir returns for a
        // missing key.
        p(c).edit().putString(KEY_STATE, STATE_SUCCESS)
                .putString(KEY_NEW_PET_DIR, packageDir == null ? "" : packageDir).apply();
    }

    /** 标记成功，但不记录新包目录 */
    public static void markSuccess(Context c) {
        p(c).edit().putString(KEY_STATE, STATE_SUCCESS).putString(KEY_NEW_PET_DIR, "").apply();
    }

    public static void markFailure(Context c) {
        // Only the state changes, so a package dir left by an earlier success survives a failure.
        p(c).edit().putString(KEY_STATE, STATE_FAILURE).apply();
    }

    public static void clear(Context c) {
        // Removes the state and the dir but leaves the running and unfinished flags as they are.
        p(c).edit().remove(KEY_STATE).remove(KEY_NEW_PET_DIR).apply();
    }

    public static String getNewPetPackageDir(Context c) {
        String v = p(c).getString(KEY_NEW_PET_DIR, "");
        return v == null ? "" : v;
    }

    public static void setCreateTaskUnfinished(Context c, boolean v) {
        p(c).edit().putBoolean(KEY_CREATE_TASK_UNFINISHED, v).apply();
    }

    public static boolean isCreateTaskUnfinished(Context c) {
        return p(c).getBoolean(KEY_CREATE_TASK_UNFINISHED, false);
    }
}
