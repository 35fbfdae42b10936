/*
 * Checks custom pets kept on the account's server copy, driving the app through its home screen
 * and work queue. Each test logs in through AppFlow, builds or creates a pet, taps refresh, and
 * then polls with waitUntil. Each poll calls AppFlow.runWork to run the queued work before reading
 * the server's endpoint groups or the pet folders. The tests cover backup, restore and merge on a
 * fresh install of the same account, deletion, sync of a shared pet, and account ownership across
 * a logout. The nested Pet writes a pet package and its saved originals, registers it on the
 * shelf, and records the originals' relative paths so restored files can be compared.
 */
package com.example.jishu_yanzheng.sync;

import static com.example.jishu_yanzheng.testing.AppFlow.app;
import static com.example.jishu_yanzheng.testing.AppFlow.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountDataStore;
import com.example.jishu_yanzheng.data.AccountResourceClient;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.AiCoverStore;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.data.PetMediaFiles;
import com.example.jishu_yanzheng.pet.PetJobsTest;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.testing.CreatedPet;
import com.example.jishu_yanzheng.testing.CreatorFlow;
import com.example.jishu_yanzheng.ui.CustomPetDetailActivity;
import com.example.jishu_yanzheng.ui.FloatingWindowService;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.ui.SettingsActivity;
import com.ywc.AMi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.AccountResourceEndpoints;
import standin.ShareSyncEndpoints;
import standin.StandInServer;

/**
 * The account's pets kept on the server: backup after a change, a second phone getting them,
 * sync of a shared pet, and the server told of a deletion.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncJobsTest {
    /**
     * Every test logs in with this one account, so a pet restored after newInstall belongs to the
     * same owner that backed it up.
     */
    private static final String PHONE = "13800005555";

    /**
     * The rule runs AppFlow.start before each test and AppFlow.stop after it, so each test gets a
     * fresh server, a synchronous test WorkManager and reset per-process statics.
     */
    @Rule
    public final TestRule flow = AppFlow.rule();

    /**
     * Looked up on every call and never kept in a field, so it always reads the server that is
     * current when the call runs.
     */
    private static AccountResourceEndpoints resources() {
        return StandInServer.current().group(AccountResourceEndpoints.class);
    }

    @Test
    public void changedPetIsBackedUpAndSettingsShowIt() throws Exception {
        MainActivity home = AppFlow.loggedIn(PHONE);
        Pet pet = Pet.made("团子", 1);
        // Revision 1 is the first upload of a freshly made pet.
        backedUp(home, pet, 1);
        home.findViewById(R.id.btn_settings).performClick();
        SettingsActivity settings = AppFlow.next(SettingsActivity.class);
        // Only the start of the status text is compared, so whatever follows the prefix does not
        // matter.
        assertTrue(text(settings.findViewById(R.id.tv_backup_status)).startsWith("上次备份成功"));
    }

    @Test
    public void secondPhoneGetsThePetsAndMergesLaterChanges() throws Exception {
        MainActivity home = AppFlow.loggedIn(PHONE);
        // ready() records the generation on the server before the first backup.
        Pet pet = Pet.made("团子", 2).ready();
        backedUp(home, pet, 1);
        File expression = pet.expressionGenerated();
        // Strips the pet folder and its separator. For example, folder a/X and file
        // a/X/resource_originals/EXP_X/display/000.png give
        // resource_originals/EXP_X/display/000.png.
        String expressionPath = expression.getPath().substring(pet.dir.getPath().length() + 1);
        byte[] expressionBytes = Files.readAllBytes(expression.toPath());
        // The new expression changes the package, so this backup must reach revision 2, the copy
        // the second install has to merge.
        backedUp(home, pet, 2);

        // newInstall empties files, cache, preferences and queued work, while the server keeps
        // what it holds.
        AppFlow.newInstall();
        MainActivity other = AppFlow.loggedIn(PHONE);
        // The restore is expected under custom_pets plus the plain pet id.
        File restored = new File(app().getFilesDir(), "custom_pets/" + pet.id);
        waitUntil("pet restored onto the shelf", () -> shelfHas(other, restored));
        File merged = new File(restored, expressionPath);
        // runWork always returns true, so the && only makes each poll run the queued work before
        // it checks the file.
        waitUntil("newer server copy merged", () -> AppFlow.runWork() && merged.isFile());
        // Every path that entity() recorded for the pet's originals must come back on the second
        // install.
        for (String original : pet.originals) assertTrue(original, new File(restored, original).isFile());
        assertArrayEquals(expressionBytes, Files.readAllBytes(merged.toPath()));
    }

    /**
     * A pet made with the creator and backed up, on a new install of the same account: on the shelf
     * with phone 1's thumbnail, summoned it plays phone 1's frames, and the cover that came after
     * its generation arrives with the refresh, its actions still as on phone 1.
     */
    @Test
    public void secondPhoneGetsACreatedPetWhole() throws Exception {
        MainActivity home = AppFlow.loggedIn(PHONE);
        File dir = CustomPetDetailActivity.getPetRoot(CreatorFlow.quickMake(home));
        String id = PetIdentity.of(dir), user = UserSessionManager.getInstance().getSessionSnapshot().name;
        // The wait ends only when the cover is confirmed, a revision exists and nothing is left
        // pending. The server copy then includes the cover.
        waitUntil("late cover backed up", () -> coverBackedUp(dir, id, user));
        // The cover's path is built from the private_cover entity_id in
        // private_asset_semantics.json and points at its first display frame, 000.webp.
        String cover = "resource_originals/" + new JSONObject(new String(Files.readAllBytes(new File(dir,
                "private_asset_semantics.json").toPath()), StandardCharsets.UTF_8)).getJSONObject("private_cover")
                .getString("entity_id") + "/display/000.webp";
        byte[] coverBytes = Files.readAllBytes(new File(dir, cover).toPath());
        Bitmap thumbnail = BitmapFactory.decodeFile(PetMediaFiles.preview(dir).getPath());
        // A TreeMap keeps the actions sorted by folder name, so the later comparison walks them in
        // a fixed order.
        Map<String, List<Bitmap>> frames = new TreeMap<>();
        for (File action : new File(dir, "actions").listFiles()) frames.put(action.getName(), frames(action));
        // Phone 1's refresh is waited out before its install is wiped.
        waitUntil("refresh idle", () -> text(home.findViewById(R.id.btn_refresh)).equals("同步宠物"));

        AppFlow.newInstall();
        MainActivity other = AppFlow.loggedIn(PHONE);
        File restored = new File(app().getFilesDir(), "custom_pets/" + id);
        waitUntil("pet restored onto the shelf", () -> shelfHas(other, restored));
        File preview = PetMediaFiles.preview(restored);
        // sameAs compares the decoded pixels, not the file bytes.
        assertTrue("phone 1's thumbnail", preview != null && BitmapFactory.decodeFile(preview.getPath()).sameAs(thumbnail));
        // The display name is read from settings for the restored folder, because the restore sets
        // it, not the test.
        openShelfPet(other, PetSettings.getInstance(app()).getCustomPetNameFor(restored.getAbsolutePath()));
        // After the clear, the next started service captured is this summon.
        shadowOf(app()).clearStartedServices(); // phone 1's summons
        other.findViewById(R.id.btn_start_pet).performClick();
        waitUntil("pet summoned", () -> shadowOf(app()).peekNextStartedService() != null);
        // Robolectric only records started services, so the service is built from the captured
        // intent and is created and started by hand.
        Robolectric.buildService(FloatingWindowService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        Map<String, List<Bitmap>> idle = Collections.singletonMap("ACT_IDLE_NORMAL", frames.get("ACT_IDLE_NORMAL"));
        // PetJobsTest.shown gets only phone 1's idle frames, and the wait passes once it yields
        // that action's name.
        waitUntil("phone 1's idle frames played", () -> PetJobsTest.shown(idle).equals("ACT_IDLE_NORMAL"));
        // The refresh on the second install brings in the cover that phone 1 backed up after
        // generating the pet.
        refresh(other);
        waitUntil("later cover merged", () -> AppFlow.runWork() && new File(restored, cover).isFile());
        assertArrayEquals(coverBytes, Files.readAllBytes(new File(restored, cover).toPath()));
        for (Map.Entry<String, List<Bitmap>> action : frames.entrySet()) {
            // Frames are compared by count and then pixel by pixel, in sorted file-name order.
            List<Bitmap> copy = frames(new File(restored, "actions/" + action.getKey()));
            assertEquals(action.getKey(), action.getValue().size(), copy.size());
            for (int i = 0; i < copy.size(); i++) assertTrue(action.getKey() + i, copy.get(i).sameAs(action.getValue().get(i)));
        }
    }

    @Test
    public void deletingAPetRemovesTheServerCopy() throws Exception {
        MainActivity home = AppFlow.loggedIn(PHONE);
        Pet pet = Pet.made("团子", 3).ready();
        backedUp(home, pet, 1);
        // openManage taps the pet twice. The delete button then opens a confirmation, and its
        // positive button is tapped on the next line.
        openManage(home, "团子").findViewById(R.id.btn_manage_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A null owner means the server no longer holds the pet.
        waitUntil("server copy gone", () -> AppFlow.runWork() && resources().ownerOf(pet.id) == null);
        assertFalse(pet.dir.exists());
        // A later refresh must not put the deleted pet back on the shelf from the server.
        refresh(home);
        waitUntil("refresh done", () -> text(home.findViewById(R.id.btn_refresh)).equals("同步宠物"));
        assertFalse(shelfHas(home, pet.dir));
    }

    @Test
    public void sharedPetSendsItsChanges() throws Exception {
        MainActivity home = AppFlow.loggedIn(PHONE);
        // Unlike the other tests, this pet is not recorded as ready before the share.
        Pet pet = Pet.made("团子", 4);
        refresh(home);
        openShelfPet(home, "团子");
        home.findViewById(R.id.btn_share).performClick();
        // Picks the first entry of the share list dialog.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShareSyncEndpoints share = StandInServer.current().group(ShareSyncEndpoints.class);
        // sync_watermark.txt appears once the shared pet has synced, and its modification time is
        // the baseline that later changes are measured against.
        waitUntil("shared and synced", () -> AppFlow.runWork() && new File(pet.dir, "sync_watermark.txt").isFile());
        assertTrue(share.get(pet.id).files.containsKey("share_manifest.json"));
        byte[] sticker = "sticker".getBytes(StandardCharsets.UTF_8);
        File changed = new File(pet.dir, "images/IMG_" + pet.id + ".png");
        Pet.write(changed, sticker);
        // For example, with the watermark at 10.000 s the image is set to 12.000 s. Even when both
        // times are cut to whole seconds, the image stays strictly newer.
        changed.setLastModified(new File(pet.dir, "sync_watermark.txt").lastModified() + 2000); // file systems keeping whole seconds
        // A zero interval lets a new SMS code be requested at once, since this account already
        // asked for one at login.
        StandInServer.current().group(standin.BmobEndpoints.class).smsIntervalMs = 0;
        // After the logout and a login to the same account, the changed image is expected to reach
        // the shared copy.
        AppFlow.loginBySms(AppFlow.logout(home), PHONE);
        waitUntil("change sent", () -> AppFlow.runWork() && share.get(pet.id).files.containsKey("images/IMG_" + pet.id + ".png"));
    }

    @Test
    public void backupQueuedBeforeALogoutStaysWithItsAccount() throws Exception {
        MainActivity home = AppFlow.loggedIn(PHONE);
        Pet pet = Pet.made("团子", 5);
        refresh(home);
        // backups() lists work tagged with PetCloudBackupWorker's class name, so a non-empty list
        // means this account's backup was queued before the logout.
        waitUntil("backup queued", () -> !backups().isEmpty());
        StandInServer.current().group(standin.BmobEndpoints.class).smsIntervalMs = 0;
        MainActivity other = AppFlow.loginBySms(AppFlow.logout(home), "13800006666");
        refresh(other);
        // Every backup must be finished and the refresh idle before the check. The queued backup
        // must not have uploaded under the second account.
        waitUntil("other account synced", () -> AppFlow.runWork() && backups().stream().allMatch(w -> w.getState().isFinished())
                && text(other.findViewById(R.id.btn_refresh)).equals("同步宠物"));
        assertNull(resources().ownerOf(pet.id));
        AppFlow.loginBySms(AppFlow.logout(other), PHONE);
        // Back on the first account, the queued backup makes the first upload, revision 1.
        waitUntil("backup under its own account", () -> AppFlow.runWork() && resources().revision(pet.id) == 1);
        // The owner must be the account that made the pet, not the account that was signed in
        // meanwhile.
        assertEquals(pet.user, resources().ownerOf(pet.id));
    }

    // ---- the user's taps on the home screen ----

    /** The refresh, then the backup work run until the server holds that revision of the pet. */
    private static void backedUp(MainActivity home, Pet pet, long revision) {
        refresh(home);
        waitUntil("backup " + revision, () -> AppFlow.runWork() && resources().revision(pet.id) == revision);
    }

    /**
     * Waits for the refresh button's idle label before tapping, then idles the main looper so the
     * work posted by the click starts.
     */
    private static void refresh(MainActivity home) {
        waitUntil("refresh idle", () -> text(home.findViewById(R.id.btn_refresh)).equals("同步宠物"));
        home.findViewById(R.id.btn_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The creator's late cover applied to the pet and the package holding it on the server. */
    private static boolean coverBackedUp(File dir, String petId, String user) {
        try {
            // The && order runs the queued work only once the cover status is confirmed, and it
            // checks pending uploads only after a revision exists.
            return "confirmed".equals(AiCoverStore.read(app(), dir, user).optString("status")) && AppFlow.runWork()
                    && resources().revision(petId) > 0 && !AccountResourceClient.store(app(), user, petId).hasPending();
        } catch (Exception e) {
            // BooleanSupplier cannot throw checked exceptions, so failures surface as
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    /** The frames of an action folder, in order. */
    private static List<Bitmap> frames(File action) {
        List<Bitmap> frames = new ArrayList<>();
        // Only .webp names are kept, so a manifest.json in the action folder is skipped.
        String[] names = action.list((folder, name) -> name.endsWith(".webp"));
        // Sorting by name puts 001.webp before 002.webp, which is the playback order the test
        // compares.
        Arrays.sort(names);
        for (String name : names) frames.add(BitmapFactory.decodeFile(new File(action, name).getPath()));
        return frames;
    }

    private static java.util.List<androidx.work.WorkInfo> backups() {
        try {
            // get() blocks on the query's future until WorkManager answers.
            return androidx.work.WorkManager.getInstance(app()).getWorkInfosByTag(PetCloudBackupWorker.class.getName()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Both the settings entry for the folder and a visible shelf cell with its name are required.
     */
    private static boolean shelfHas(MainActivity home, File dir) {
        return PetSettings.getInstance(app()).containsCustomPetDir(dir.getAbsolutePath())
                && cell(home, PetSettings.getInstance(app()).getCustomPetNameFor(dir.getAbsolutePath())) != null;
    }

    private static View cell(MainActivity home, String name) {
        ViewGroup shelf = home.findViewById(R.id.pet_shelf);
        for (int i = 0; i < shelf.getChildCount(); i++) {
            // Returns the first cell whose thumbnail name matches, and null if none does.
            if (name.equals(text(shelf.getChildAt(i).findViewById(R.id.tv_pet_thumb_name)))) return shelf.getChildAt(i);
        }
        return null;
    }

    /** Selects the shelf pet named name. */
    private static void openShelfPet(MainActivity home, String name) {
        waitUntil("pet on the shelf", () -> cell(home, name) != null);
        cell(home, name).performClick();
        // The wait treats full alpha on the cell as the selected state.
        waitUntil("pet selected", () -> cell(home, name) != null && cell(home, name).getAlpha() == 1f);
    }

    /** The management sheet of the shelf pet named name (a tap on the selected pet). */
    private static android.app.Dialog openManage(MainActivity home, String name) {
        openShelfPet(home, name);
        // A second tap on the already selected pet opens the management sheet.
        cell(home, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A custom pet as the creator leaves one for the signed-in user: its package with the server's
     * ids and the originals of the generation saved through AccountResourceOriginals.saveReady,
     * its account relation, on the console under its name.
     */
    static final class Pet {
        /**
         * For example, n=1 and account name u give PET_1_u.
         */
        final String id;
        /**
         * Entity id of the pet's base appearance, AST_ plus the id.
         */
        final String base;
        final File dir;
        final String user;
        /**
         * Relative paths of the originals, appended by entity() in call order, so the last entry
         * is always the newest one.
         */
        final java.util.List<String> originals = new java.util.ArrayList<>();
        /**
         * Set by made() and read by ready() when the generation is recorded on the server.
         */
        JSONObject authority;

        private Pet(String id, File dir, String user) {
            this.id = id;
            this.base = "AST_" + id;
            this.dir = dir;
            this.user = user;
        }

        static Pet made(String name, int n) throws Exception {
            // The returned token is ignored, and the call only waits until the token is stored.
            AppFlow.appSessionToken(); // the creator's session: a token arriving later would end it
            PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
            String id = "PET_" + n + "_" + account.name;
            // The folder name comes from AssetIds.importedPetDirName, not from the plain id.
            Pet pet = new Pet(id, new File(app().getFilesDir(), "custom_pets/" + AssetIds.importedPetDirName(id)), account.name);
            String act = "ACTN_" + id;
            // Three one-colour PNGs: one still used for the preview and the transparent base, and
            // two idle frames.
            byte[] still = CreatedPet.png(0x2E9E4F);
            byte[][] frames = {CreatedPet.png(0x3366CC), CreatedPet.png(0xD8412F)};
            // entity_ids maps the idle role to its action id, and both pet.json and the co-create
            // manifest reuse it.
            JSONObject ids = new JSONObject().put("schema_version", 1).put("pet_id", id).put("base_asset_id", pet.base)
                    .put("action_ids", new JSONObject().put("ACT_IDLE_NORMAL", act));
            JSONObject actionFiles = new JSONObject().put("dir", "actions/ACT_IDLE_NORMAL");
            for (String image : new String[]{"preview.webp", "base_transparent.webp"}) write(new File(pet.dir, image), still);
            write(new File(pet.dir, "actions/ACT_IDLE_NORMAL/001.webp"), frames[0]);
            write(new File(pet.dir, "actions/ACT_IDLE_NORMAL/002.webp"), frames[1]);
            write(new File(pet.dir, "actions/ACT_IDLE_NORMAL/manifest.json"), new JSONObject().put("id", act)
                    .put("action_id", act).put("role", "ACT_IDLE_NORMAL").put("base_asset_id", pet.base)
                    .put("status", "active").put("files", actionFiles));
            write(new File(pet.dir, "pet.json"), new JSONObject().put("id", id).put("name", "自定义桌宠")
                    .put("preview", "preview.webp").put("entity_ids", ids).put("default_asset_id", pet.base));
            // The co-create manifest names the signed-in account as creator and only owner, with
            // one active idle action.
            JSONObject co = new JSONObject().put("pet_id", id).put("entity_ids", ids).put("default_asset_id", pet.base)
                    .put("creator_user_id", account.name).put("allow_co_create", true)
                    .put("owners", new JSONArray().put(new JSONObject().put("user_id", account.name).put("role", "creator")))
                    .put("image_assets", new JSONArray()).put("actions", new JSONArray().put(new JSONObject()
                            .put("id", act).put("role", "ACT_IDLE_NORMAL").put("name", "ACT_IDLE_NORMAL")
                            .put("status", "active").put("base_asset_id", pet.base).put("files", actionFiles)));
            write(new File(pet.dir, "co_create_manifest.json"), co);
            // The entity() calls record resource_originals/AST_id/display/000.png, then
            // resource_originals/ACTN_id/frames/000.png and 001.png.
            JSONObject delivery = pet.delivery(ids, new JSONObject[]{
                    pet.entity(pet.base, "appearance", "display", still),
                    pet.entity(act, "action", "frames", frames)}, "interaction_action")
                    .put("base_transparent_base64", base64(still))
                    .put("action_frames", new JSONObject().put("ACT_IDLE_NORMAL",
                            new JSONArray().put(base64(frames[0])).put(base64(frames[1]))));
            // saveReady gets the delivery with both entities, the base64 images and the session
            // record of the signed-in account.
            AccountResourceOriginals.saveReady(app(), pet.dir, delivery, account);
            // projection_hash is the SHA-256 of the still, and semantics_hash is the SHA-256 of
            // the first frame.
            pet.authority = new JSONObject().put("entity_ids", ids).put("projection_hash", sha(still))
                    .put("semantics_hash", sha(frames[0])).put("artifact_originals", delivery.get("artifact_originals"))
                    .put("artifact_semantics", delivery.get("artifact_semantics"));
            AccountDataStore.upsertPetRelation(app(), co, "creator", "generated");
            PetSettings settings = PetSettings.getInstance(app());
            // The folder is promoted into settings and given the display name, so it appears on
            // the shelf under that name.
            settings.promoteCustomPetDir(pet.dir.getAbsolutePath());
            settings.setCustomPetDisplayName(pet.dir.getAbsolutePath(), name);
            return pet;
        }

        /** The generation's record on the server: the pet is in the account's ready catalog. */
        Pet ready() throws Exception {
            // Uses authority from made(). Pet's constructor is private and made() sets authority,
            // so it is always present here.
            resources().recordReady(user, id, authority);
            return this;
        }

        /** An expression generated on the detail screen: its original saved; the original's file. */
        File expressionGenerated() throws Exception {
            String expression = "EXP_" + id;
            byte[] image = ("expression " + id).getBytes(StandardCharsets.UTF_8);
            JSONObject ids = new JSONObject().put("schema_version", 1).put("pet_id", id).put("base_asset_id", base)
                    .put("action_ids", new JSONObject());
            JSONObject delivery = delivery(ids, new JSONObject[]{entity(expression, "expression", "display", image)},
                    "expression_static").put("image_id", expression).put("image_base64", base64(image));
            AccountResourceOriginals.saveReady(app(), dir, delivery, UserSessionManager.getInstance().getSessionSnapshot());
            // entity() has just appended resource_originals/EXP_id/display/000.png, so the last
            // original is this expression's file.
            return new File(dir, originals.get(originals.size() - 1));
        }

        private JSONObject entity(String entityId, String kind, String group, byte[]... files) throws Exception {
            JSONArray descriptors = new JSONArray();
            for (int i = 0; i < files.length; i++) {
                descriptors.put(new JSONObject().put("byte_length", files[i].length).put("byte_sha256", sha(files[i]))
                        .put("mime_type", "image/png"));
                // %03d numbers the files 000, 001 and so on within the group folder.
                originals.add(String.format("resource_originals/%s/%s/%03d.png", entityId, group, i));
            }
            return new JSONObject().put("entity_id", entityId).put("kind", kind).put("appearance_id", base)
                    .put("parent_entity_id", "").put("files", new JSONObject().put(group, descriptors));
        }

        private JSONObject delivery(JSONObject ids, JSONObject[] entities, String otherUsage) throws Exception {
            JSONArray semantics = new JSONArray();
            for (JSONObject entity : entities) {
                String entityId = entity.getString("entity_id");
                semantics.put(new JSONObject().put("entity_id", entityId)
                        .put("usage", entityId.equals(base) ? "appearance" : otherUsage)
                        .put("appearance_id", base).put("parent_entity_id", ""));
            }
            return new JSONObject().put("entity_ids", ids)
                    .put("artifact_originals", new JSONObject().put("schema_version", 1).put("pet_id", id)
                            .put("content_authority", "server").put("entities", new JSONArray(java.util.Arrays.asList(entities))))
                    .put("artifact_semantics", new JSONObject().put("schema_version", 1).put("pet_id", id)
                            .put("entities", semantics));
        }

        static void write(File file, Object content) throws Exception {
            file.getParentFile().mkdirs();
            // A byte[] is written as is. Anything else, such as a JSONObject, is written as its
            // toString in UTF-8.
            Files.write(file.toPath(), content instanceof byte[] ? (byte[]) content
                    : content.toString().getBytes(StandardCharsets.UTF_8));
        }

        static String base64(byte[] bytes) {
            // NO_WRAP keeps the encoding on one line, with no line breaks inside the JSON string.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }

        static String sha(byte[] bytes) throws Exception {
            StringBuilder hex = new StringBuilder();
            // %02x formats a negative byte unsigned, so -1 becomes ff. The result is 64 lowercase
            // hex digits.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        }
    }
}
