package com.example.jishu_yanzheng.pet;

import android.content.Context;
import android.util.Log;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.data.FileSelector;
import com.example.jishu_yanzheng.data.ValueMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 宠物动作统一读取层。
 *
 * 标准动作：
 *   100 = 初始动作
 *   101 = 打招呼
 *   200 = 普通待机
 *   201 = 木鱼
 *   202 = 呼吸
 *
 * 互动动作：
 *   300 = 普通互动
 *   301 = 开心
 *   302 = 互动 1
 *   303 = 互动 2
 *   304 = 花朵（无素材时回退开心）
 *   307 = 失落
 *
 * 边缘动作：
 *   400 = 拥抱（循环）
 *   500 = 边缘待机（循环）
 *   503 = 探头
 */
public class ActionRepository {

    // ===== 动作编号常量 =====
    public static final int ACT_INIT             = 100;  // 初始动作
    public static final int ACT_SAY_HELLO        = 101;  // 打招呼
    public static final int ACT_IDLE_NORMAL      = 200;  // 普通待机
    public static final int ACT_MUYU             = 201;  // 木鱼
    public static final int ACT_HUXI             = 202;  // 呼吸
    public static final int ACT_INTERACT         = 300;  // 普通互动
    public static final int ACT_HAPPY            = 301;  // 开心
    public static final int ACT_INTERACT_1       = 302;  // 互动 1
    public static final int ACT_INTERACT_2       = 303;  // 互动 2
    public static final int ACT_FLOWER           = 304;  // 花朵
    public static final int ACT_SAD              = 307;  // 失落
    public static final int ACT_HUG              = 400;  // 拥抱
    public static final int ACT_EDGE_IDLE        = 500;  // 边缘待机
    public static final int ACT_PEEK             = 503;  // 探头

    /**
     * Gates only the empty-result log in logRotationExit; the success summary in
     * listRotatableActions is logged regardless.
     */
    private static final boolean DEBUG_ROTATION = true;

    /**
     * Set once by init. While it is null, get, getSelectedIdleAction and listRotatableActions
     * return empty results, and isCurrentPetCustomLocal reports false.
     */
    private static Context appContext;
    /**
     * A non-null owner switches every lookup from PetSettings to playbackSelection. Reads happen
     * outside the lock, so both fields are volatile.
     */
    private static volatile Object playbackOwner;
    private static volatile PlaybackPetSelection playbackSelection;

    // 参与轮播的标准动作
    private static final int[] ROTATABLE_STANDARD_ACTIONS = {
            ACT_HAPPY, ACT_SAD, ACT_INTERACT_1, ACT_INTERACT_2, ACT_FLOWER, ACT_SAY_HELLO
    };

    /**
     * Only the first call stores a context, and later calls are ignored. Keeping the application
     * context avoids holding on to an Activity.
     */
    public static void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * The last caller wins, and any previous owner is replaced without notice.
     */
    public static synchronized void bindPlayback(Object owner, PlaybackPetSelection selection) {
        playbackOwner = owner;
        playbackSelection = selection;
    }

    /**
     * Identity check: if A binds, B binds, then A releases, the call is a no-op, so a stale owner
     * cannot clear B's binding.
     */
    public static synchronized void releasePlayback(Object owner) {
        if (playbackOwner != owner) return;
        playbackSelection = null;
        playbackOwner = null;
    }

    /** 未绑定播放时返回 null（改读设置）；绑定后返回自定义宠物包目录，不可用时返回空串。 */
    public static String boundCustomPackageDir() {
        if (playbackOwner == null) {
            return null;
        }
        // The volatile field is read once into a local. If a release races in after the owner
        // check, the local is simply null and the method returns "".
        PlaybackPetSelection selection = playbackSelection;
        if (selection != null && selection.custom && selection.isCurrentAccount()) {
            return selection.packageDir;
        }
        // While bound, "" means no usable custom package, for example a non-custom selection or
        // another account. Null is kept for the unbound case, where callers fall back to settings.
        return "";
    }

    private static String currentPetId() {
        if (playbackOwner == null) {
            return PetSettings.getInstance(appContext).getCurrentPetId();
        }
        PlaybackPetSelection selection = playbackSelection;
        if (selection != null && selection.isCurrentAccount()) {
            return selection.currentId;
        }
        // The "" result never equals "custom_local_pet", so the pet is not treated as custom while
        // the selection belongs to another account.
        return "";
    }

    private static boolean customEnabled(PetSettings settings) {
        if (playbackOwner == null) {
            return settings.isCustomPetEnabled();
        }
        // While bound, custom counts as enabled only when the bound package directory is
        // non-empty.
        return !safePackageDir(settings).isEmpty();
    }

    private static String customImagePath(PetSettings settings) {
        if (playbackOwner == null) {
            return settings.getCustomPetImagePath();
        }
        PlaybackPetSelection selection = playbackSelection;
        if (selection != null && selection.custom && selection.isCurrentAccount()) {
            return selection.imagePath;
        }
        return "";
    }

    private static String safePackageDir(PetSettings settings) {
        String bound = boundCustomPackageDir();
        // Null means unbound and reads settings. A bound "" stays "", so callers' emptiness checks
        // fall through to the image path.
        return bound == null ? settings.getCustomPetPackageDir() : bound;
    }

    /**
     * Prefers the package directory and otherwise uses the main image's parent folder. It returns
     * null when neither is configured.
     */
    private static File customPetRootFromConfig(PetSettings settings) {
        String packageDir = safePackageDir(settings);
        if (packageDir != null && !packageDir.trim().isEmpty()) {
            return new File(packageDir);
        }
        String imagePath = customImagePath(settings);
        if (imagePath != null && !imagePath.trim().isEmpty()) {
            return new File(imagePath).getParentFile();
        }
        return null;
    }

    /**
     * 非自定义宠物总是可播；自定义宠物时边缘待机总是可播，
     * 其余动作需对应动作目录里有帧，否则返回 false —— 调用端应不播。
     */
    public static boolean canCurrentPetPlayAction(int actionId) {
        // Built-in pets are treated as able to play every action.
        if (!isCurrentPetCustomLocal()) return true;
        if (actionId == ACT_EDGE_IDLE) return true;
        PetSettings settings = PetSettings.getInstance(appContext);
        if (!customEnabled(settings)) return false;
        File root = customPetRootFromConfig(settings);
        if (root == null || !root.exists()) return false;
        // Uses the same folder mapping as playback. For example, ACT_FLOWER is playable when
        // actions/ACT_HAPPY has frames.
        return hasCustomActionFolder(root, actionFolderNameFor(actionId));
    }

    /** 当前宠物是否有"用户自定义动作"目录（ACT_CUSTOM_*），即是否会播放自定义动作。 */
    public static boolean canCurrentPetPlayUserCustomAction() {
        if (!isCurrentPetCustomLocal()) return false;
        PetSettings settings = PetSettings.getInstance(appContext);
        if (!customEnabled(settings)) return false;
        // customPetRootFromConfig may return null, and listUserCustomActionDirs then returns an
        // empty list.
        return !listUserCustomActionDirs(customPetRootFromConfig(settings)).isEmpty();
    }

    private static boolean hasCustomActionFolder(File packageDir, String folderName) {
        // Loads the whole folder just to test whether it has at least one frame.
        return hasFrames(PetActionLoader.loadFromFileFolder(new File(new File(packageDir, "actions"), folderName).getAbsolutePath(),
                intervalMsFor(ACT_EDGE_IDLE), false));
    }

    public static PetAction get(int actionCode) {
        // Without a context, the result is an empty, non-looping action tagged ACT_INIT.
        if (appContext == null) return new PetAction(new String[0], ACT_INIT, false);
        String currentId = currentPetId();

        // 自定义本地宠物
        if ("custom_local_pet".equals(currentId)) {
            return getCustomLocalPetAction(actionCode);
        }

        // 内置宠物 — 从 PetRepository 查找 assetFolder
        String assetFolder = null;
        // Linear search by id, where the first match wins.
        List<PetCharacter> pets = PetRepository.getAllPets();
        for (PetCharacter pet : pets) {
            if (pet.getId().equals(currentId)) {
                assetFolder = pet.getAssetFolder();
                break;
            }
        }

        // An id that matches no built-in pet, including "" from a selection for another account,
        // yields an empty action.
        if (assetFolder == null) return new PetAction(new String[0], ACT_INIT, false);

        switch (actionCode) {
            case ACT_INIT:
                // Built-in intervals vary by action: 40 ms for most one-shots, 30 for idle, 60 for
                // muyu, 240 for breathing, 150 for interact and edge actions. Only HUG and
                // EDGE_IDLE loop here.
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_INIT", 40, false);
            case ACT_SAY_HELLO:
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_SAY_HELLO", 40, false);
            case ACT_IDLE_NORMAL:
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_IDLE_NORMAL", 30, false);
            case ACT_MUYU:
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_MUYU", 60, false);
            case ACT_HUXI:
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_HUXI", 240, false);
            case ACT_INTERACT:
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_INTERACT", 150, false);
            case ACT_HAPPY:
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_HAPPY", 40, false);
            case 302: // ACT_INTERACT_1 互动 1
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_INTERACT_1", 40, false);
            case 303: // ACT_INTERACT_2 互动 2
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_INTERACT_2", 40, false);
            case ACT_FLOWER:
                // 没有 FLOWER 素材时沿用开心动作。
                PetAction flower = PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_FLOWER", 40, false);
                // Falls back to the ACT_HAPPY folder only when ACT_FLOWER has no frames at all.
                return hasFrames(flower)
                        ? flower
                        : PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_HAPPY", 40, false);
            case ACT_SAD:
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_SAD", 40, false);
            case ACT_HUG:
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_HUG", 150, true);
            case ACT_EDGE_IDLE:
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_EDGE_IDLE", 150, true);
            case ACT_PEEK:
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_PEEK", 150, false);
            default:
                // Unknown codes play ACT_IDLE_NORMAL at 150 ms, unlike the 30 ms used for an
                // explicit ACT_IDLE_NORMAL.
                return PetActionLoader.loadFromFolder(appContext, assetFolder + "/ACT_IDLE_NORMAL", 150, false);
        }
    }

    /**
     * Fallback chain: disabled custom pet or missing image gives an empty action; no root gives
     * the single main image; otherwise the mapped actions folder is tried. EDGE_IDLE then falls
     * back to the built-in asset, PEEK/HUG to empty, others to the custom idle folder and finally
     * the main image.
     */
    private static PetAction getCustomLocalPetAction(int actionCode) {
        PetSettings settings = PetSettings.getInstance(appContext);
        if (!customEnabled(settings)) {
            return new PetAction(new String[0], ACT_INIT, false, PetAction.SourceType.FILE);
        }

        String imagePath = customImagePath(settings);
        if (imagePath == null || imagePath.trim().isEmpty()) {
            return new PetAction(new String[0], ACT_INIT, false, PetAction.SourceType.FILE);
        }

        File customPetImage = new File(imagePath);
        // The main image must exist as a regular file even when the package folder has frames,
        // since every custom lookup is gated on it.
        if (!customPetImage.exists() || !customPetImage.isFile()) {
            return new PetAction(new String[0], ACT_INIT, false, PetAction.SourceType.FILE);
        }

        File customPetRoot = getCustomPetRoot(settings, customPetImage);
        if (customPetRoot == null || !customPetRoot.exists()) {
            // With no package root, every action code plays the main image as one non-looping
            // frame.
            return PetActionLoader.loadFromFile(customPetImage.getAbsolutePath(), 500, false);
        }

        int intervalMs = intervalMsFor(actionCode);
        boolean loop = isLoopAction(actionCode);
        String folderName = actionFolderNameFor(actionCode);

        // Example: code 302 maps to actions/ACT_HAPPY, loaded at 500 ms without looping.
        PetAction customAction = PetActionLoader.loadFromFileFolder(
                new File(new File(customPetRoot, "actions"), folderName).getAbsolutePath(),
                intervalMs,
                loop
        );
        if (hasFrames(customAction)) {
            return customAction;
        }

        if (actionCode == ACT_EDGE_IDLE) {
            // Edge idle falls back to the built-in pet_skin asset rather than the user's image.
            return loadSystemEdgeIdleAction();
        }

        // PEEK / HUG 没有素材时返回空动作，不套用自定义 IDLE。
        if (actionCode == ACT_PEEK || actionCode == ACT_HUG) {
            // The action has no frames and is tagged ACT_EDGE_IDLE, so hasFrames is false for
            // callers.
            return new PetAction(new String[0], ACT_EDGE_IDLE, true, PetAction.SourceType.FILE);
        }

        // 1. 用户自定义目录里有 ACT_IDLE_NORMAL 的话优先使用。
        if (actionCode != ACT_IDLE_NORMAL) {
            // Skipped for ACT_IDLE_NORMAL because that folder was just tried under its own code.
            PetAction customIdle = loadCustomIdleAction(customPetRoot, actionCode == ACT_HUG);
            if (hasFrames(customIdle)) {
                return customIdle;
            }
        }

        // 这些动作用主图单张兜底，不循环。
        if (actionCode == ACT_INIT
                || actionCode == ACT_SAY_HELLO
                || actionCode == ACT_SAD
                || actionCode == ACT_INTERACT
                || actionCode == ACT_HAPPY
                || actionCode == 302
                || actionCode == 303
                || actionCode == ACT_FLOWER
                || actionCode == ACT_PEEK) {
            // Codes reaching the final return are ACT_IDLE_NORMAL, ACT_MUYU, ACT_HUXI and unlisted
            // codes. All of them map to the ACT_IDLE_NORMAL folder, so they loop the main image.
            return PetActionLoader.loadFromFile(customPetImage.getAbsolutePath(), 500, false);
        }

        // 2. 其余动作用主图单张兜底并循环。
        return PetActionLoader.loadFromFile(customPetImage.getAbsolutePath(), 500, true);
    }

    private static File getCustomPetRoot(PetSettings settings, File customPetImage) {
        String packageDir = safePackageDir(settings);
        if (packageDir != null && !packageDir.trim().isEmpty()) {
            return new File(packageDir);
        }
        return customPetImage.getParentFile();
    }

    private static int intervalMsFor(int actionCode) {
        // Every action in the custom path switches frames every 500 ms, whatever the code.
        return 500; // 统一 500ms 切一次图
    }

    private static boolean isLoopAction(int actionCode) {
        // 普通待机、拥抱、边缘待机：循环播放。
        return actionCode == ACT_IDLE_NORMAL || actionCode == ACT_HUG || actionCode == ACT_EDGE_IDLE;
    }

    /**
     * Several codes share folders. Interact variants and flower use ACT_HAPPY, HUG and PEEK use
     * ACT_EDGE_IDLE, and MUYU, HUXI and unknown codes use ACT_IDLE_NORMAL.
     */
    private static String actionFolderNameFor(int actionCode) {
        switch (actionCode) {
            case ACT_INIT:
                return "ACT_INIT";
            case ACT_SAY_HELLO:
                return "ACT_SAY_HELLO";
            case ACT_SAD:
                return "ACT_SAD";
            case ACT_INTERACT:
            case 302:
            case 303:
            case ACT_HAPPY:
            case ACT_FLOWER:
                return "ACT_HAPPY";
            case ACT_EDGE_IDLE:
            case ACT_HUG:
            case ACT_PEEK:
                return "ACT_EDGE_IDLE";
            case ACT_IDLE_NORMAL:
            default:
                return "ACT_IDLE_NORMAL";
        }
    }

    private static List<File> listUserCustomActionDirs(File packageDir) {
        List<File> result = new ArrayList<>();
        if (packageDir == null || !packageDir.exists()) return result;
        File[] actionDirs = new File(packageDir, "actions").listFiles(new PetFileFilter(1));
        if (actionDirs != null && actionDirs.length > 0) {
            Arrays.sort(actionDirs, Comparator.comparing(new ValueMapper(7)));
            for (File actionDir : actionDirs) {
                addPlayableCustomActionDir(result, actionDir);
            }
        }
        addV2UserCustomActionDirs(result, packageDir);
        // Sorting again after the merge interleaves entries from both sources by the same
        // ValueMapper(7) key.
        result.sort(Comparator.comparing(new ValueMapper(7)));
        return result;
    }

    private static void addV2UserCustomActionDirs(List<File> result, File packageDir) {
        File assetsDir = new File(packageDir, "assets");
        File[] assetDirs = assetsDir.listFiles(new FileSelector(2));
        // listFiles returns null when assets is missing or not a directory, so nothing is added.
        if (assetDirs == null || assetDirs.length == 0) return;
        Arrays.sort(assetDirs, Comparator.comparing(new ValueMapper(7)));
        for (File assetDir : assetDirs) {
            File actionsRoot = new File(assetDir, "actions");
            File[] actionDirs = actionsRoot.listFiles(new PetFileFilter(0));
            if (actionDirs == null || actionDirs.length == 0) continue;
            Arrays.sort(actionDirs, Comparator.comparing(new ValueMapper(7)));
            for (File actionDir : actionDirs) {
                addPlayableCustomActionDir(result, actionDir);
            }
        }
    }

    /**
     * A folder is kept only if it is an existing directory, its manifest status allows play, it
     * has at least one frame, and no entry with the same absolute path is already present.
     */
    private static void addPlayableCustomActionDir(List<File> result, File actionDir) {
        if (actionDir == null || !actionDir.exists() || !actionDir.isDirectory()) return;
        if (!isPlayableCustomActionStatus(actionDir)) return;
        PetAction probe = PetActionLoader.loadFromFileFolder(actionDir.getAbsolutePath(), ACT_EDGE_IDLE, false);
        if (!hasFrames(probe)) return;
        String absolutePath = actionDir.getAbsolutePath();
        for (File existing : result) {
            if (absolutePath.equals(existing.getAbsolutePath())) {
                return;
            }
        }
        result.add(actionDir);
    }

    public static boolean isUserCustomActionDir(File actionDir) {
        return actionDir.isDirectory()
                && actionDir.getName().startsWith("ACT_CUSTOM_");
    }

    private static boolean isPlayableCustomActionStatus(File actionDir) {
        File manifestFile = new File(actionDir, "manifest.json");
        // A folder without a manifest is always playable.
        if (!manifestFile.exists() || !manifestFile.isFile()) return true;
        try {
            JSONObject manifest = new JSONObject(readText(manifestFile));
            // A missing status defaults to active. The value is trimmed and compared
            // case-sensitively against the five excluded states.
            String status = manifest.optString("status", "active").trim();
            return !"deleted".equals(status)
                    && !"hidden".equals(status)
                    && !"failed".equals(status)
                    && !"generating".equals(status)
                    && !"pending".equals(status);
        } catch (Exception ignored) {
            // An unreadable or malformed manifest is treated as playable.
            return true;
        }
    }

    public static boolean isUserCustomActionDirV2(File actionDir) {
        return actionDir.isDirectory()
                && actionDir.getName().startsWith("ACT_CUSTOM_");
    }

    /**
     * A null directory yields an empty looping-or-not action tagged ACT_EDGE_IDLE.
     */
    private static PetAction loadCustomIdleAction(File packageDir, boolean loop) {
        if (packageDir == null) {
            return new PetAction(new String[0], ACT_EDGE_IDLE, loop, PetAction.SourceType.FILE);
        }
        return PetActionLoader.loadFromFileFolder(
                new File(new File(packageDir, "actions"), "ACT_IDLE_NORMAL").getAbsolutePath(),
                intervalMsFor(ACT_EDGE_IDLE),
                loop
        );
    }

    private static PetAction loadSystemEdgeIdleAction() {
        return PetActionLoader.loadFromFolder(
                appContext,
                "pet_skin/ACT_EDGE_IDLE",
                150,
                true
        );
    }

    /**
     * 返回已选中的待机动作（普通待机 / 木鱼 / 呼吸 三选一），无帧时回退普通待机。
     */
    public static PetAction getSelectedIdleAction() {
        Context context = appContext;
        if (context == null) return new PetAction(new String[0], ACT_INIT, false);

        PetSettings settings = PetSettings.getInstance(context);
        String selectedName = "ACT_IDLE_NORMAL";
        // resolveKey may return null, and then the default ACT_IDLE_NORMAL stands.
        String selectedKey = settings.resolveKey("key_idle_action_id");
        if (selectedKey != null) {
            selectedName = settings.prefs.getString(selectedKey, "ACT_IDLE_NORMAL");
        }
        // Any stored name other than ACT_MUYU or ACT_HUXI maps to ACT_IDLE_NORMAL.
        int selectedId = "ACT_MUYU".equals(selectedName)
                ? ACT_MUYU
                : "ACT_HUXI".equals(selectedName) ? ACT_HUXI : ACT_IDLE_NORMAL;

        PetAction idleAction = get(selectedId);
        if (hasFrames(idleAction)) return idleAction;

        // When the selection already was ACT_IDLE_NORMAL, this repeats the same lookup.
        return get(ACT_IDLE_NORMAL);
    }

    /** 从用户自定义动作目录中按当前时间挑一个加载。 */
    public static PetAction getUserCustomAction() {
        if (!isCurrentPetCustomLocal()) {
            return new PetAction(new String[0], ACT_INIT, false, PetAction.SourceType.FILE);
        }
        PetSettings settings = PetSettings.getInstance(appContext);
        File packageDir = customPetRootFromConfig(settings);
        List<File> dirs = listUserCustomActionDirs(packageDir);
        if (dirs.isEmpty()) {
            return new PetAction(new String[0], ACT_INIT, false, PetAction.SourceType.FILE);
        }
        // Picks by wall-clock milliseconds modulo the count. For example, with 3 folders and a
        // time ending …1005, 1005 % 3 = 0 selects the first folder.
        File picked = dirs.get((int) (System.currentTimeMillis() % dirs.size()));
        return PetActionLoader.loadFromFileFolder(picked.getAbsolutePath(), ACT_INIT, false);
    }

    /**
     * 轮播候选：当前自定义宠物包里有帧的标准动作与用户自定义动作。
     */
    public static List<PetAction> listRotatableActions() {
        // Each early exit logs its reason and returns the empty list.
        List<PetAction> result = new ArrayList<>();
        if (appContext == null) {
            return logRotationExit(result, "appContext==null");
        }
        if (!isCurrentPetCustomLocal()) {
            return logRotationExit(result, "not_custom_local");
        }
        PetSettings settings = PetSettings.getInstance(appContext);
        if (!customEnabled(settings)) {
            return logRotationExit(result, "custom_pet_disabled");
        }
        File packageDir = customPetRootFromConfig(settings);
        if (packageDir == null) {
            return logRotationExit(result, "root==null");
        }
        if (!packageDir.exists()) {
            return logRotationExit(result, "root_missing:" + packageDir);
        }
        // 标准动作：同一目录只加载一次。
        Set<String> seenFolders = new HashSet<>();
        int stdAdded = 0;
        // HAPPY, INTERACT_1, INTERACT_2 and FLOWER all map to ACT_HAPPY, so the set loads that
        // folder once. At most 3 standard entries result: ACT_HAPPY, ACT_SAD and ACT_SAY_HELLO.
        for (int actionCode : ROTATABLE_STANDARD_ACTIONS) {
            String folderName = actionFolderNameFor(actionCode);
            if (folderName == null || folderName.isEmpty()) continue;
            File folder = new File(new File(packageDir, "actions"), folderName);
            // Folders that are missing or not directories are skipped before any loading.
            if (!folder.isDirectory()) continue;
            String absolutePath = folder.getAbsolutePath();
            if (!seenFolders.add(absolutePath)) continue;
            PetAction action = PetActionLoader.loadFromFileFolder(absolutePath, ACT_EDGE_IDLE, false);
            if (!hasFrames(action)) continue;
            result.add(action);
            stdAdded++;
        }
        // 用户自定义动作也加入轮播池。
        List<File> customDirs = listUserCustomActionDirs(packageDir);
        int customAdded = 0;
        for (File customDir : customDirs) {
            // Folders are loaded again here even though listUserCustomActionDirs already probed
            // them for frames.
            PetAction action = PetActionLoader.loadFromFileFolder(customDir.getAbsolutePath(), ACT_EDGE_IDLE, false);
            if (!hasFrames(action)) continue;
            result.add(action);
            customAdded++;
        }
        Log.i("AMiRotation", "OK rotatable=" + result.size()
                + " (standard " + stdAdded + "/" + ROTATABLE_STANDARD_ACTIONS.length
                + ", custom " + customAdded + "/" + customDirs.size() + ") root=" + packageDir.getName());
        return result;
    }

    private static String readText(File file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try (FileInputStream in = new FileInputStream(file)) {
            // read returns -1 only at end of stream, so zero-length reads just loop. The stream is
            // closed by try-with-resources.
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        }
        // Decodes the whole file as UTF-8 after reading it fully into memory.
        return out.toString("UTF-8");
    }

    private static List<PetAction> logRotationExit(List<PetAction> result, String reason) {
        if (DEBUG_ROTATION) {
            Log.i("AMiRotation", "EMPTY reason=" + reason + " rotatable=0");
        }
        return result;
    }

    /** 当前宠物是否为自定义本地宠物。 */
    public static boolean isCurrentPetCustomLocal() {
        if (appContext == null) return false;
        return "custom_local_pet".equals(currentPetId());
    }

    private static boolean hasFrames(PetAction action) {
        // A null action, null paths or zero paths all count as having no frames.
        return action != null && action.getImagePaths() != null && action.getImagePaths().length > 0;
    }
}
