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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.testing.CreatorFlow;
import com.example.jishu_yanzheng.ui.CustomPetActivity;
import com.example.jishu_yanzheng.ui.CustomPetDetailActivity;
import com.example.jishu_yanzheng.ui.FloatingWindowService;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.ywc.AMi.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.AccountResourceEndpoints;
import standin.StandInServer;

/** Creating a pet from photos (issue 7), each job from the program's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePetJobsTest {
    private static final String PHONE = "13900000007";
    private static final int RED = 0xFFD8412F;
    private static final int GREEN = 0xFF2E9E4F;

    @Before
    public void setUp() throws Exception {
        AppFlow.start();
    }

    @After
    public void tearDown() throws Exception {
        AppFlow.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home, logged in, "create a pet": the creator, which opens the photo picker by itself. */
    private static ActivityController<CustomPetActivity> openCreator() throws Exception {
        return CreatorFlow.openCreator(AppFlow.loggedIn(PHONE));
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
        Intent detail = delivered = AppFlow.awaitStarted(CustomPetDetailActivity.class);
        assertTrue(detail.getBooleanExtra("summon_after_detail_display", false));
        File dir = new File(detail.getStringExtra("extra_package_dir"));
        assertEquals(new File(AppFlow.app().getFilesDir(), "custom_pets"), dir.getParentFile());
        return dir;
    }

    private static JSONObject json(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The package as the app validated it: images, frames, ids and originals; on the shelf and in the account. */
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
                .petsOf(com.example.jishu_yanzheng.config.UserSessionManager.getInstance().getSessionSnapshot().userId)
                .contains(petId));
        // The host runs the backup the creator queued (sync job 1).
        AppFlow.waitUntil("backed up", () -> AppFlow.runWork()
                && StandInServer.current().group(AccountResourceEndpoints.class).revision(petId) == 1);
    }

    private static Bitmap slotBitmap(Activity creator, int id) {
        android.graphics.drawable.Drawable d = ((ImageView) creator.findViewById(id)).getDrawable();
        return d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap() : null;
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
        creator.findViewById(R.id.btn_one_click_generate).performClick();
        View grid = creator.findViewById(R.id.stage_grid_root);
        AppFlow.waitUntil("candidates", () -> withText(grid, "Q版") != null);
        // Candidate 2 (chibi) comes from the second photo.
        ((View) withText(grid, "Q版").getParent()).performClick();
        idle();
        creator.findViewById(R.id.btn_stage_use).performClick();
        File dir = deliveredPackage();
        assertPetPackage(dir);
        Bitmap base = BitmapFactory.decodeFile(new File(dir, "base_transparent.webp").getPath());
        int c = base.getPixel(base.getWidth() / 2, base.getHeight() * 2 / 3);
        assertTrue(Integer.toHexString(c), Color.green(c) > 120 && Color.red(c) < 100 && Color.alpha(c) == 255);
        assertEquals(0, Color.alpha(base.getPixel(2, 2)));
        assertTrue(creator.isFinishing());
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
}
