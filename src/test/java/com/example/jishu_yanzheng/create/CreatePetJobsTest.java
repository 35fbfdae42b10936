package com.example.jishu_yanzheng.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.example.jishu_yanzheng.testing.CreatorFlow.photo;
import static com.example.jishu_yanzheng.testing.CreatorFlow.pick;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.testing.CreatorFlow;
import com.example.jishu_yanzheng.ui.CustomPetActivity;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.ui.CustomPetDetailActivity;
import com.example.jishu_yanzheng.ui.FloatingWindowService;
import com.example.jishu_yanzheng.ui.GuideActivity;
import com.example.jishu_yanzheng.ui.LoginActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.ywc.AMi.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountResourceEndpoints;
import standin.CheckinEndpoints;
import standin.GenerationEndpoints;
import standin.StandInServer;

/** Creating a pet from photos, each job from the program's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePetJobsTest {
    private static final String PHONE = "13900000007";
    private static final int RED = 0xFFD8412F;
    private static final int GREEN = 0xFF2E9E4F;

    @Rule
    public final TestRule app = AppFlow.rule();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity home;

    /** Home, logged in, "create a pet": the creator, which opens the photo picker by itself. */
    private static ActivityController<CustomPetActivity> openCreator() throws Exception {
        home = AppFlow.loggedIn(PHONE);
        return CreatorFlow.openCreator(home);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Intent delivered;

    /** The delivered package: the detail screen the creator opened names it. */
    private static File deliveredPackage() {
        return packageOf(delivered = AppFlow.awaitStarted(CustomPetDetailActivity.class));
    }

    private static File packageOf(Intent detail) {
        assertTrue(detail.getBooleanExtra("summon_after_detail_display", false));
        File dir = new File(detail.getStringExtra("extra_package_dir"));
        assertEquals(new File(AppFlow.app().getFilesDir(), "custom_pets"), dir.getParentFile());
        return dir;
    }

    private static JSONObject json(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(file.getName(), e);
        }
    }

    /** The package as the app validated it: images, frames, ids, originals, cover; on the shelf and in the account. */
    private static void assertPetPackage(File dir) throws Exception {
        String petId = json(new File(dir, "pet.json")).getString("id");
        assertEquals("pet_cache_" + petId, dir.getName());
        assertEquals(petId, json(new File(dir, "co_create_manifest.json")).getString("pet_id"));
        for (String name : new String[]{"preview.webp", "base_transparent.webp", "illustration.webp",
                "resource_originals/manifest.json", "actions/ACT_IDLE_NORMAL/manifest.json"}) {
            assertTrue(name, new File(dir, name).length() > 0);
        }
        assertEquals(12, new File(dir, "actions/ACT_IDLE_NORMAL").list().length);
        assertTrue(PetSettings.getInstance(AppFlow.app()).loadCustomPetDirs().contains(dir.getAbsolutePath()));
        assertTrue(StandInServer.current().group(AccountResourceEndpoints.class)
                .petsOf(UserSessionManager.getInstance().getSessionSnapshot().userId)
                .contains(petId));
        // The host runs the backup the creator queued.
        AppFlow.waitUntil("backed up", () -> AppFlow.runWork()
                && StandInServer.current().group(AccountResourceEndpoints.class).revision(petId) >= 1);
        // The late cover comes (its poll ends with it, so no work of the test runs on afterwards).
        AppFlow.waitUntil("late cover", () -> new File(dir, "private_asset_semantics.json").isFile());
    }

    private static Bitmap slotBitmap(Activity creator, int id) {
        android.graphics.drawable.Drawable d = ((ImageView) creator.findViewById(id)).getDrawable();
        return d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap() : null;
    }

    /** The login gate stays: logged out, "create a pet" asks for the login, and so does a creator the system restores. */
    @Test
    public void creatorNeedsTheLogin() throws Exception {
        AppFlow.launch();
        AppFlow.agreePrivacy();
        AppFlow.passGuide(AppFlow.next(GuideActivity.class));
        MainActivity home = AppFlow.next(MainActivity.class);
        AppFlow.awaitStarted(LoginActivity.class);
        home.findViewById(R.id.btn_custom_pet).performClick();
        AppFlow.awaitStarted(LoginActivity.class);
        CustomPetActivity creator = AppFlow.open(CustomPetActivity.class, new Intent(AppFlow.app(), CustomPetActivity.class)).get();
        assertTrue(creator.isFinishing());
        assertEquals("请先登录，再制作桌宠", ShadowToast.getTextOfLatestToast());
        AppFlow.awaitStarted(LoginActivity.class);
    }

    /** Job: open the creator and pick one to three photos; a photo can be taken out again. */
    @Test
    public void openCreatorAndPickPhotos() throws Exception {
        CustomPetActivity creator = openCreator().get();
        pick(creator, photo("a", RED));
        creator.findViewById(R.id.card_image_slot_2).performClick();
        pick(creator, photo("b", GREEN));
        creator.findViewById(R.id.card_image_slot_3).performClick();
        pick(creator, photo("c", RED));
        for (int id : new int[]{R.id.iv_image_slot_1, R.id.iv_image_slot_2, R.id.iv_image_slot_3}) {
            assertNotNull(slotBitmap(creator, id));
        }
        creator.findViewById(R.id.btn_remove_image_slot_2).performClick();
        idle();
        assertNull(slotBitmap(creator, R.id.iv_image_slot_2));
        assertNotNull(slotBitmap(creator, R.id.iv_image_slot_3));
        assertTrue(creator.findViewById(R.id.btn_one_click_generate).isEnabled());
    }

    /** Job: two-stage generation: candidates cut from the photos, one chosen, the pet made from it. */
    @Test
    public void twoStageGenerationMakesThePet() throws Exception {
        CustomPetActivity creator = openCreator().get();
        pick(creator, photo("a", RED));
        creator.findViewById(R.id.card_image_slot_2).performClick();
        pick(creator, photo("b", GREEN));
        // Candidate 2 (chibi) comes from the second photo.
        generateAndUse(creator, "Q版");
        Intent detail = AppFlow.awaitStarted(CustomPetDetailActivity.class);
        File dir = packageOf(detail);
        assertPetPackage(dir);
        assertTrue(creator.isFinishing());
        // The detail screen shows the new pet and summons it: it plays as the desktop pet.
        AppFlow.open(CustomPetDetailActivity.class, detail);
        AppFlow.waitUntil("desktop pet started", () -> shadowOf(AppFlow.app()).peekNextStartedService() != null);
        Intent start = shadowOf(AppFlow.app()).getNextStartedService();
        org.robolectric.Robolectric.buildService(FloatingWindowService.class, start).create().startCommand(0, 1);
        String user = UserSessionManager.getInstance().getSessionSnapshot().name;
        String petId = json(new File(dir, "pet.json")).getString("id");
        AppFlow.waitUntil("pet shown", () -> FloatingWindowService.isPetVisible(user, petId));
        // Back home, the shelf holds it.
        AppFlow.comeBack(home);
        AppFlow.waitUntil("pet on the shelf", () -> withText(home.findViewById(R.id.pet_shelf), "我的桌宠") != null);
        Bitmap base = BitmapFactory.decodeFile(new File(dir, "base_transparent.webp").getPath());
        int c = base.getPixel(base.getWidth() / 2, base.getHeight() * 2 / 3);
        assertTrue(Integer.toHexString(c), Color.green(c) > 120 && Color.red(c) < 100 && Color.alpha(c) == 255);
        assertEquals(0, Color.alpha(base.getPixel(2, 2)));
    }

    /** Job: one-tap quick make from the quick entry the creator shows for a photo it holds. */
    @Test
    public void quickMakeFromTheQuickEntry() throws Exception {
        ActivityController<CustomPetActivity> controller = openCreator();
        pick(controller.get(), photo("a", GREEN));
        // A configuration change re-creates the screen, which restores the photo with the quick entry.
        CustomPetActivity creator = controller.recreate().get();
        idle();
        assertTrue(creator.findViewById(R.id.ll_quick_entry).isShown());
        creator.findViewById(R.id.btn_quick_make).performClick();
        File dir = deliveredPackage();
        assertPetPackage(dir);
        // One tap asks for 3-second actions: the server's idle timing adds up to that.
        int total = 0;
        for (int i = 0; i < 11; i++) total += json(new File(dir, "app_idle_metadata.json")).getJSONArray("durations_ms").getInt(i);
        assertTrue(String.valueOf(total), total > 2900 && total <= 3000);
        // The detail screen the creator opened shows the pet, then summons it to the desktop.
        AppFlow.open(CustomPetDetailActivity.class, delivered);
        AppFlow.waitUntil("summoned", () -> shadowOf(AppFlow.app()).peekNextStartedService() != null);
        assertEquals(FloatingWindowService.class.getName(), shadowOf(AppFlow.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(dir.getAbsolutePath(), PetSettings.getInstance(creator).getSelectedCustomPetPackageDir());
    }

    /** 一键生成, then the candidate of that label chosen and used. */
    private static void generateAndUse(CustomPetActivity creator, String candidate) {
        creator.findViewById(R.id.btn_one_click_generate).performClick();
        View grid = creator.findViewById(R.id.stage_grid_root);
        AppFlow.waitUntil("candidates", () -> withText(grid, candidate) != null);
        ((View) withText(grid, candidate).getParent()).performClick();
        idle();
        creator.findViewById(R.id.btn_stage_use).performClick();
    }

    /** Photo picked, candidates made, the first one taken: the full generation has started. */
    private static void startFullGeneration(CustomPetActivity creator) throws Exception {
        pick(creator, photo("a", RED));
        generateAndUse(creator, "保留原样");
        AppFlow.waitUntil("job started", () -> !creatorPrefs().getString("active_job_id", "").isEmpty()
                && "full_running".equals(creatorPrefs().getString("generation_phase", "")));
    }

    private static android.content.SharedPreferences creatorPrefs() {
        return AppFlow.app().getSharedPreferences("custom_pet_creator", 0);
    }

    /** Job: resume after the screen went away: left while making, opened again, the pet still comes. */
    @Test
    public void resumeAfterTheScreenWentAway() throws Exception {
        ActivityController<CustomPetActivity> first = openCreator();
        startFullGeneration(first.get());
        first.get().findViewById(R.id.iv_back).performClick();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        MainActivity home = AppFlow.open(MainActivity.class, new Intent(AppFlow.app(), MainActivity.class)).get();
        home.findViewById(R.id.btn_custom_pet).performClick();
        CustomPetActivity again = AppFlow.open(CustomPetActivity.class, AppFlow.awaitStarted(CustomPetActivity.class)).get();
        assertTrue(again.findViewById(R.id.generation_stage_panel).isShown());
        AppFlow.waitUntil("delivered", again::isFinishing);
        String dir = PetSettings.getInstance(AppFlow.app()).loadCustomPetDirs().get(0);
        assertPetPackage(new File(dir));
    }

    /** Job: resume after the process went away: the new process's creator polls the saved job on. */
    @Test
    public void resumeAfterTheProcessWentAway() throws Exception {
        ActivityController<CustomPetActivity> first = openCreator();
        startFullGeneration(first.get());
        String job = creatorPrefs().getString("active_job_id", "");
        first.pause().stop();
        AppFlow.newProcess();
        MainActivity home = AppFlow.launch();
        home.findViewById(R.id.btn_custom_pet).performClick();
        AppFlow.open(CustomPetActivity.class, AppFlow.awaitStarted(CustomPetActivity.class));
        File dir = deliveredPackage();
        assertPetPackage(dir);
        assertEquals(job, creatorPrefs().getString("pending_delivery_job_id", job));
    }

    private static void tapInLatestDialog(String text) {
        View button = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        idle();
    }

    private static GenerationEndpoints generation() {
        return StandInServer.current().group(GenerationEndpoints.class);
    }

    /** Job: cancel; while the service is down the server cancel waits, and is sent again until acknowledged. */
    @Test
    public void cancelIsRetriedUntilTheServerAcknowledges() throws Exception {
        CustomPetActivity creator = openCreator().get();
        startFullGeneration(creator);
        String job = creatorPrefs().getString("active_job_id", "");
        generation().unavailable = true;
        creator.findViewById(R.id.btn_stage_cancel).performClick();
        idle();
        tapInLatestDialog("取消生成");
        AppFlow.waitUntil("refused cancel", () -> ShadowLog.getLogsForTag("CustomPetActivity").stream().anyMatch(
                l -> l.msg.startsWith("server generation cancel requested. jobId=" + job) && l.msg.contains("code=503")));
        assertEquals(job, creatorPrefs().getString("pending_cancel_job_id", ""));
        assertEquals("complete_pending_confirmation", generation().jobStatus(job));
        assertTrue(creator.isFinishing());
        // The service is back; the next time the user opens the creator it sends the cancel again.
        generation().unavailable = false;
        MainActivity home = AppFlow.open(MainActivity.class, AppFlow.awaitStarted(MainActivity.class)).get();
        home.findViewById(R.id.btn_custom_pet).performClick();
        AppFlow.open(CustomPetActivity.class, AppFlow.awaitStarted(CustomPetActivity.class));
        AppFlow.waitUntil("cancel acknowledged", () -> creatorPrefs().getString("pending_cancel_job_id", "").isEmpty());
        assertEquals("cancelled", generation().jobStatus(job));
        assertTrue(PetSettings.getInstance(AppFlow.app()).loadCustomPetDirs().isEmpty());
    }

    /** Job: cancel once the app holds the delivery: the home screen's refresh brings no cancelled pet back. */
    @Test
    public void cancelledGenerationStaysOffTheShelf() throws Exception {
        CustomPetActivity creator = openCreator().get();
        startFullGeneration(creator);
        String job = creatorPrefs().getString("active_job_id", "");
        TextView status = creator.findViewById(R.id.tv_custom_pet_status);
        AppFlow.waitUntil("delivery in hand", () -> status.getText().toString().startsWith("图片处理完成"));
        creator.findViewById(R.id.btn_stage_cancel).performClick();
        tapInLatestDialog("取消生成");
        AppFlow.waitUntil("cancelled", () -> "cancelled".equals(generation().jobStatus(job)));
        AppFlow.comeBack(home);
        home.findViewById(R.id.btn_refresh).performClick();
        // The refresh runs on the home screen's account thread: once that is through, nothing came back.
        java.lang.reflect.Field sync = MainActivity.class.getDeclaredField("ACCOUNT_SYNC");
        sync.setAccessible(true);
        java.util.concurrent.Future<?> refreshed = ((java.util.concurrent.ExecutorService) sync.get(null)).submit(() -> { });
        AppFlow.waitUntil("refreshed", refreshed::isDone);
        idle();
        assertTrue(PetSettings.getInstance(AppFlow.app()).loadCustomPetDirs().isEmpty());
    }

    /** Job: quota: past the account's free generations the server refuses; the redeem code is refused too. */
    @Test
    public void quotaRefusalAndRedeemCodeRefused() throws Exception {
        ActivityController<CustomPetActivity> controller = openCreator();
        String user = creditsUsedUp();
        pick(controller.get(), photo("a", RED));
        CustomPetActivity creator = controller.recreate().get();
        idle();
        creator.findViewById(R.id.btn_quick_make).performClick();
        redeemCodeRefused(user);
    }

    /** Job: the same on the two-stage path: 开始生成 at zero credits leads to the redeem code. */
    @Test
    public void twoStageQuotaRefusalLeadsToTheRedeemCode() throws Exception {
        CustomPetActivity creator = openCreator().get();
        String user = creditsUsedUp();
        pick(creator, photo("a", RED));
        withText(creator.getWindow().getDecorView(), "开始生成").performClick();
        redeemCodeRefused(user);
    }

    /** The logged-in account with its free generations used up; its user id. */
    private static String creditsUsedUp() {
        String user = UserSessionManager.getInstance().getSessionSnapshot().userId;
        while (StandInServer.current().group(CheckinEndpoints.class).spend(user)) {
            // the account has used its free generations
        }
        return user;
    }

    /** The redeem dialog: an empty code is refused by the app, a made-up one by the server; no credit, no pet. */
    private static void redeemCodeRefused(String user) {
        AppFlow.waitUntil("redeem dialog", () -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "领取免费次数码") != null);
        tapInLatestDialog("兑换并继续");
        assertEquals("请输入免费次数码", ShadowToast.getTextOfLatestToast());
        android.widget.EditText code = (android.widget.EditText) findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        code.setText("AMI-FREE-2024");
        tapInLatestDialog("兑换并继续");
        AppFlow.waitUntil("redeem answer", () -> "免费次数码不正确".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, StandInServer.current().group(CheckinEndpoints.class).credits(user));
        assertTrue(PetSettings.getInstance(AppFlow.app()).loadCustomPetDirs().isEmpty());
    }

    private static View findEditText(View view) {
        if (view instanceof android.widget.EditText) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Job: the late AI cover, and the happy action that comes after a partial delivery. */
    @Test
    public void lateCoverAndHappyActionAfterPartialDelivery() throws Exception {
        generation().emotionDelayMs = 20000;
        startFullGeneration(openCreator().get());
        File dir = deliveredPackage();
        // While the happy action is awaited, the next pet's candidates are made.
        CustomPetActivity next = CreatorFlow.openCreator(home).get();
        pick(next, photo("b", GREEN));
        next.findViewById(R.id.btn_one_click_generate).performClick();
        AppFlow.waitUntil("next candidates", () -> withText(next.findViewById(R.id.stage_grid_root), "保留原样") != null);
        assertTrue(!new File(dir, "actions/ACT_HAPPY").exists());
        assertPetPackage(dir);
        assertTrue(new File(dir, "actions/ACT_SAY_HELLO/008.webp").isFile());
        assertTrue(!new File(dir, "actions/ACT_HAPPY").exists());
        String cover = json(new File(dir, "private_asset_semantics.json")).getJSONObject("private_cover").getString("entity_id");
        assertTrue(new File(dir, "resource_originals/" + cover + "/display/000.webp").isFile());
        AppFlow.waitUntil("happy action", () -> {
            JSONObject pet = PetIdentity.readJson(new File(dir, "pet.json")); // null while the app rewrites it
            return new File(dir, "actions/ACT_HAPPY/008.webp").isFile() && pet != null
                    && pet.optJSONObject("actions").has("ACT_HAPPY");
        });
    }

    /** Job: a photo with nothing to cut out fails; the failure dialog leads to the support dialog. */
    @Test
    public void failureDialogLeadsToSupport() throws Exception {
        CustomPetActivity creator = openCreator().get();
        Bitmap plain = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        plain.eraseColor(0xFFF3EFE6);
        File file = new File(AppFlow.app().getCacheDir(), "wall.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            plain.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        pick(creator, Uri.fromFile(file));
        creator.findViewById(R.id.btn_one_click_generate).performClick();
        AppFlow.waitUntil("failure dialog", () -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "这次没有做成") != null);
        assertNotNull(withTextPart(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "AMI-N13-"));
        tapInLatestDialog("联系开发者");
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "内测反馈与次数说明"));
        tapInLatestDialog("复制微信");
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                AppFlow.app().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("creator_contact_example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(creator.findViewById(R.id.btn_one_click_generate).isEnabled());
    }

    private static View withTextPart(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withTextPart(((ViewGroup) view).getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }
}
