package com.example.jishu_yanzheng.publication;

import static com.example.jishu_yanzheng.testing.Views.described;
import static com.example.jishu_yanzheng.testing.Views.find;
import static com.example.jishu_yanzheng.testing.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AiCoverStore;
import com.example.jishu_yanzheng.pet.PetJobsTest;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.testing.CreatorDevice;
import com.example.jishu_yanzheng.testing.CreatorFlow;
import com.example.jishu_yanzheng.ui.CustomPetDetailActivity;
import com.example.jishu_yanzheng.ui.FloatingWindowService;
import com.example.jishu_yanzheng.ui.GalleryPetDetailActivity;
import com.example.jishu_yanzheng.ui.ImportedPublicationPlayback;
import com.example.jishu_yanzheng.ui.InteractionPreviewState;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.ywc.AMi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.ShareSyncEndpoints;
import standin.StandInServer;

/** Publishing a custom pet from its detail page, each job from the launcher against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublicationJobsTest {
    private static final String PHONE = "13800009999";
    // Texts of the publication sheet, as the sheet writes them.
    private static final String CONFIRM = "\u786e\u8ba4\u53d1\u5e03", PUBLIC = "\u5df2\u516c\u5f00\u5c55\u793a",
            UNPUBLISHED = "\u5c1a\u672a\u53d1\u5e03";

    @Rule
    public final TestRule app = AppFlow.rule();

    /** Job: publish to Discover through the sheet; the receipt is confirmed and the gallery lists the pet. */
    @Test
    public void publishesThePetToDiscover() throws Exception {
        CustomPetDetailActivity page = newPet();
        String pet = CustomPetDetailActivity.getPetId(page);
        Dialog sheet = publish(page);
        assertFalse(sheet.isShowing());
        assertEquals(PUBLIC, status(page).toString());
        JSONObject item = listed(pet, null);
        assertNotNull("listed in the gallery", item);
        assertEquals(1, item.getLong("publication_revision"));
        JSONObject metadata = gallery("https://gallery.example/v1/gallery/pet/" + pet + "/metadata");
        assertEquals("public", metadata.getString("status"));
        assertTrue(metadata.getJSONObject("publication").getJSONArray("appearances").length() > 0);
    }

    /** Job: the status strip and publish permission follow the server when the user refreshes them. */
    @Test
    public void statusStripFollowsTheServer() throws Exception {
        CustomPetDetailActivity page = publishedPet();
        String pet = CustomPetDetailActivity.getPetId(page);
        assertTrue(page.findViewById(R.id.btn_detail_withdraw).isEnabled());

        CreatorDevice.signIn(PHONE).withdraw(pet);
        page.findViewById(R.id.btn_detail_status).performClick();
        AppFlow.waitUntil("status read again", () -> UNPUBLISHED.contentEquals(status(page)));
        assertFalse(page.findViewById(R.id.btn_detail_withdraw).isEnabled());
        assertTrue(page.findViewById(R.id.btn_detail_publish).isEnabled());
        assertEquals("发布到发现", ((TextView) page.findViewById(R.id.btn_detail_publish)).getText().toString());
    }

    /** Job: withdraw from Discover; a rename re-publishes silently and uploads the package the server lost. */
    @Test
    public void withdrawsAndRepublishesSilently() throws Exception {
        CustomPetDetailActivity page = publishedPet();
        String pet = CustomPetDetailActivity.getPetId(page);

        page.findViewById(R.id.btn_detail_withdraw).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil("withdrawn", () -> UNPUBLISHED.contentEquals(status(page)));
        assertNull(listed(pet, null));

        // Public again; the server has lost the pet's shared package when a rename refreshes the entry.
        publish(page);
        assertTrue(StandInServer.current().group(ShareSyncEndpoints.class).delete(user(), pet));
        page.findViewById(R.id.btn_detail_rename).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(rename.getWindow().getDecorView(), EditText.class)).setText("小绿");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil("package uploaded again and published", () -> {
            try {
                JSONObject item = listed(pet, null);
                return item != null && "小绿".equals(item.getString("pet_name"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("小绿", StandInServer.current().group(ShareSyncEndpoints.class).get(pet).petName);
        AppFlow.waitUntil("public again on the page", () -> PUBLIC.contentEquals(status(page)));
        // That publish has its answer: a withdrawal from another device is what a refresh reads.
        CreatorDevice.signIn(PHONE).withdraw(pet);
        page.findViewById(R.id.btn_detail_status).performClick();
        AppFlow.waitUntil("status read again", () -> UNPUBLISHED.contentEquals(status(page)));
    }

    /** Job: the public title and cover edited from the page: 保存 keeps the published cover, 更换封面 takes the page's own. */
    @Test
    public void editsThePublicTitleAndCover() throws Exception {
        CustomPetDetailActivity page = newPet();
        String pet = CustomPetDetailActivity.getPetId(page);
        AppFlow.waitUntil("late cover applied", () -> "confirmed".equals(coverState(page).optString("status")));
        String aiCover = coverState(page).getString("image_id");
        // Published with the appearance's own image as its cover; the page keeps its AI cover.
        confirm(page, openSheet(page), -1);
        String metadata = "https://gallery.example/v1/gallery/pet/" + pet + "/metadata";
        String cover = gallery(metadata).getJSONObject("publication").getJSONObject("cover").getString("entity_id");
        assertNotEquals(aiCover, cover);

        saveDisplayInfo(page, metadata, "小橙的午后", DialogInterface.BUTTON_POSITIVE);
        JSONObject item = gallery(metadata);
        assertEquals(1, item.getLong("publication_revision"));
        assertEquals(cover, item.optString("cover_asset_id", cover)); // nor an independent public cover

        saveDisplayInfo(page, metadata, "小橙的黄昏", DialogInterface.BUTTON_NEUTRAL);
        item = gallery(metadata);
        assertEquals(2, item.getLong("publication_revision"));
        assertEquals(aiCover, item.getJSONObject("publication").getJSONObject("cover").getString("entity_id"));
    }

    /** The display editor opened from the page, title typed, saved with button; waits for the title in the gallery. */
    private static void saveDisplayInfo(CustomPetDetailActivity page, String metadata, String title, int button) {
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        page.findViewById(R.id.btn_detail_display_info).performClick();
        AppFlow.waitUntil("editor shown", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class) != null);
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(editor.getWindow().getDecorView(), EditText.class)).setText(title);
        editor.getButton(button).performClick();
        AppFlow.waitUntil("saved", () -> !editor.isShowing());
        AppFlow.waitUntil("title saved", () -> {
            try {
                return title.equals(gallery(metadata).optString("display_title"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Job: own topics created, renamed and deleted from the sheet; the pet is published on the chosen one. */
    @Test
    public void publishesOnATopicOfOnesOwn() throws Exception {
        CustomPetDetailActivity page = newPet();
        String pet = CustomPetDetailActivity.getPetId(page);
        Dialog sheet = openSheet(page);
        AppFlow.waitUntil("topic row", () -> text(sheet.getWindow().getDecorView(), "添加主题（可选）").isEnabled());
        text(sheet.getWindow().getDecorView(), "添加主题（可选）").performClick();
        View chooser = await("新建与管理我的主题").getRootView();
        text(chooser, "新建与管理我的主题").performClick();
        View manager = await("新建主题").getRootView();
        for (String name : new String[]{"猫咪日常", "临时"}) {
            text(manager, "新建主题").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            edit(name, "主题已创建");
        }
        AppFlow.waitUntil("rows", () -> described(manager, "删除主题：临时") != null);
        described(manager, "重命名主题：猫咪日常").performClick();
        edit("猫咪的一天", "主题已改名");
        AppFlow.waitUntil("rows", () -> described(manager, "删除主题：临时") != null);
        described(manager, "删除主题：临时").performClick();
        edit(null, "主题已删除");
        AppFlow.waitUntil("list", () -> described(manager, "删除主题：临时") == null && text(manager, "猫咪的一天") != null);
        dialogOf(manager).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        AppFlow.waitUntil("topics listed", () -> text(chooser, "猫咪的一天") != null);
        assertNull(text(chooser, "临时"));
        text(chooser, "猫咪的一天").performClick();
        dialogOf(chooser).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil("topic staged", () -> text(sheet.getWindow().getDecorView(), "主题 · 猫咪的一天") != null);
        confirm(page, sheet, 0);
        JSONArray topics = gallery("https://api.example/v1/gallery/topics").getJSONArray("topics");
        String topic = null;
        for (int i = 0; i < topics.length(); i++) {
            if ("猫咪的一天".equals(topics.getJSONObject(i).getString("name"))) topic = topics.getJSONObject(i).getString("topic_id");
        }
        assertNotNull(listed(pet, topic));
    }

    /** Job: a public appearance changed on the page goes to Discover alone, as a quick single-item update. */
    @Test
    public void quickUpdatesOnePublicAppearance() throws Exception {
        CustomPetDetailActivity page = publishedPet();
        String pet = CustomPetDetailActivity.getPetId(page);
        page.findViewById(R.id.btn_detail_body_type).performClick();
        await("已同步到发现");
        View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) find(editor, EditText.class)).setText("小橙新装");
        text(editor, "半身").performClick();
        text(editor, "保存").performClick();
        AppFlow.waitUntil("saved", () -> "体型已保存".equals(ShadowToast.getTextOfLatestToast()));

        page.findViewById(R.id.btn_detail_body_type).performClick();
        await("有更新待同步");
        View update = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "更新到发现");
        assertTrue(update.isEnabled());
        update.performClick();
        await("已同步到发现");
        JSONObject item = gallery("https://gallery.example/v1/gallery/pet/" + pet + "/metadata");
        assertEquals(2, item.getLong("publication_revision"));
        JSONObject appearance = item.getJSONObject("publication").getJSONArray("appearances").getJSONObject(0);
        assertEquals("小橙新装", appearance.getString("name"));
        assertEquals("half", appearance.getString("framing"));
    }

    /** Job: an AI cover made by the service from the selected appearance's own image. */
    @Test
    public void generatesAnAiCoverFromTheAppearance() throws Exception {
        CustomPetDetailActivity page = CreatorFlow.quickMake(AppFlow.loggedIn(PHONE));
        // The creator's late cover is applied first: the pet's cover store follows one job at a time.
        AppFlow.waitUntil("late cover applied", () -> "confirmed".equals(coverState(page).optString("status")));
        String late = coverState(page).optString("job_id");
        page.findViewById(R.id.btn_detail_ai_cover).performClick();
        AppFlow.waitUntil("cover delivered", () -> coverState(page).optBoolean("manual")
                && !"pending".equals(coverState(page).optString("status")));
        JSONObject state = coverState(page);
        assertNotEquals(late, state.getString("job_id"));
        assertTrue(state.toString(), state.optString("image_id").startsWith("cov_"));
        // The pet's green body on the light backdrop of its own tint.
        android.graphics.Bitmap cover = android.graphics.BitmapFactory.decodeFile(
                AiCoverStore.candidateFile(page, CustomPetDetailActivity.getPetRoot(page), user()).getPath());
        int green = 0;
        for (int y = 0; y < cover.getHeight(); y += 4) {
            for (int x = 0; x < cover.getWidth(); x += 4) {
                int c = cover.getPixel(x, y);
                if (Color.green(c) > Color.red(c) + 40 && Color.green(c) > Color.blue(c) + 40) green++;
            }
        }
        assertTrue("green pixels: " + green, green * 16 > cover.getWidth() * cover.getHeight() / 20);
        int corner = cover.getPixel(2, 2);
        assertTrue(Integer.toHexString(corner), Color.alpha(corner) == 255 && Color.green(corner) > 200);
    }

    /**
     * Job: set in order (开心, 打招呼, 待机) with 打招呼 as idle and published from the sheet, the pet is summoned
     * and added from Discover at once by another account, and plays as published.
     */
    @Test
    public void anotherAccountPlaysThePublishedPetAtOnce() throws Exception {
        CustomPetDetailActivity page = newPet();
        ((ViewGroup) page.findViewById(R.id.ll_detail_playback_controls)).findViewWithTag("inline_playback_modes").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        AppFlow.waitUntil("ordered mode", () -> text(page.getWindow().getDecorView(), "顺序播放") != null);
        page.findViewById(R.id.btn_detail_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog order = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        described(order.getWindow().getDecorView(), "上移：打招呼").performClick();
        order.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup actions = page.findViewById(R.id.ll_detail_actions);
        AppFlow.waitUntil("order saved", () -> actions.indexOfChild(card(actions, "打招呼")) < actions.indexOfChild(card(actions, "待机")));
        text(card(actions, "打招呼"), "设为待机").performClick();
        AppFlow.waitUntil("idle saved", () -> text(card(actions, "打招呼"), "待机") != null);
        publish(page);

        AppFlow.newInstall();
        MainActivity home = AppFlow.loggedIn("13800009998");
        home.findViewById(R.id.tab_search).performClick();
        ViewGroup grid = home.findViewById(R.id.discover_grid);
        AppFlow.waitUntil("listed", () -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        Activity detail = AppFlow.open(GalleryPetDetailActivity.class, AppFlow.awaitStarted(GalleryPetDetailActivity.class)).get();
        AppFlow.waitUntil("public preview", () -> ((TextView) detail.findViewById(R.id.tv_assets_state)).getText().toString().startsWith("公开预览"));
        detail.findViewById(R.id.btn_summon).performClick();
        AppFlow.waitUntil("summoned", () -> "已召唤到桌面".equals(ShadowToast.getTextOfLatestToast()));
        playsAsPublished().destroy();

        TextView add = detail.findViewById(R.id.btn_add);
        add.performClick();
        AppFlow.waitUntil("added", () -> "移出控制台".contentEquals(add.getText()));
        AppFlow.comeBack(home);
        PetJobsTest.shelfCell(home, 1).performClick();
        home.findViewById(R.id.btn_start_pet).performClick();
        playsAsPublished().destroy();
    }

    /** The card of the detail page's action list that shows name first. */
    private static View card(ViewGroup actions, String name) {
        View card = text(actions, name);
        while (card.getParent() != actions) card = (View) card.getParent();
        return card;
    }

    /**
     * Runs the pet the app started: it idles on 打招呼, and taps play the other actions in the published
     * order, 开心 then 待机, each back to the idle; its service.
     */
    private static ServiceController<FloatingWindowService> playsAsPublished() throws Exception {
        ServiceController<FloatingWindowService> service = Robolectric.buildService(FloatingWindowService.class,
                shadowOf(AppFlow.app()).getNextStartedService()).create().startCommand(0, 1);
        // The actions of the package played, by the folder of their frames.
        Map<String, String> names = new HashMap<>();
        File dir = new File(PetSettings.getInstance(AppFlow.app()).getCustomPetPackageDir());
        for (InteractionPreviewState.Media media : ImportedPublicationPlayback.readState(dir).appearances.get(0).media) {
            if (media.animated) names.put(new File(media.imagePath).getParentFile().getName(), media.name);
        }
        int start = PetJobsTest.played().size();
        // The package's default actions may show until the published playback is prepared.
        AppFlow.waitUntil("idle on 打招呼", () -> {
            List<String> played = played(names, start);
            return !played.isEmpty() && "打招呼".equals(played.get(played.size() - 1));
        });
        for (String action : new String[]{"开心", "待机", "开心"}) {
            int before = PetJobsTest.played().size();
            long now = SystemClock.uptimeMillis();
            PetJobsTest.petImage().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 9, 9, 0));
            PetJobsTest.petImage().dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 9, 9, 0));
            AppFlow.waitUntil("tap plays " + action, () -> played(names, before).equals(List.of(action, "打招呼")));
        }
        return service;
    }

    private static List<String> played(Map<String, String> names, int from) {
        List<String> played = PetJobsTest.played();
        return played.subList(from, played.size()).stream().map(names::get).collect(Collectors.toList());
    }

    // ---------- helpers ----------

    private static String user() {
        return UserSessionManager.getInstance().getSessionSnapshot().name;
    }

    /** The pet's AI cover job as the app keeps it. */
    private static JSONObject coverState(CustomPetDetailActivity page) {
        try {
            return AiCoverStore.read(page, CustomPetDetailActivity.getPetRoot(page), user());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static CharSequence status(CustomPetDetailActivity page) {
        return ((TextView) page.findViewById(R.id.tv_detail_status)).getText();
    }

    /** A pet made with the creator's quick make; its detail page once it has read the pet as unpublished. */
    private static CustomPetDetailActivity newPet() throws Exception {
        CustomPetDetailActivity page = CreatorFlow.quickMake(AppFlow.loggedIn(PHONE));
        AppFlow.waitUntil("status read", () -> UNPUBLISHED.contentEquals(status(page)));
        return page;
    }

    /** newPet, published. */
    private static CustomPetDetailActivity publishedPet() throws Exception {
        CustomPetDetailActivity page = newPet();
        publish(page);
        return page;
    }

    /** 发布到发现, then the sheet's confirm once it is ready; the sheet, closed by the receipt. */
    private static Dialog publish(CustomPetDetailActivity page) {
        return confirm(page, openSheet(page), 0);
    }

    /** 发布到发现: the publication sheet, once ready. */
    private static Dialog openSheet(CustomPetDetailActivity page) {
        page.findViewById(R.id.btn_detail_publish).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        AppFlow.waitUntil("sheet ready", () -> text(sheet.getWindow().getDecorView(), "\u62db\u724c\u52a8\u4f5c") != null);
        return sheet;
    }

    /** The sheet's cover (candidate cover, from the end when negative; 0 is the pet's AI cover) and its confirm; waits for the receipt. */
    private static Dialog confirm(CustomPetDetailActivity page, Dialog sheet, int cover) {
        text(sheet.getWindow().getDecorView(), "\u66f4\u6362\u5c01\u9762").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.ViewGroup covers = (android.view.ViewGroup) find(sheet.getWindow().getDecorView(), android.widget.GridLayout.class);
        covers.getChildAt(cover < 0 ? covers.getChildCount() + cover : cover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        text(sheet.getWindow().getDecorView(), CONFIRM).performClick();
        AppFlow.waitUntil("published", () -> !sheet.isShowing());
        AppFlow.waitUntil("status public", () -> PUBLIC.contentEquals(status(page)));
        return sheet;
    }

    /** The latest dialog once it shows text; that view. */
    private static View await(String text) {
        AppFlow.waitUntil(text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** In the latest dialog (a topic editor): the name typed, then its positive button; waits for the toast. */
    private static void edit(String name, String toast) {
        AlertDialog child = ShadowAlertDialog.getLatestAlertDialog();
        if (name != null) ((EditText) find(child.getWindow().getDecorView(), EditText.class)).setText(name);
        child.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }


    private static AlertDialog dialogOf(View root) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.getWindow().getDecorView() == root) return (AlertDialog) dialog;
        throw new AssertionError("no dialog");
    }


    /** The gallery's list item of pet (on topic when given), or null. */
    private static JSONObject listed(String pet, String topic) throws Exception {
        JSONArray pets = gallery("https://gallery.example/v1/gallery/pets?offset=0&limit=50"
                + (topic == null ? "" : "&topic_id=" + topic)).getJSONArray("pets");
        for (int i = 0; i < pets.length(); i++) {
            if (pet.equals(pets.getJSONObject(i).getString("package_id"))) return pets.getJSONObject(i);
        }
        return null;
    }

    /** GET url on the gallery servers: the envelope's data. */
    private static JSONObject gallery(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            JSONObject envelope = new JSONObject(response.body().string());
            return envelope.optJSONObject("data") == null ? envelope : envelope.getJSONObject("data");
        }
    }
}
