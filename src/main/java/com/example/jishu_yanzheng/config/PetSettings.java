/*
 * Keeps pet display settings in one private SharedPreferences file, storing most values under
 * "account_<userId>_<baseKey>" keys built from the user id that UserSessionManager currently
 * reports. Getters and setters go through resolveKey. On its first call for an account, resolveKey
 * copies older unprefixed values into that account's keys and sets a flag so the copy runs only
 * once. With no user id, keys resolve to null: getters return defaults and setters write nothing.
 * Custom pets are package directories kept both as a newline-joined order string and as a string
 * set. syncCustomPets checks those directories on disk and repairs or clears the stored selection.
 */
package com.example.jishu_yanzheng.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.jishu_yanzheng.data.PetMediaFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 根据用户ID隔离的宠物设置管理器。
 */
public final class PetSettings {

    /**
     * 80 scaled by 1.6 and rounded, so 128; the default is already in the enlarged size scale.
     */
    public static final int DEFAULT_PET_SIZE = Math.round(80 * 1.6F);
    /**
     * Created lazily by getInstance; the synchronized accessor is the only code shown that assigns
     * it.
     */
    public static PetSettings instance;
    public final SharedPreferences prefs;

    /**
     * Name returned or stored when a custom pet has no usable name.
     */
    private static final String UNNAMED_PET = "\u672a\u547d\u540d";
    /**
     * Pet id written as the current or summon pet id whenever a custom package directory is
     * chosen.
     */
    private static final String CUSTOM_PET_ID = "custom_local_pet";
    /**
     * Built-in pet id used when no account is active, when nothing is stored, or when a custom
     * selection is dropped.
     */
    private static final String DEFAULT_PET_ID = "mili";

    public PetSettings(Context context) {
        // The application context is kept rather than the caller's context, so the long-lived
        // singleton holds no Activity.
        Context appContext = context.getApplicationContext();
        // The session manager is initialised before any key is resolved, since prefixKey reads the
        // user id from it.
        UserSessionManager.getInstance().initialize(appContext);
        prefs = appContext.getSharedPreferences("pet_settings", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized PetSettings getInstance(Context context) {
        if (instance == null) {
            instance = new PetSettings(context);
        }
        return instance;
    }

    /** 添加用户ID前缀 */
    public static String prefixKey(String baseKey) {
        // A blank user id counts as no account; the id is not trimmed, so " 42" and "42" give
        // different keys.
        String userId = UserSessionManager.getInstance().getUserId();
        if (userId == null || userId.trim().isEmpty()) {
            return null;
        }
        // Example: user "42" and "key_pet_alpha" give "account_42_key_pet_alpha".
        return "account_" + userId + "_" + baseKey;
    }

    public static void removeAccountKey(SharedPreferences.Editor editor, String baseKey) {
        // This only stages a removal on the caller's editor, and the caller must still apply or
        // commit it; with no account, nothing is staged.
        String key = prefixKey(baseKey);
        if (key != null) {
            editor.remove(key);
        }
    }

    // ==================== PET SIZE ====================
    private static final String KEY_PET_SIZE = "key_pet_size";
    /**
     * Flag meaning this account's stored size is already in the 1.6x scale, so getPetSize must not
     * rescale it again.
     */
    private static final String KEY_PET_SIZE_SCALE_MIGRATED_V2 = "key_pet_size_scale_migrated_v2";

    public int getPetSize() {
        // resolveKey may run the account migration first, and that migration sets this flag, so
        // migrated accounts skip the rescale below.
        String migrationKey = resolveKey(KEY_PET_SIZE_SCALE_MIGRATED_V2);
        String sizeKey = resolveKey(KEY_PET_SIZE);
        if (migrationKey != null && sizeKey != null && !prefs.getBoolean(migrationKey, false)) {
            int old = prefs.getInt(sizeKey, DEFAULT_PET_SIZE);
            SharedPreferences.Editor editor = prefs.edit();
            // Only old-scale values 40 to 120 are rescaled. For example, 100 becomes 16000/100f =
            // 160. The default of 128 lies outside this range and is left alone.
            if (old >= 40 && old <= 120) {
                editor.putInt(sizeKey, Math.round(old * 160 / 100f));
            }
            // The flag is set even when nothing was stored. apply updates the in-memory values at
            // once, so the read below already sees the rescaled size.
            editor.putBoolean(migrationKey, true).apply();
        }
        // Clamped to 80..240: a stored 300 gives 240, and a rescaled 45 (72) gives 80.
        return Math.max(80, Math.min(240, getIntPref(DEFAULT_PET_SIZE, KEY_PET_SIZE)));
    }

    // ==================== IDLE TIMEOUT ====================
    private static final String KEY_IDLE_TIMEOUT = "key_idle_timeout";

    public int getIdleTimeout() {
        // Default 60; values below 60 or above 300 are clamped to those bounds.
        return Math.max(60, Math.min(300, getIntPref(60, KEY_IDLE_TIMEOUT)));
    }

    // ==================== IDLE ACTION IDS ====================
    private static final String KEY_IDLE_ACTION_IDS = "key_idle_action_id";

    // ==================== PET ALPHA ====================
    private static final String KEY_PET_ALPHA = "key_pet_alpha";

    public int getPetAlpha() {
        // Default 100 and not clamped, so any stored int is returned as is.
        return getIntPref(100, KEY_PET_ALPHA);
    }

    // ==================== CURRENT PET ID ====================
    private static final String KEY_CURRENT_PET_ID = "key_current_pet_id";

    public String getCurrentPetId() {
        String key = resolveKey(KEY_CURRENT_PET_ID);
        return key == null ? DEFAULT_PET_ID : prefs.getString(key, DEFAULT_PET_ID);
    }

    public void setCurrentPetId(String petId) {
        String key = resolveKey(KEY_CURRENT_PET_ID);
        if (key != null) {
            prefs.edit().putString(key, petId).apply();
        }
    }

    // ==================== SELECTED SUMMON PET ====================
    private static final String KEY_SELECTED_SUMMON_PET_ID = "key_selected_summon_pet_id";

    public String getSelectedSummonPetId() {
        String key = resolveKey(KEY_SELECTED_SUMMON_PET_ID);
        // With an account but no stored summon id, this falls back to the current pet id. Without
        // an account, it returns the built-in id directly.
        return key == null ? DEFAULT_PET_ID : prefs.getString(key, getCurrentPetId());
    }

    public void setSelectedSummonPetId(String petId) {
        String key = resolveKey(KEY_SELECTED_SUMMON_PET_ID);
        if (key != null) {
            prefs.edit().putString(key, petId).apply();
        }
    }

    // ==================== RESUME MODE ====================
    private static final String KEY_RESUME_MODE = "resume_mode";

    // ==================== FACE RIGHT ====================
    private static final String KEY_FACE_RIGHT = "key_face_right";

    public boolean isFaceRight() {
        String key = resolveKey(KEY_FACE_RIGHT);
        // False both with no account and when nothing is stored.
        return key != null && prefs.getBoolean(key, false);
    }

    // ==================== VIBRATE / AUTO EDGE ====================
    private static final String KEY_VIBRATE_ENABLE = "vibrate_enable";

    public boolean isAutoEdgeEnabled() {
        String key = resolveKey(KEY_AUTO_EDGE_ENABLE);
        // Its key constant is declared below, which is fine for a static final field read inside a
        // method.
        return key != null && prefs.getBoolean(key, false);
    }

    private static final String KEY_AUTO_EDGE_ENABLE = "auto_edge_enable";

    private static final String KEY_VIBRATE_LEVEL = "vibrate_level";

    // ==================== PRIVATE HELPERS ====================
    public int getIntPref(int defaultValue, String baseKey) {
        // The default comes first, then the base key. With no account, the default is returned
        // without reading prefs.
        String key = resolveKey(baseKey);
        return key == null ? defaultValue : prefs.getInt(key, defaultValue);
    }

    public void setIntPref(int value, String baseKey) {
        // With no account the value is dropped silently.
        String key = resolveKey(baseKey);
        if (key != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public void migrateIntPref(SharedPreferences.Editor editor, String baseKey) {
        String key = prefixKey(baseKey);
        // Copies the unprefixed value only when it exists and the account key does not, so a value
        // the account already has is never overwritten. The write is staged on the caller's
        // editor.
        if (key != null && prefs.contains(baseKey) && !prefs.contains(key)) {
            editor.putInt(key, prefs.getInt(baseKey, 0));
        }
    }

    public void migrateBooleanPref(SharedPreferences.Editor editor, String baseKey) {
        String key = prefixKey(baseKey);
        // Same rule as migrateIntPref, for boolean values.
        if (key != null && prefs.contains(baseKey) && !prefs.contains(key)) {
            editor.putBoolean(key, prefs.getBoolean(baseKey, false));
        }
    }

    public String resolveKey(String baseKey) {
        // The migration flag is per account, so each account runs this block once, on its first
        // resolve. The legacy keys are never removed, so every new account copies the same legacy
        // values.
        String migrationKey = prefixKey("key_account_migrated");
        if (migrationKey != null && !prefs.getBoolean(migrationKey, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            String idleActionKey = prefixKey(KEY_IDLE_ACTION_IDS);
            if (idleActionKey != null && prefs.contains(KEY_IDLE_ACTION_IDS) && !prefs.contains(idleActionKey)) {
                // Idle action ids are a string and are copied with the same contains checks as the
                // int and boolean helpers.
                editor.putString(idleActionKey, prefs.getString(KEY_IDLE_ACTION_IDS, ""));
            }
            migrateIntPref(editor, KEY_RESUME_MODE);
            migrateBooleanPref(editor, KEY_VIBRATE_ENABLE);
            migrateIntPref(editor, KEY_VIBRATE_LEVEL);
            migrateBooleanPref(editor, KEY_AUTO_EDGE_ENABLE);
            String migratedPetSizeKey = prefixKey(KEY_PET_SIZE);
            if (migratedPetSizeKey != null && !prefs.contains(migratedPetSizeKey) && prefs.contains(KEY_PET_SIZE)) {
                int old = prefs.getInt(KEY_PET_SIZE, DEFAULT_PET_SIZE);
                // Legacy sizes in 40..120 are rescaled by 1.6 (legacy 90 becomes 144); other sizes
                // are copied unchanged.
                if (old >= 40 && old <= 120) {
                    editor.putInt(migratedPetSizeKey, Math.round(old * 160 / 100f));
                } else {
                    editor.putInt(migratedPetSizeKey, old);
                }
            }
            migrateIntPref(editor, KEY_PET_ALPHA);
            migrateBooleanPref(editor, KEY_FACE_RIGHT);
            migrateIntPref(editor, KEY_IDLE_TIMEOUT);

            // 记住宠物位置
            migrateIntPref(editor, "key_pet_x");
            // Portrait and landscape position and edge-side values are copied the same way.
            migrateIntPref(editor, "key_pet_y");
            migrateIntPref(editor, "key_pet_edge_y");
            migrateIntPref(editor, "key_pet_x_land");
            migrateIntPref(editor, "key_pet_y_land");
            migrateIntPref(editor, "key_pet_edge_y_land");
            migrateBooleanPref(editor, "key_edge_left_portrait");
            migrateBooleanPref(editor, "key_edge_left_landscape");
            // Sizes copied above are already in the new scale, and later sizes are set in it, so
            // getPetSize must not rescale them.
            editor.putBoolean(prefixKey(KEY_PET_SIZE_SCALE_MIGRATED_V2), true);
            // All staged copies and both flags are applied in one batch. The in-memory update
            // makes the next resolveKey skip this block.
            editor.putBoolean(migrationKey, true).apply();
        }
        // Null when no user id is set, which every caller treats as "no account".
        return prefixKey(baseKey);
    }

    // ==================== CUSTOM PET SORT ====================
    private static final String KEY_CONSOLE_CUSTOM_PET_ORDER = "key_console_custom_pet_order";
    private static final String KEY_CONSOLE_CUSTOM_PET_DIRS = "key_console_custom_pet_dirs";

    /**
     * Entries from the order string come first, then any set entries not already listed, in
     * whatever order the set yields them. Blanks and duplicates are skipped, and entries are not
     * trimmed. Example: order "a\nb" and set {b, c} give [a, b, c].
     */
    public ArrayList<String> loadCustomPetDirs() {
        String orderKey = resolveKey(KEY_CONSOLE_CUSTOM_PET_ORDER);
        String dirsKey = resolveKey(KEY_CONSOLE_CUSTOM_PET_DIRS);
        ArrayList<String> result = new ArrayList<>();

        if (orderKey == null || dirsKey == null) {
            // With no account, the result is an empty list, never null.
            return result;
        }

        String raw = prefs.getString(orderKey, "");
        if (raw != null && !raw.trim().isEmpty()) {
            String[] parts = raw.split("\\n");
            for (String path : parts) {
                if (path != null && !path.trim().isEmpty() && !result.contains(path)) {
                    result.add(path);
                }
            }
        }

        Set<String> sourceSet = prefs.getStringSet(dirsKey, Collections.emptySet());
        for (String path : sourceSet) {
            if (path != null && !path.trim().isEmpty() && !result.contains(path)) {
                result.add(path);
            }
        }

        return result;
    }

    public void saveCustomPetOrder(ArrayList<String> order) {
        String orderKey = resolveKey(KEY_CONSOLE_CUSTOM_PET_ORDER);
        String dirsKey = resolveKey(KEY_CONSOLE_CUSTOM_PET_DIRS);
        if (orderKey == null || dirsKey == null) {
            return;
        }

        // A LinkedHashSet keeps the first occurrence of each path. Example: [a, "", b, a] becomes
        // a, b.
        LinkedHashSet<String> uniquePaths = new LinkedHashSet<>();
        for (String path : order) {
            if (path != null && !path.trim().isEmpty()) {
                uniquePaths.add(path);
            }
        }

        // Paths are joined with newlines and no trailing separator; loadCustomPetDirs splits on
        // the same character.
        StringBuilder builder = new StringBuilder();
        for (String path : uniquePaths) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(path);
        }

        // Both representations are written in one apply with the same paths, so the set adds
        // nothing beyond the order when loaded back.
        prefs.edit()
                .putString(orderKey, builder.toString())
                .putStringSet(dirsKey, new LinkedHashSet<>(uniquePaths))
                .apply();
    }

    // ==================== CUSTOM PET INFO ====================
    private static final String KEY_CUSTOM_PET_ENABLED = "key_custom_pet_enabled";
    private static final String KEY_CUSTOM_PET_NAME = "key_custom_pet_name";
    private static final String KEY_CUSTOM_PET_IMAGE_PATH = "key_custom_pet_image_path";
    private static final String KEY_CUSTOM_PET_PACKAGE_DIR = "key_custom_pet_package_dir";
    private static final String KEY_CUSTOM_PET_UPDATED_AT = "key_custom_pet_updated_at";
    private static final String KEY_CUSTOM_PET_NAME_PREFIX = "key_custom_pet_name_";
    private static final String KEY_SELECTED_CUSTOM_PET_PACKAGE_DIR = "key_selected_custom_pet_package_dir";
    private static final String KEY_SELECTED_CUSTOM_PET_IMAGE_PATH = "key_selected_custom_pet_image_path";

    public void promoteCustomPetDir(String packageDir) {
        // Blank or null directories are ignored.
        if (packageDir == null || packageDir.trim().isEmpty()) {
            return;
        }
        ArrayList<String> order = loadCustomPetDirs();
        // Removing and re-adding moves the directory to the end, or appends it if it is new.
        // Example: [a, b, c] promoted with a gives [b, c, a].
        order.remove(packageDir);
        order.add(packageDir);
        saveCustomPetOrder(order);
    }

    public boolean isCustomPetEnabled() {
        String key = resolveKey(KEY_CUSTOM_PET_ENABLED);
        return key != null && prefs.getBoolean(key, false);
    }

    public void setCustomPetEnabled(boolean enabled) {
        String key = resolveKey(KEY_CUSTOM_PET_ENABLED);
        if (key != null) {
            prefs.edit().putBoolean(key, enabled).apply();
        }
    }

    public void setCustomPetName(String name) {
        // This is the single active-pet name, separate from the per-directory names set by
        // setCustomPetDisplayName.
        String key = resolveKey(KEY_CUSTOM_PET_NAME);
        if (key != null) {
            prefs.edit().putString(key, name).apply();
        }
    }

    public String getCustomPetImagePath() {
        String key = resolveKey(KEY_CUSTOM_PET_IMAGE_PATH);
        // An empty string, not null, is returned with no account or no stored value.
        return key == null ? "" : prefs.getString(key, "");
    }

    public void setCustomPetImagePath(String imagePath) {
        String key = resolveKey(KEY_CUSTOM_PET_IMAGE_PATH);
        if (key != null) {
            prefs.edit().putString(key, imagePath).apply();
        }
    }

    public String getCustomPetPackageDir() {
        String key = resolveKey(KEY_CUSTOM_PET_PACKAGE_DIR);
        return key == null ? "" : prefs.getString(key, "");
    }

    public void setCustomPetPackageDir(String packageDir) {
        String key = resolveKey(KEY_CUSTOM_PET_PACKAGE_DIR);
        if (key != null) {
            prefs.edit().putString(key, packageDir).apply();
        }
    }

    public void setCustomPetUpdatedAt(long updatedAt) {
        String key = resolveKey(KEY_CUSTOM_PET_UPDATED_AT);
        if (key != null) {
            prefs.edit().putLong(key, updatedAt).apply();
        }
    }

    public String getSelectedCustomPetPackageDir() {
        String key = resolveKey(KEY_SELECTED_CUSTOM_PET_PACKAGE_DIR);
        // With no stored selection, this falls back to the active custom package directory.
        return key == null ? "" : prefs.getString(key, getCustomPetPackageDir());
    }

    public String getSelectedCustomPetImagePath() {
        String key = resolveKey(KEY_SELECTED_CUSTOM_PET_IMAGE_PATH);
        // With no stored selection, this falls back to the active custom image path.
        return key == null ? "" : prefs.getString(key, getCustomPetImagePath());
    }

    public void setSelectedCustomPet(String packageDir, String imagePath) {
        String packageDirKey = resolveKey(KEY_SELECTED_CUSTOM_PET_PACKAGE_DIR);
        String imagePathKey = resolveKey(KEY_SELECTED_CUSTOM_PET_IMAGE_PATH);
        String summonPetIdKey = resolveKey(KEY_SELECTED_SUMMON_PET_ID);
        // All three keys must resolve, or nothing is written.
        if (packageDirKey == null || imagePathKey == null || summonPetIdKey == null) {
            return;
        }
        // Null arguments are stored as empty strings. The summon id is switched to the custom id
        // in the same batch, but the current pet id is left unchanged.
        prefs.edit()
                .putString(packageDirKey, packageDir == null ? "" : packageDir)
                .putString(imagePathKey, imagePath == null ? "" : imagePath)
                .putString(summonPetIdKey, CUSTOM_PET_ID)
                .apply();
    }

    // ==================== CUSTOM PET MANAGEMENT ====================
    public boolean containsCustomPetDir(String packageDir) {
        if (packageDir == null) {
            return false;
        }
        // The match is an exact string comparison against the loaded list, with no path
        // normalisation or trimming.
        Set<String> allCustomPets = new LinkedHashSet<>(loadCustomPetDirs());
        return allCustomPets.contains(packageDir);
    }

    public String getCustomPetNameFor(String packageDir) {
        if (packageDir == null || packageDir.trim().isEmpty()) {
            return UNNAMED_PET;
        }
        // The key embeds the directory path. For example, "/x/p" for user 42 becomes
        // "account_42_key_custom_pet_name_/x/p".
        String key = resolveKey(KEY_CUSTOM_PET_NAME_PREFIX + packageDir);
        if (key == null) {
            return UNNAMED_PET;
        }
        String name = prefs.getString(key, "");
        // Blank stored names read as the unnamed placeholder.
        return name == null || name.trim().isEmpty() ? UNNAMED_PET : name;
    }

    public void setCustomPetDisplayName(String packageDir, String petName) {
        if (packageDir == null || packageDir.trim().isEmpty()) {
            return;
        }
        String nameKey = resolveKey(KEY_CUSTOM_PET_NAME_PREFIX + packageDir);
        if (nameKey != null) {
            // The name is stored trimmed; a blank or null name stores the unnamed placeholder
            // instead.
            String finalName = (petName == null || petName.trim().isEmpty())
                    ? UNNAMED_PET
                    : petName.trim();
            prefs.edit().putString(nameKey, finalName).apply();
        }
    }

    // Names the console-add path of CustomPetActivity uses for the same stored values.
    public void registerCustomPet(String packageDir) { promoteCustomPetDir(packageDir); }
    public void setCustomPetPreview(String packageDir, String imagePath) { setSelectedCustomPet(packageDir, imagePath); }
    public void setCustomPetName(String packageDir, String name) { setCustomPetDisplayName(packageDir, name); }
    /**
     * This goes to the one-argument setCustomPetName (the active pet name), not the per-directory
     * overload above.
     */
    public void setActivePetName(String name) { setCustomPetName(name); }
    public void setActivePetPackageDir(String packageDir) { setCustomPetPackageDir(packageDir); }
    public void setActivePetPreviewPath(String imagePath) { setCustomPetImagePath(imagePath); }
    public void setActivePetUpdatedAt(long updatedAt) { setCustomPetUpdatedAt(updatedAt); }
    /**
     * This writes the current pet id, not the summon pet id.
     */
    public void setActivePetSource(String petId) { setCurrentPetId(petId); }

    /** 校验已保存的自定义宠物目录；存在可用目录时返回 true */
    public boolean syncCustomPets() {
        // prefixKey is used directly instead of resolveKey, so this method never triggers the
        // account migration.
        String orderKey = prefixKey(KEY_CONSOLE_CUSTOM_PET_ORDER);
        String dirsKey = prefixKey(KEY_CONSOLE_CUSTOM_PET_DIRS);
        if (orderKey == null || dirsKey == null) {
            return false;
        }

        // Unlike loadCustomPetDirs, candidates are trimmed, with the order string first and then
        // the set, de-duplicated by the LinkedHashSet.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        String raw = prefs.getString(orderKey, "");
        if (raw != null && !raw.trim().isEmpty()) {
            for (String path : raw.split("\\n")) {
                if (path != null && !path.trim().isEmpty()) {
                    candidates.add(path.trim());
                }
            }
        }
        Set<String> sourceSet = prefs.getStringSet(dirsKey, Collections.emptySet());
        if (sourceSet != null) {
            for (String path : sourceSet) {
                if (path != null && !path.trim().isEmpty()) {
                    candidates.add(path.trim());
                }
            }
        }

        LinkedHashSet<String> valid = new LinkedHashSet<>();
        // A directory is valid only if it exists and contains pet.json, a preview found by
        // PetMediaFiles.preview, and an actions subdirectory. Only the result is used; the stored
        // order and set are not rewritten.
        for (String path : candidates) {
            if (path == null || path.trim().isEmpty()) {
                continue;
            }
            File dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) {
                continue;
            }
            if (!new File(dir, "pet.json").exists()) {
                continue;
            }
            if (PetMediaFiles.preview(dir) == null) {
                continue;
            }
            File actionsDir = new File(dir, "actions");
            if (!actionsDir.exists() || !actionsDir.isDirectory()) {
                continue;
            }
            // Valid entries are kept as absolute paths, so later comparisons must also convert to
            // absolute form.
            valid.add(dir.getAbsolutePath());
        }

        if (!valid.isEmpty()) {
            SharedPreferences.Editor editor = prefs.edit();
            // Legacy unprefixed per-directory names are copied only when the account has none. The
            // legacy key must match the absolute path exactly.
            for (String path : valid) {
                String nameKey = KEY_CUSTOM_PET_NAME_PREFIX + path;
                String scopedNameKey = prefixKey(nameKey);
                if (scopedNameKey != null && prefs.contains(nameKey) && !prefs.contains(scopedNameKey)) {
                    editor.putString(scopedNameKey, prefs.getString(nameKey, ""));
                }
            }

            String scopedSelectedDirKey = prefixKey(KEY_SELECTED_CUSTOM_PET_PACKAGE_DIR);
            String scopedSelectedImageKey = prefixKey(KEY_SELECTED_CUSTOM_PET_IMAGE_PATH);
            String scopedSelectedIdKey = prefixKey(KEY_SELECTED_SUMMON_PET_ID);
            String scopedEnabledKey = prefixKey(KEY_CUSTOM_PET_ENABLED);
            String scopedDirKey = prefixKey(KEY_CUSTOM_PET_PACKAGE_DIR);
            String scopedImageKey = prefixKey(KEY_CUSTOM_PET_IMAGE_PATH);
            String scopedCurrentIdKey = prefixKey(KEY_CURRENT_PET_ID);

            String currentSelectedDir = scopedSelectedDirKey == null ? "" : prefs.getString(scopedSelectedDirKey, "");
            // An existing selection is kept if it is among the valid directories by absolute path.
            // Otherwise the legacy unprefixed selection is used if valid, and failing that, the
            // first valid directory in candidate order.
            if (currentSelectedDir == null
                    || currentSelectedDir.trim().isEmpty()
                    || !valid.contains(new File(currentSelectedDir).getAbsolutePath())) {
                String legacySelectedDir = prefs.getString(KEY_SELECTED_CUSTOM_PET_PACKAGE_DIR, "");
                String scopedDir;
                if (legacySelectedDir != null
                        && !legacySelectedDir.trim().isEmpty()
                        && valid.contains(new File(legacySelectedDir).getAbsolutePath())) {
                    scopedDir = new File(legacySelectedDir).getAbsolutePath();
                } else {
                    scopedDir = valid.iterator().next();
                }
                // A missing preview is stored as an empty image path.
                File preview = PetMediaFiles.preview(new File(scopedDir));
                // A replaced selection also becomes the active custom pet: it is enabled and set
                // as both the summon and the current pet id.
                if (scopedSelectedDirKey != null) {
                    editor.putString(scopedSelectedDirKey, scopedDir);
                }
                if (scopedSelectedImageKey != null) {
                    editor.putString(scopedSelectedImageKey, preview == null ? "" : preview.getAbsolutePath());
                }
                if (scopedSelectedIdKey != null) {
                    editor.putString(scopedSelectedIdKey, CUSTOM_PET_ID);
                }
                if (scopedEnabledKey != null) {
                    editor.putBoolean(scopedEnabledKey, true);
                }
                if (scopedDirKey != null) {
                    editor.putString(scopedDirKey, scopedDir);
                }
                if (scopedImageKey != null) {
                    editor.putString(scopedImageKey, preview == null ? "" : preview.getAbsolutePath());
                }
                if (scopedCurrentIdKey != null) {
                    editor.putString(scopedCurrentIdKey, CUSTOM_PET_ID);
                }
            }

            editor.apply();
            // Returns true whenever at least one valid directory exists, whether or not the
            // selection changed.
            return true;
        }

        String scopedSelectedDirKey = prefixKey(KEY_SELECTED_CUSTOM_PET_PACKAGE_DIR);
        // From here no directory is valid; a selection is cleared only if it no longer appears
        // among the stored candidates at all.
        String selectedPackageDir = prefs.getString(scopedSelectedDirKey, "");
        if (selectedPackageDir != null && !selectedPackageDir.trim().isEmpty()) {
            String selectedPath = new File(selectedPackageDir).getAbsolutePath();
            for (String path : candidates) {
                // Candidates are compared as absolute paths. A selected directory still listed but
                // invalid on disk keeps its selection, and the method returns false.
                if (path != null && !path.trim().isEmpty() && selectedPath.equals(new File(path).getAbsolutePath())) {
                    // 所选目录仍在列表中，保留选择
                    return false;
                }
            }

            SharedPreferences.Editor editor = prefs.edit()
                    .putString(scopedSelectedDirKey, "")
                    .putString(prefixKey(KEY_SELECTED_CUSTOM_PET_IMAGE_PATH), "");

            String scopedSelectedIdKey = prefixKey(KEY_SELECTED_SUMMON_PET_ID);
            // The summon id is reset only when it pointed at the custom pet, so a built-in pet
            // choice is preserved.
            if (CUSTOM_PET_ID.equals(prefs.getString(scopedSelectedIdKey, ""))) {
                editor.putString(scopedSelectedIdKey, DEFAULT_PET_ID);
            }

            String scopedDirKey = prefixKey(KEY_CUSTOM_PET_PACKAGE_DIR);
            String currentDir = prefs.getString(scopedDirKey, "");
            // The active custom pet is disabled and cleared only when it is the same directory as
            // the dropped selection.
            if (currentDir != null
                    && !currentDir.trim().isEmpty()
                    && selectedPath.equals(new File(currentDir).getAbsolutePath())) {
                editor.putBoolean(prefixKey(KEY_CUSTOM_PET_ENABLED), false)
                        .putString(scopedDirKey, "")
                        .putString(prefixKey(KEY_CUSTOM_PET_IMAGE_PATH), "");

                String scopedCurrentIdKey = prefixKey(KEY_CURRENT_PET_ID);
                if (CUSTOM_PET_ID.equals(prefs.getString(scopedCurrentIdKey, ""))) {
                    editor.putString(scopedCurrentIdKey, DEFAULT_PET_ID);
                }
            }

            editor.apply();
        }
        return false;
    }

    public void markFirstLaunchDone() {
        // This flag is written without an account prefix, so it is shared by all accounts on the
        // device.
        prefs.edit().putBoolean("is_first_launch", false).apply();
    }

    public void clearCustomPet() {
        // The first resolveKey may run the account migration before the reset.
        String scopedEnabled = resolveKey(KEY_CUSTOM_PET_ENABLED);
        String scopedName = resolveKey(KEY_CUSTOM_PET_NAME);
        String scopedImage = resolveKey(KEY_CUSTOM_PET_IMAGE_PATH);
        String scopedDir = resolveKey(KEY_CUSTOM_PET_PACKAGE_DIR);
        String scopedUpdatedAt = resolveKey(KEY_CUSTOM_PET_UPDATED_AT);
        String scopedCurrentId = resolveKey(KEY_CURRENT_PET_ID);
        String scopedSummonId = resolveKey(KEY_SELECTED_SUMMON_PET_ID);
        String scopedSelectedDir = resolveKey(KEY_SELECTED_CUSTOM_PET_PACKAGE_DIR);
        String scopedSelectedImage = resolveKey(KEY_SELECTED_CUSTOM_PET_IMAGE_PATH);

        // Nothing is reset unless all nine keys resolve, that is, unless an account is active.
        if (scopedEnabled == null
                || scopedName == null
                || scopedImage == null
                || scopedDir == null
                || scopedUpdatedAt == null
                || scopedCurrentId == null
                || scopedSummonId == null
                || scopedSelectedDir == null
                || scopedSelectedImage == null) {
            return;
        }

        // The current and summon ids return to the built-in default, and the update time to 0.
        // Per-directory names and the stored directory list are not touched.
        prefs.edit()
                .putBoolean(scopedEnabled, false)
                .putString(scopedName, "")
                .putString(scopedImage, "")
                .putString(scopedDir, "")
                .putLong(scopedUpdatedAt, 0L)
                .putString(scopedCurrentId, "mili")
                .putString(scopedSummonId, "mili")
                .putString(scopedSelectedDir, "")
                .putString(scopedSelectedImage, "")
                .apply();
    }
}
