/*
 * Drives the custom pet detail page end to end under Robolectric. Each test signs in, writes a
 * generated pet package into the app's files directory, registers it in PetSettings, and opens its
 * detail page through the manage dialog on the home shelf. The tests then click the page's
 * controls and check where the results land: toasts, started intents, files in the package
 * directory, the account's playback config read back over HTTP, and the frames of the floating
 * window. The fields home and dir are set by openDetail (the import test sets home itself), and
 * later helpers and assertions read them, so that setup must run first in every test.
 */
package com.example.jishu_yanzheng.detail;

import static com.example.jishu_yanzheng.testing.Views.described;
import static com.example.jishu_yanzheng.testing.Views.find;
import static com.example.jishu_yanzheng.testing.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.PetDataBridge;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.testing.CreatorDevice;
import com.example.jishu_yanzheng.ui.CustomPetDetailActivity;
import com.example.jishu_yanzheng.ui.FloatingWindowService;
import com.example.jishu_yanzheng.ui.GalleryPetDetailActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.ywc.AMi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The custom pet's detail page, opened from the home shelf, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailJobsTest {
    /**
     * PET is both the package directory name and its pet_id. BASE is the base asset id written
     * into the manifests; it is also the appearance_id of the conflicting PUT and the key used to
     * find the asset in the body-type test.
     */
    private static final String PET = "PET_orange1", BASE = "AST_orange1";
    /**
     * Set by openDetail or by the import test, and read by openFromShelf to find the shelf.
     */
    private MainActivity home;
    /**
     * The package directory returned by createdPet; file assertions resolve paths against it.
     */
    private File dir;

    @Rule
    public final TestRule app = AppFlow.rule();

    @Test
    public void showsTheCustomPetAndSummonsIt() throws Exception {
        // The title must be the name given by setCustomPetName ("小橙"), not the name field of
        // pet.json ("自定义桌宠"), so the page reads the registered name.
        CustomPetDetailActivity page = openDetail();
        assertEquals("小橙", ((TextView) page.findViewById(R.id.tv_detail_title)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.tv_detail_subtitle)).getText().toString().startsWith("生成于"));
        ImageView cover = page.findViewById(R.id.iv_detail_cover);
        // The cover is drawn after the page opens, so the test waits for a drawable instead of
        // reading it at once.
        AppFlow.waitUntil("cover drawn", () -> cover.getDrawable() != null);
        assertNotNull(text(page.findViewById(R.id.ll_detail_appearances), "正面基础形象"));
        assertNotNull(text(page.findViewById(R.id.ll_detail_actions), "待机"));
        assertNotNull(text(page.findViewById(R.id.ll_detail_files), "pet.json"));

        // One click does three things checked below: it shows a toast, starts
        // FloatingWindowService, and stores this package's absolute path as the selected custom
        // pet.
        page.findViewById(R.id.btn_detail_summon).performClick();
        assertEquals("已召唤到桌面", ShadowToast.getTextOfLatestToast());
        Intent service = shadowOf(AppFlow.app()).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), service.getComponent().getClassName());
        assertEquals(dir.getAbsolutePath(), PetSettings.getInstance(page).getSelectedCustomPetPackageDir());

        // Going back finishes the page with RESULT_OK, which the opener can read as "something
        // changed".
        page.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void playbackEditsAreSavedSyncedAndPlayedByThePet() throws Exception {
        CustomPetDetailActivity page = openDetail();
        // Menu item id 2 is the mode whose save puts "ordered":true into the account config, as
        // the next wait shows.
        chooseMode(page, 2);
        // The config is read from the server on every poll, so the wait only ends once the sync
        // has actually reached the account.
        AppFlow.waitUntil("ordered mode synced", () -> accountConfig().contains("\"ordered\":true"));

        // The order dialog: "开心" moves below "待机", then 保存.
        page.findViewById(R.id.btn_detail_order).performClick();
        // Idling the main looper lets the click's posted dialog show before it is fetched as the
        // latest dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog order = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The content description "下移：开心" marks 开心's move-down button. The account order is
        // ["ACTN_happy1","ACTN_idle1"] at this point, as the conflict test's replace relies on, so
        // moving 开心 down yields idle, then happy.
        described(order.getWindow().getDecorView(), "下移：开心").performClick();
        order.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil("order synced", () -> accountConfig().contains("[\"ACTN_idle1\",\"ACTN_happy1\"]"));

        // The participation switch of 开心's settings follows the editor and saves through it.
        actionButton(page, "开心", "设置").performClick();
        // The action settings open as an AlertDialog; the switch and the default-idle control are
        // found in its decor view by their text.
        Dialog settings = ShadowAlertDialog.getLatestAlertDialog();
        com.google.android.material.materialswitch.MaterialSwitch joins =
                (com.google.android.material.materialswitch.MaterialSwitch) text(settings.getWindow().getDecorView(), "参与互动播放");
        // Both actions start out enabled, so 开心's switch is on.
        assertTrue(joins.isChecked());
        // Turning the switch off drops ACTN_happy1 from "enabled". Turning it on again restores it
        // after ACTN_idle1, and the order saved earlier stays untouched.
        joins.performClick();
        AppFlow.waitUntil("participation synced", () -> accountConfig().contains("\"enabled\":[\"ACTN_idle1\"]"));
        joins.performClick();
        AppFlow.waitUntil("participation back", () -> accountConfig().contains("\"enabled\":[\"ACTN_idle1\",\"ACTN_happy1\"]"));
        assertTrue(accountConfig().contains("\"order\":[\"ACTN_idle1\",\"ACTN_happy1\"]"));
        // 开心 becomes the appearance's default idle.
        text(settings.getWindow().getDecorView(), "作为默认待机").performClick();
        AppFlow.waitUntil("idle synced", () -> accountConfig().contains("\"idle_action_id\":\"ACTN_happy1\""));
        settings.dismiss();

        // The running pet idles with 开心 and plays 待机, the interaction left, when tapped.
        page.findViewById(R.id.btn_detail_summon).performClick();
        org.robolectric.Robolectric.buildService(FloatingWindowService.class,
                shadowOf(AppFlow.app()).getNextStartedService()).create().startCommand(0, 1);
        ImageView pet = petView();
        // createdPet gives every ACT_HAPPY frame green 200 and every ACT_IDLE_NORMAL frame green
        // 90, so green 200 means the pet is idling with 开心.
        AppFlow.waitUntil("pet idles as 开心", () -> frameGreen(pet) == 200);
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point (9, 9), 40 ms apart, form one tap on the pet view.
        pet.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 9, 9, 0));
        pet.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 40, android.view.MotionEvent.ACTION_UP, 9, 9, 0));
        // The tap plays the other interaction, 待机 (green 90), and afterwards the pet returns to
        // its 开心 idle (green 200).
        AppFlow.waitUntil("tap plays 待机", () -> frameGreen(pet) == 90);
        AppFlow.waitUntil("idle again", () -> frameGreen(pet) == 200);
    }

    @Test
    public void aPlaybackChangedOnAnotherDeviceIsNotOverwritten() throws Exception {
        CustomPetDetailActivity page = openDetail();
        chooseMode(page, 2);
        AppFlow.waitUntil("ordered mode synced", () -> accountConfig().contains("\"ordered\":true"));
        // Another device of the account saves its order on top of that revision.
        String other = accountConfig().replace("[\"ACTN_happy1\",\"ACTN_idle1\"]", "[\"ACTN_idle1\",\"ACTN_happy1\"]");
        // expected_revision 1 is the revision the ordered-mode save left. The server accepts the
        // PUT and moves to revision 2, so this page now holds a stale revision.
        okhttp3.RequestBody body = okhttp3.RequestBody.create(new JSONObject().put("request_id", "REQ_other1")
                .put("appearance_id", BASE).put("expected_revision", 1).put("config", new JSONObject(other)).toString(),
                okhttp3.MediaType.get("application/json"));
        // playback() gives the same authorized URL; switching the builder to PUT with the JSON
        // body sends the other device's save.
        try (Response put = new OkHttpClient().newCall(playback().put(body).build()).execute()) {
            assertTrue(put.body().string().contains("\"revision\":2"));
        }

        // This device's change, made on the older revision, is kept here and reported, not forced over it.
        chooseMode(page, 1);
        AppFlow.waitUntil("conflict told", () -> text(page.getWindow().getDecorView(), "已保存到本机，另一台设备也有修改，请核对") != null);
        assertEquals(other, accountConfig());
    }

    /**
     * Opens the inline mode popup, found by its tag inside the playback controls, then calls the
     * popup's click listener directly with the menu item whose id (not position) is item.
     */
    private static void chooseMode(Activity page, int item) {
        ((ViewGroup) page.findViewById(R.id.ll_detail_playback_controls)).findViewWithTag("inline_playback_modes").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** The sticker button's new-sticker dialog, its description typed. */
    private static AlertDialog newSticker(CustomPetDetailActivity page, String description) {
        // The sticker button opens the new-sticker dialog. The wait spots it by its "生成" button
        // before the description is typed into its first EditText.
        page.findViewById(R.id.btn_detail_sticker).performClick();
        AppFlow.waitUntil("new sticker dialog", () -> text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "生成") != null);
        AlertDialog draft = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(draft.getWindow().getDecorView(), EditText.class)).setText(description);
        return draft;
    }

    @Test
    public void stickerDraftMakesATileThatIsSavedAndShared() throws Exception {
        CustomPetDetailActivity page = openDetail();
        AlertDialog draft = newSticker(page, "开心比心");
        // 保存草稿 keeps the typed description as a draft without generating anything.
        text(draft.getWindow().getDecorView(), "保存草稿").performClick();
        AppFlow.waitUntil("draft kept", () -> "草稿已保存".equals(ShadowToast.getTextOfLatestToast()));
        // The button offers the kept draft; 继续生成 makes it.
        page.findViewById(R.id.btn_detail_sticker).performClick();
        AppFlow.waitUntil("draft offered", () -> ShadowAlertDialog.getLatestAlertDialog() != draft);
        AlertDialog kept = ShadowAlertDialog.getLatestAlertDialog();
        // The greedy regex strips everything up to the last full-width colon. A message "草稿：开心比心"
        // becomes "开心比心", which is the description saved earlier.
        assertEquals("开心比心", shadowOf(kept).getMessage().toString().replaceFirst("^.*：", ""));
        // The positive button (继续生成) generates the sticker; the first child of the expressions row
        // becomes a ViewGroup tile once it exists.
        kept.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup tiles = page.findViewById(R.id.ll_detail_expressions);
        AppFlow.waitUntil("sticker tile", () -> tiles.getChildAt(0) instanceof ViewGroup);
        assertEquals("表情已生成", ShadowToast.getTextOfLatestToast());
        // Once the draft is finished, the button opens the new-sticker dialog again, which
        // newSticker waits for; it is dismissed unused.
        newSticker(page, "晚安").dismiss(); // the finished draft is closed: the button starts a new one

        // The first gallery insert is given id 1. The still is saved as PNG, and its 256-pixel
        // width shows the output size is not taken from the 64-pixel source images.
        byte[] still = saveAndShare(page, stickerSheet(page, tiles), "静态", "1", "image/png");
        assertEquals(256, android.graphics.BitmapFactory.decodeByteArray(still, 0, still.length).getWidth());

        // 做成动图: the still's originals went into the package, and the sticker service animates it.
        AppFlow.waitUntil("sticker originals kept", () -> new File(dir, "resource_originals/manifest.json").isFile());
        text(stickerSheet(page, tiles), "做成动图").performClick();
        // The expected toast text is written with Unicode escapes and compared as a whole.
        AppFlow.waitUntil("animation made", () -> "\u52a8\u56fe\u5df2\u751f\u6210\uff0c\u5df2\u653e\u8fdb\u300c\u52a8\u56fe\u300d\u9875"
                .equals(ShadowToast.getTextOfLatestToast()));
        // A second insert gets id 2 so its output stream is distinct from the still's; the bytes
        // start with the GIF89a header.
        byte[] gif = saveAndShare(page, stickerSheet(page, tiles), "动图", "2", "image/gif");
        assertEquals("GIF89a", new String(gif, 0, 6, StandardCharsets.US_ASCII));
    }

    @Test
    public void aStickerTheServiceCannotMakeKeepsTheDraft() throws Exception {
        CustomPetDetailActivity page = openDetail();
        // Writing the text "damaged" over the illustration leaves no decodable image for the
        // sticker to use, so generation cannot succeed.
        write(new File(dir, "illustration.webp"), "damaged"); // the appearance's image: the sticker's reference
        AlertDialog draft = newSticker(page, "开心比心");
        // This time 生成 is pressed directly instead of saving a draft. The failure toast promises
        // the content is kept, and the test then checks that no tile appears and the draft is
        // still offered.
        text(draft.getWindow().getDecorView(), "生成").performClick();
        AppFlow.waitUntil("failure told", () -> "暂时无法获取结果，当前内容已保留。重试将继续原请求".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((ViewGroup) page.findViewById(R.id.ll_detail_expressions)).getChildAt(0) instanceof ViewGroup);
        page.findViewById(R.id.btn_detail_sticker).performClick();
        AppFlow.waitUntil("draft offered", () -> ShadowAlertDialog.getLatestAlertDialog() != draft);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("开心比心"));
    }

    /** The sheet of the first expression tile. */
    private static View stickerSheet(Activity page, ViewGroup tiles) {
        ((ViewGroup) tiles.getChildAt(0)).getChildAt(0).performClick();
        // Each call clicks the first tile again and waits for a sheet with a 分享 control, so a
        // fresh sheet is used every time.
        AppFlow.waitUntil("sticker sheet", () -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享") != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** On the sheet's tab: 保存图片 or 保存动图 (the bytes the gallery got, as insert id) and 分享 (of type mime). */
    private static byte[] saveAndShare(Activity page, View sheet, String tab, String id, String mime) {
        // Selects the tab whose save and share are checked next.
        text(sheet, tab).performClick();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Robolectric increments the stored id before each insert, so setting id − 1 makes the
        // next insert's URI end in id. For example, "2" sets 1, and the insert gets …/media/2.
        shadowOf(page.getContentResolver()).setNextDatabaseIdForInserts(Integer.parseInt(id) - 1);
        // Whatever the page writes to that gallery URI goes into saved, which the method returns.
        shadowOf(page.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), saved);
        String label = "动图".equals(tab) ? "保存动图" : "保存图片";
        View save = text(sheet, label);
        (save instanceof android.widget.Button ? save : text((View) save.getParent(), label, save)).performClick();
        // The file is written on a worker; its toast tells it is complete.
        AppFlow.waitUntil("saved to the gallery", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("已保存到相册"));
        text(sheet, "分享").performClick();
        AppFlow.waitUntil("share sheet", () -> shadowOf(page).peekNextStartedActivity() != null);
        // Sharing starts a chooser, and the real ACTION_SEND intent sits in its EXTRA_INTENT. Its
        // stream must come from the app's FileProvider authority, not from a raw file URI.
        Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mime, send.getType());
        assertEquals("com.ywc.AMi.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        return saved.toByteArray();
    }

    @Test
    public void importedPetConfirmsItsPublicIdentity() throws Exception {
        // A creator account publishes pet_cat titled 小猫 first, so the discover grid has a public
        // pet to import.
        CreatorDevice.signIn("13900000009").publish("pet_cat", "小猫");
        // 发现 -> the public pet -> 加入控制台 (the gallery's import), then its detail from the shelf.
        home = AppFlow.loggedIn("13800002222");
        home.findViewById(R.id.tab_search).performClick();
        ViewGroup grid = home.findViewById(R.id.discover_grid);
        AppFlow.waitUntil("discover list", () -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        // The grid click only queues the gallery activity. AppFlow.open builds it from that queued
        // intent.
        Activity gallery = AppFlow.open(GalleryPetDetailActivity.class, AppFlow.awaitStarted(GalleryPetDetailActivity.class)).get();
        TextView add = gallery.findViewById(R.id.btn_add);
        AppFlow.waitUntil("import offered", () -> add.isEnabled() && "加入控制台".contentEquals(add.getText()));
        add.performClick();
        AppFlow.waitUntil("imported", () -> "移出控制台".contentEquals(add.getText()));
        // This test writes no other package, so the first entry under custom_pets is the imported
        // one.
        File share = new File(new File(AppFlow.app().getFilesDir(), "custom_pets").listFiles()[0], "share_manifest.json");
        // Right after import the share manifest has no display_title; the detail page adds it
        // later.
        assertFalse(new JSONObject(read(share)).has("display_title"));
        AppFlow.comeBack(home);

        // The page asks the gallery for the share its share_manifest.json names and records its public identity.
        CustomPetDetailActivity page = openFromShelf("小猫");
        // The file may be missing the fields or be mid-write while the page works, so any read or
        // parse error simply counts as "not yet".
        AppFlow.waitUntil("public identity confirmed", () -> {
            try {
                JSONObject confirmed = new JSONObject(read(share));
                return "小猫".equals(confirmed.optString("display_title")) && confirmed.has("creator_name");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("pet_cat", new JSONObject(read(share)).getString("canonical_package_id"));
        assertEquals("小猫", ((TextView) page.findViewById(R.id.tv_detail_title)).getText().toString());
        // Public, and not this account's to publish (not_creator): nor to withdraw.
        AppFlow.waitUntil("permission read", () -> "已公开展示".contentEquals(((TextView) page.findViewById(R.id.tv_detail_status))
                .getText()) && page.findViewById(R.id.btn_detail_status).isEnabled() && !page.findViewById(R.id.btn_detail_publish).isEnabled());
        assertFalse(page.findViewById(R.id.btn_detail_withdraw).isEnabled());
        // The page reloaded (刷新) keeps both as the permission has them.
        page.findViewById(R.id.btn_detail_refresh).performClick();
        AppFlow.waitUntil("reloaded", () -> page.findViewById(R.id.pb_detail_progress).getVisibility() == View.GONE);
        assertFalse(page.findViewById(R.id.btn_detail_publish).isEnabled() || page.findViewById(R.id.btn_detail_withdraw).isEnabled());
    }

    @Test
    public void packageFilesAreSharedExportedRenamedReplacedDeletedAndImported() throws Exception {
        CustomPetDetailActivity page = openDetail();
        // Sharing a file starts a chooser wrapping ACTION_SEND. Opening pet.json starts
        // ACTION_VIEW with a FileProvider URI.
        fileAction(page, "preview.webp", "分享");
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        fileAction(page, "pet.json", "打开");
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.ywc.AMi.fileprovider", view.getData().getAuthority());

        // Exporting one file asks for a document location with ACTION_CREATE_DOCUMENT. Answering
        // with a file URI in the cache makes the page copy the bytes there unchanged.
        fileAction(page, "preview.webp", "导出");
        Intent create = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File exported = new File(page.getCacheDir(), "exported.webp");
        shadowOf(page).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        AppFlow.waitUntil("exported", () -> "已导出 preview.webp".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(dir, "preview.webp").toPath()),
                Files.readAllBytes(exported.toPath())));

        // The whole package, after 全不选 and 全选, less the one row then unticked.
        page.findViewById(R.id.btn_detail_export).performClick();
        // The export choice dialog is recognised by its 全不选 control. 全不选 and then 全选 tick every
        // row, and clicking the ticked preview.webp row unticks just that file.
        View choice = AppFlow.shownDialog("export choice", d -> text(d, "全不选") != null).getWindow().getDecorView();
        text(choice, "全不选").performClick();
        text(choice, "全选").performClick();
        text(choice, "☑ preview.webp").performClick();
        text(choice, "导出").performClick();
        // The newest started activity comes first; 分享 and 打开 above left theirs behind it.
        AppFlow.waitUntil("archive made", () -> Intent.ACTION_CREATE_DOCUMENT.equals(
                shadowOf(page).peekNextStartedActivityForResult().intent.getAction()));
        Intent createZip = shadowOf(page).getNextStartedActivityForResult().intent;
        File zip = new File(page.getCacheDir(), "exported.zip");
        shadowOf(page).receiveResult(createZip, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The archive is named after the pet's display name. Its entries hold pet.json but not the
        // unticked preview.webp.
        AppFlow.waitUntil("archive exported", () -> "已导出 小橙.zip".equals(ShadowToast.getTextOfLatestToast()));
        java.util.Set<String> entries = new java.util.HashSet<>();
        try (java.util.zip.ZipFile archive = new java.util.zip.ZipFile(zip)) {
            archive.stream().forEach(entry -> entries.add(entry.getName()));
        }
        assertTrue(entries.contains("pet.json"));
        assertFalse(entries.contains("preview.webp"));

        fileAction(page, "base_transparent.webp", "重命名");
        AlertDialog rename = AppFlow.shownDialog("rename dialog", d -> find(d, EditText.class) != null && text(d, "另存") != null);
        ((EditText) find(rename.getWindow().getDecorView(), EditText.class)).setText("base_old");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(new File(dir, "base_old.webp").isFile());
        fileAction(page, "base_old.webp", "删除");
        // The confirm dialog quotes the file name. Deletion finishes later, so the test waits for
        // the file to go.
        AlertDialog delete = AppFlow.shownDialog("delete confirm", d -> text(d, "删除「base_old.webp」？") != null);
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil("deleted", () -> !new File(dir, "base_old.webp").exists());

        // A green PNG is picked to replace a .webp file. The stored bytes equal the PNG exactly,
        // so the replacement is copied as-is under the old name.
        File picked = image(new File(page.getCacheDir(), "picked.png"), Color.GREEN);
        fileAction(page, "illustration.webp", "替换");
        pick(page, picked);
        AppFlow.waitUntil("replaced", () -> "已替换 illustration.webp".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(picked.toPath()),
                Files.readAllBytes(new File(dir, "illustration.webp").toPath())));

        // An import from the toolbar puts the picked file into the package's imports directory,
        // which then holds exactly one entry.
        page.findViewById(R.id.btn_detail_import).performClick();
        pick(page, picked);
        AppFlow.waitUntil("imported", () -> "已导入图片".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new File(dir, "imports").list().length);
    }

    @Test
    public void bodyTypeIsSavedIntoTheAppearance() throws Exception {
        CustomPetDetailActivity page = openDetail();
        page.findViewById(R.id.btn_detail_body_type).performClick();
        View chooser = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // Saving with no body type chosen only toasts "请选择体型" and saves nothing.
        text(chooser, "保存").performClick();
        assertEquals("请选择体型", ShadowToast.getTextOfLatestToast());
        text(chooser, "半身").performClick();
        text(chooser, "保存").performClick();
        AppFlow.waitUntil("saved", () -> "体型已保存".equals(ShadowToast.getTextOfLatestToast()));
        // The choice is stored under assets.<BASE> in co_create_manifest.json, with 半身 written as
        // "half".
        JSONObject asset = new JSONObject(read(new File(dir, "co_create_manifest.json")))
                .getJSONObject("assets").getJSONObject(BASE);
        assertEquals("half", asset.getString("framing"));
    }

    // ---------- the way in ----------

    /** Home after login, with the pet the creator made; its detail page opened from the shelf. */
    private CustomPetDetailActivity openDetail() throws Exception {
        // Logs in, writes the package for the signed-in account, and refreshes the shelf so the
        // new package is listed. It returns once the 开心 action row shows, meaning the actions have
        // loaded.
        home = AppFlow.loggedIn("13800002222");
        dir = createdPet(account());
        MainActivity.refreshPetSelectorShelf(home);
        CustomPetDetailActivity page = openFromShelf("小橙");
        AppFlow.waitUntil("actions shown", () -> text(page.findViewById(R.id.ll_detail_actions), "开心") != null);
        return page;
    }

    /** The detail page of the shelf's pet named name (its manage dialog, then 详情). */
    private CustomPetDetailActivity openFromShelf(String name) {
        // Waits until the shelf lists name, then clicks the row holding that text.
        AppFlow.waitUntil("pet on the shelf", () -> text(home.findViewById(R.id.pet_shelf), name) != null);
        // Clicking is repeated until a showing dialog contains the manage-detail button, so a
        // click made before the shelf is ready is retried.
        while (!(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_manage_detail) != null)) {
            ((View) text(home.findViewById(R.id.pet_shelf), name).getParent()).performClick();
            AppFlow.waitUntil("shelf", () -> text(home.findViewById(R.id.pet_shelf), name) != null);
        }
        // Each getNextStartedActivity call removes one queued intent, so the empty loop drains
        // earlier starts. The wait below can then only see the detail page's intent.
        while (shadowOf(AppFlow.app()).getNextStartedActivity() != null) {
            // what the home screen started before (e.g. the host's screens) is not the detail
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_manage_detail).performClick();
        AppFlow.waitUntil("detail opened", () -> shadowOf(AppFlow.app()).peekNextStartedActivity() != null);
        return AppFlow.next(CustomPetDetailActivity.class);
    }

    /** A pet as the creator leaves it (writeGeneratedPackage, then "添加到控制台"), with two actions. */
    private static File createdPet(String user) throws Exception {
        // The package lives at files/custom_pets/PET, the layout the page and PetSettings are
        // registered with.
        File dir = new File(new File(AppFlow.app().getFilesDir(), "custom_pets"), PET);
        // entity_ids map each role to its action id; the same object goes into pet.json and the
        // manifest.
        JSONObject ids = new JSONObject().put("schema_version", 1).put("pet_id", PET).put("base_asset_id", BASE)
                .put("action_ids", new JSONObject().put("ACT_IDLE_NORMAL", "ACTN_idle1").put("ACT_HAPPY", "ACTN_happy1"));
        JSONArray actions = new JSONArray();
        for (String role : new String[]{"ACT_IDLE_NORMAL", "ACT_HAPPY"}) {
            String id = ids.getJSONObject("action_ids").getString(role);
            for (int i = 1; i <= 3; i++) {
                // Three frames per role use the colour rgb(60·i, green, 200), where green is 200
                // for ACT_HAPPY and 90 otherwise. For example, happy frame 002 is (120, 200, 200);
                // the green channel is what frameGreen tells apart.
                image(new File(dir, "actions/" + role + "/00" + i + ".webp"), Color.rgb(60 * i, role.equals("ACT_HAPPY") ? 200 : 90, 200));
            }
            JSONObject files = new JSONObject().put("dir", "actions/" + role);
            // Each action gets its own manifest.json, with the frames directory and active status,
            // plus a matching entry in the top manifest's actions list.
            write(new File(dir, "actions/" + role + "/manifest.json"), new JSONObject().put("id", id).put("action_id", id)
                    .put("role", role).put("base_asset_id", BASE).put("status", "active").put("files", files).toString());
            actions.put(new JSONObject().put("id", id).put("role", role).put("name", role).put("status", "active")
                    .put("base_asset_id", BASE).put("files", files));
        }
        // The preview, transparent base and illustration share one orange fill; the tests only
        // need them to be valid images.
        for (String name : new String[]{"preview.webp", "base_transparent.webp", "illustration.webp"}) {
            image(new File(dir, name), Color.rgb(250, 140, 60));
        }
        // pet.json names the pet "自定义桌宠"; the shelf and page must instead show the name set by
        // setCustomPetName below.
        write(new File(dir, "pet.json"), new JSONObject().put("id", PET).put("name", "自定义桌宠").put("preview", "preview.webp")
                .put("illustration", "illustration.webp").put("entity_ids", ids).put("default_asset_id", BASE).toString());
        JSONObject manifest = new JSONObject().put("pet_id", PET).put("entity_ids", ids).put("default_asset_id", BASE)
                .put("pet_version", 1).put("creator_user_id", user).put("image_assets", new JSONArray())
                .put("actions", actions).put("created_at", System.currentTimeMillis());
        // The manifest is passed through ensureSharedPetFields before it is written, so whatever
        // that call adds ends up in co_create_manifest.json.
        PetDataBridge.ensureSharedPetFields(manifest, dir, user, "小橙主人");
        write(new File(dir, "co_create_manifest.json"), manifest.toString());
        // Registering the directory, its preview and its name in PetSettings is what lets
        // refreshPetSelectorShelf list the pet.
        PetSettings settings = PetSettings.getInstance(AppFlow.app());
        settings.registerCustomPet(dir.getAbsolutePath());
        settings.setCustomPetPreview(dir.getAbsolutePath(), new File(dir, "preview.webp").getAbsolutePath());
        settings.setCustomPetName(dir.getAbsolutePath(), "小橙");
        return dir;
    }

    // ---------- helpers ----------

    private static String account() {
        // The session's name serves as the creator_user_id written into the package.
        return UserSessionManager.getInstance().getSessionSnapshot().name;
    }

    /** The playback config the account holds for the pet (GET on the playback server). */
    private static Request.Builder playback() {
        // The builder defaults to GET; callers add put(body) for writes. The session token header
        // ties the request to the signed-in account.
        return new Request.Builder().url("https://app.example/v1/account/pets/" + PET + "/playback")
                .header("X-AMI-BMOB-SESSION-TOKEN", UserSessionManager.getInstance().getCurrentSessionToken());
    }

    private static String accountConfig() {
        try (Response response = new OkHttpClient().newCall(playback().build()).execute()) {
            // Returns the first appearance's config serialized compactly, or an empty string when
            // the account holds none. The tests' substring checks rely on that compact form.
            JSONArray items = new JSONObject(response.body().string()).getJSONObject("data").getJSONArray("appearances");
            return items.length() == 0 ? "" : items.getJSONObject(0).getJSONObject("config").toString();
        } catch (Exception e) {
            // Any request or parse failure fails the test with its cause attached.
            throw new AssertionError(e);
        }
    }

    /** The desktop pet's image in the overlay window the service added to the host's WindowManager. */
    private static ImageView petView() {
        // Looks through every view added to Robolectric's window manager, takes the first that
        // holds iv_floating_anim, and throws if the service added none.
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) shadowOf((android.view.WindowManager) AppFlow.app()
                .getSystemService(android.content.Context.WINDOW_SERVICE))).getViews().stream()
                .map(v -> (ImageView) v.findViewById(R.id.iv_floating_anim)).filter(java.util.Objects::nonNull).findFirst().get();
    }

    /** Green of the frame shown: 200 for 开心's frames, 90 for 待机's. */
    private static int frameGreen(ImageView view) {
        // Reads pixel (1, 1), well inside the 64-pixel frame. It returns −1 when no bitmap is
        // shown, including when the drawable is null.
        android.graphics.drawable.Drawable shown = view.getDrawable();
        return shown instanceof android.graphics.drawable.BitmapDrawable
                ? Color.green(((android.graphics.drawable.BitmapDrawable) shown).getBitmap().getPixel(1, 1)) : -1;
    }

    /**
     * Writes a 64×64 single-colour image. Lossless WebP for .webp names keeps the colour exact, so
     * frame greens decode as exactly 200 or 90; any other name is written as PNG.
     */
    private static File image(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".webp") ? Bitmap.CompressFormat.WEBP_LOSSLESS
                    : Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Parent directories are created first so nested paths such as actions/<role>/manifest.json
     * can be written directly.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The host's picker answers with the file. */
    private static void pick(Activity page, File picked) {
        // Takes the next for-result start, requires it to be ACTION_GET_CONTENT, and answers it
        // with the file's URI as the picked content.
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());
        shadowOf(page).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /**
     * Clicks the row holding the file name, waits for a dialog showing both the name and the
     * action, and clicks the action. The final idle runs the work that click posted.
     */
    private static void fileAction(Activity page, String file, String action) {
        ((View) text(page.findViewById(R.id.ll_detail_files), file).getParent()).performClick();
        text(AppFlow.shownDialog(file + " actions", d -> text(d, file) != null && text(d, action) != null)
                .getWindow().getDecorView(), action).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View actionButton(Activity page, String action, String button) {
        // The button is looked up under the grandparent of the action's text, the card that holds
        // that action's own buttons.
        View card = text(page.findViewById(R.id.ll_detail_actions), action);
        return text((View) card.getParent().getParent(), button);
    }
}
