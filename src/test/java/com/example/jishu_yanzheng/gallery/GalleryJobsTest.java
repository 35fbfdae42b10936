/*
 * Drives the gallery's jobs end to end under Robolectric with native graphics. Before each test a
 * creator account signs in, and tests have it publish pets to StandInServer; the viewer account
 * then goes from the launcher to the discover grid, a pet's detail page and that page's dialogs.
 * The discover and openCard helpers wait for a first page or a ready assets line before they
 * return, so later clicks act on views that have been rendered. findImage, clickText and
 * clickButton reach into dialogs by view type or label. Assertions check the screen and, where it
 * matters, server state, app files and shared preferences.
 */
package com.example.jishu_yanzheng.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.testing.CreatorDevice;
import com.example.jishu_yanzheng.ui.FloatingWindowService;
import com.example.jishu_yanzheng.ui.GalleryPetDetailActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.ywc.AMi.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandInServer;

/** The gallery's jobs, each from the launcher: feed, public pet detail, previews, likes, import, summon, withdraw, report, creator center. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryJobsTest {
    /**
     * The viewing account. Tests that also sign in a creator with this number make the viewer the
     * owner, which turns the add button into a withdraw offer and fills the creator center.
     */
    private static final String USER_PHONE = "13800000001";
    private CreatorDevice creator;

    @Rule
    public final TestRule app = AppFlow.rule();

    @Before
    public void setUp() throws Exception {
        // A second account, distinct from USER_PHONE, so that the pets it publishes belong to
        // someone else when the viewer opens them.
        creator = CreatorDevice.signIn("13900000009");
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the view is absent from the activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ViewGroup grid(Activity home) {
        return home.findViewById(R.id.discover_grid);
    }

    /** The discover tab of a freshly signed-in home screen, once its first page is shown. */
    private static Activity discover() throws Exception {
        Activity home = AppFlow.loggedIn(USER_PHONE);
        home.findViewById(R.id.tab_search).performClick();
        // The && binds tighter than the ||, so the wait ends on the first card, or on a visible
        // state line that no longer says it is loading. An empty feed therefore returns instead of
        // timing out.
        AppFlow.waitUntil("discover list", () -> grid(home).getChildCount() > 0
                || home.findViewById(R.id.tv_discover_state).isShown() && !text(home, R.id.tv_discover_state).contains("加载"));
        return home;
    }

    /** The detail page of the card at index, once its public preview is rendered. */
    private static Activity openCard(Activity home, int index) throws Exception {
        return openCard(home, index, "公开预览");
    }

    /** The detail page of the card at index, once its assets line starts with ready. */
    private static Activity openCard(Activity home, int index, String ready) throws Exception {
        grid(home).getChildAt(index).performClick();
        // awaitStarted yields the intent the card click started, and AppFlow.open builds the
        // detail activity from it, so the test drives the page the app asked for.
        Activity detail = AppFlow.open(GalleryPetDetailActivity.class, AppFlow.awaitStarted(GalleryPetDetailActivity.class)).get();
        // startsWith rather than equals, because the assets line can carry a suffix, as with "公开预览
        // · 形象" in the legacy test.
        AppFlow.waitUntil("detail assets", () -> text(detail, R.id.tv_assets_state).startsWith(ready));
        return detail;
    }

    @Test
    public void feedShowsTopicsPagesCountsAndLikes() throws Exception {
        String topic = creator.topic("猫咪");
        creator.publish("pet_cat", "小猫", topic);
        // The cat is published first and twenty pets follow it. With newest-first order and twenty
        // cards a page, the first page holds only the dogs and the cat falls to page two.
        for (int i = 0; i < 20; i++) creator.publish("pet_dog" + i, "小狗" + i);
        Activity home = discover();
        assertEquals(20, grid(home).getChildCount());
        View card = grid(home).getChildAt(19);
        // Card 19 is the last card on the first page. Its contents line counts the 形象, 表情 and 动作
        // entries of the package that publish uploaded.
        assertEquals("形象1 表情2 动作1", ((TextView) card.findViewById(R.id.tv_discover_contents)).getText().toString());
        // Load more: the oldest pet comes on the second page.
        home.findViewById(R.id.btn_discover_more).performClick();
        // 20 cards from the first page plus the one pet left over gives 21.
        AppFlow.waitUntil("second page", () -> grid(home).getChildCount() == 21);
        assertEquals("小猫", ((TextView) grid(home).getChildAt(20).findViewById(R.id.tv_discover_name)).getText().toString());
        // The end marker shows because the second page came back short and there is nothing more
        // to load.
        assertTrue(home.findViewById(R.id.tv_discover_end).isShown());
        // Like from the card: the server's count shows.
        TextView like = grid(home).getChildAt(20).findViewById(R.id.tv_discover_like);
        like.performClick();
        // The label is read back after the server replies, so "♥ 1" shows the server's count, not
        // a local increment.
        AppFlow.waitUntil("liked", () -> like.getText().toString().equals("♥ 1"));
        // The topic chip narrows the list to its pets.
        ViewGroup topics = home.findViewById(R.id.discover_topics);
        // Chip 0 selects the whole list, as its later use shows, and chip 1 is the one topic
        // created above, so exactly two chips are expected.
        AppFlow.waitUntil("topic chip", () -> topics.getChildCount() == 2);
        assertEquals("猫咪", ((TextView) topics.getChildAt(1)).getText().toString());
        topics.getChildAt(1).performClick();
        // Only the cat was published under the topic.
        AppFlow.waitUntil("topic list", () -> grid(home).getChildCount() == 1);
        // Another screen asks for a refresh: the list is read again on return.
        topics.getChildAt(0).performClick();
        // 20 and not 21: going back to the whole list reloads from the first page, so the second
        // page loaded earlier is gone.
        AppFlow.waitUntil("whole list", () -> grid(home).getChildCount() == 20);
        creator.publish("pet_new", "新来的");
        // Sets a request that the home screen honours when it resumes. comeBack triggers that
        // resume, and newest-first order puts the new pet at index 0.
        com.example.jishu_yanzheng.ui.MainActivity.requestDiscoverRefresh();
        AppFlow.comeBack(home);
        AppFlow.waitUntil("refreshed", () -> ((TextView) grid(home).getChildAt(0).findViewById(R.id.tv_discover_name))
                .getText().toString().equals("新来的"));
    }

    private static ImageView hero(Activity detail) {
        return detail.findViewById(R.id.iv_hero);
    }

    @Test
    public void detailOpensFromFeedNextPetAndSharedLink() throws Exception {
        creator.publish("pet_cat", "小猫");
        creator.publish("pet_dog", "小狗");
        Activity home = discover();
        // Index 0 is the dog, because it was published after the cat.
        Activity detail = openCard(home, 0);
        assertEquals("小狗", text(detail, R.id.tv_title));
        // The dynamic line counts the pet's actions; one is expected for a pet published this way.
        assertEquals("动作 1", text(detail, R.id.tv_dynamic_assets_state));
        AppFlow.waitUntil("hero", () -> hero(detail).getDrawable() != null);
        // The next pet of the list on the same page.
        detail.findViewById(R.id.btn_next).performClick();
        // "Next" moves to the following card in list order, from the dog at 0 to the cat at 1.
        AppFlow.waitUntil("next pet", () -> text(detail, R.id.tv_title).equals("小猫"));
        // A shared link names the pet: its public page opens from the prompt.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/pet?share_id=pet_cat"))
                .setClass(home, MainActivity.class);
        // The link goes to the running home activity as a new intent, so it is handled as a new
        // intent and the home activity is not recreated.
        AppFlow.controller(home).newIntent(link);
        // Waits for a shown dialog whose layout has the message view. Clicking that view at the
        // next step opens the named pet.
        AppFlow.waitUntil("share prompt", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message).performClick();
        // The share_id from the link's query reaches the detail activity as an extra.
        assertEquals("pet_cat", AppFlow.awaitStarted(GalleryPetDetailActivity.class).getStringExtra("share_id"));
    }

    @Test
    public void previewsPlayAndExportAsPngAndGif() throws Exception {
        creator.publish("pet_cat", "小猫");
        Activity detail = openCard(discover(), 0);
        // An action plays in its own dialog; its still is saved as AMi.png.
        ((ViewGroup) detail.findViewById(R.id.action_strip)).getChildAt(0).performClick();
        Dialog action = ShadowDialog.getLatestDialog();
        // The action dialog has no known ids here, so the first ImageView in its window tree is
        // taken as the player.
        ImageView media = findImage((ViewGroup) action.getWindow().getDecorView());
        AppFlow.waitUntil("action frames", () -> media.getDrawable() != null);
        clickText(action, "保存图片");
        // Exported files land in the app's external Pictures directory, in an AMi subfolder.
        File pictures = new File(detail.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "AMi");
        AppFlow.waitUntil("png saved", () -> new File(pictures, "AMi.png").isFile());
        action.dismiss();
        // The animated expression is saved as it is, AMi.gif.
        ((ViewGroup) detail.findViewById(R.id.static_strip)).getChildAt(1).performClick();
        Dialog gif = ShadowDialog.getLatestDialog();
        clickText(gif, "保存 GIF");
        AppFlow.waitUntil("gif saved", () -> new File(pictures, "AMi.gif").isFile());
        gif.dismiss();
        // The hero opens the cover in the image viewer.
        hero(detail).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The viewer must be a new dialog, not the GIF dialog that was just dismissed.
        assertTrue(viewer != gif && viewer.isShowing());
        ImageView image = findImage((ViewGroup) viewer.getWindow().getDecorView());
        AppFlow.waitUntil("viewer image", () -> image.getDrawable() != null);
    }

    /**
     * Depth-first in child order: returns the first ImageView found, searching a nested group
     * fully before its later siblings, or null if the tree holds none.
     */
    private static ImageView findImage(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ImageView) return (ImageView) child;
            if (child instanceof ViewGroup && findImage((ViewGroup) child) != null) return findImage((ViewGroup) child);
        }
        return null;
    }

    private static void clickText(Dialog dialog, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // With FIND_VIEWS_WITH_TEXT, Android collects views whose text contains the label,
        // ignoring case. So a label matches any text it is part of, and the first match in tree
        // order is clicked.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Fails with the label as its message when no view shows that text.
        assertTrue(label, !found.isEmpty());
        found.get(0).performClick();
    }

    private static void clickButton(String label) {
        // The cast throws if the latest dialog is not an AlertDialog. The loop checks the positive
        // button, then the negative, for an exact text match, and falls back to a text search for
        // labels placed in a custom layout.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[] {android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE}) {
            if (dialog.getButton(which) != null && label.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                return;
            }
        }
        clickText(dialog, label);
    }

    @Test
    public void likeAndUnlikeUpdateTheCount() throws Exception {
        creator.publish("pet_cat", "小猫");
        Activity detail = openCard(discover(), 0);
        TextView like = detail.findViewById(R.id.btn_like);
        assertEquals("点赞 0", like.getText().toString());
        like.performClick();
        AppFlow.waitUntil("liked", () -> like.getText().toString().equals("已赞 1"));
        like.performClick();
        AppFlow.waitUntil("unliked", () -> like.getText().toString().equals("点赞 0"));
        // The server's count is checked too, so the unlike really reached the server and was not
        // just a change of label.
        assertEquals(0, StandInServer.current().group(standin.FeedbackEndpoints.class).likeCount("pet_cat"));
    }

    @Test
    public void addToConsoleAndRemoveTheImportedCopy() throws Exception {
        creator.publish("pet_cat", "小猫");
        Activity home = discover();
        Activity detail = openCard(home, 0);
        TextView add = detail.findViewById(R.id.btn_add);
        assertEquals("加入控制台", add.getText().toString());
        add.performClick();
        // The button flips to the remove label once the package is installed.
        AppFlow.waitUntil("imported", () -> add.getText().toString().equals("移出控制台"));
        File copy = new File(detail.getFilesDir(), "custom_pets");
        // The install adds exactly one entry under files/custom_pets.
        assertEquals(1, copy.list().length);
        // The pet id is also recorded in the account's imported set.
        assertEquals(java.util.Collections.singleton("pet_cat"), imported(detail));
        AppFlow.comeBack(home);
        // Back on home, the shelf lists the imported pet by name.
        AppFlow.waitUntil("on the shelf", () -> shelfNames(home).contains("小猫"));
        add.performClick();
        // Removal asks for confirmation first, through the "移出" button.
        clickButton("移出");
        AppFlow.waitUntil("removed", () -> add.getText().toString().equals("加入控制台"));
        // The confirmation deletes the copy and clears the record, so both the directory and the
        // set are empty.
        assertEquals(0, copy.list().length);
        assertTrue(imported(detail).isEmpty());
        AppFlow.comeBack(home);
        AppFlow.waitUntil("off the shelf", () -> !shelfNames(home).contains("小猫"));
    }

    /** The pets the account imported from the gallery (read by the summon analytics). */
    private static java.util.Set<String> imported(Activity activity) {
        // The key holds the ids of the imported packages; an absent key reads as an empty set.
        return androidx.work.a0_2.firstPetPrefs(activity).getStringSet("imported_package_dirs", java.util.Collections.emptySet());
    }

    /**
     * Joins each shelf item's name with ';' and skips children that have no name view. Callers
     * test with contains, so this is a substring match.
     */
    private static String shelfNames(Activity home) {
        StringBuilder names = new StringBuilder();
        ViewGroup shelf = home.findViewById(R.id.pet_shelf);
        for (int i = 0; i < shelf.getChildCount(); i++) {
            TextView name = shelf.getChildAt(i).findViewById(R.id.tv_pet_thumb_name);
            if (name != null) names.append(name.getText()).append(';');
        }
        return names.toString();
    }

    @Test
    public void summonAsksForTheOverlayPermissionThenShowsThePet() throws Exception {
        creator.publish("pet_cat", "小猫");
        Activity detail = openCard(discover(), 0);
        // Overlay drawing is denied first, so the first tap must lead to the permission prompt.
        ShadowSettings.setCanDrawOverlays(false);
        TextView summon = detail.findViewById(R.id.btn_summon);
        summon.performClick();
        AppFlow.waitUntil("overlay prompt", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        clickText(ShadowDialog.getLatestDialog(), "去开启");
        // The prompt's button opens the system overlay-permission settings screen.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(detail).getNextStartedActivity().getAction());
        // With the permission granted, the same button goes on to summon the pet.
        ShadowSettings.setCanDrawOverlays(true);
        summon.performClick();
        AppFlow.waitUntil("summoned", () -> "已召唤到桌面".equals(ShadowToast.getTextOfLatestToast()));
        // Summoning starts FloatingWindowService.
        assertEquals(FloatingWindowService.class.getName(),
                shadowOf(detail.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void creatorWithdrawsTheirPublicDisplay() throws Exception {
        // Published under the viewer's own number, so the viewer opens this pet as its owner.
        CreatorDevice.signIn(USER_PHONE).publish("pet_mine", "我的猫");
        Activity home = discover();
        Activity detail = openCard(home, 0);
        TextView button = detail.findViewById(R.id.btn_add);
        // Waits because the owner-only label replaces "加入控制台" only after the page learns that the
        // viewer owns the pet.
        AppFlow.waitUntil("withdraw offered", () -> button.getText().toString().equals("取消公开"));
        button.performClick();
        // The withdraw is confirmed in a dialog, and on success the detail page finishes itself.
        clickButton("取消公开");
        AppFlow.waitUntil("withdrawn", detail::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已取消公开展示"));
        // The server no longer lists the pet as public.
        assertTrue(!StandInServer.current().group(standin.GalleryEndpoints.class).isPublic("pet_mine"));
        AppFlow.comeBack(home);
        // On return the feed is read again and is empty, as the only pet was withdrawn.
        AppFlow.waitUntil("gone from the feed", () -> grid(home).getChildCount() == 0);
    }

    @Test
    public void reportIsSentAsFeedback() throws Exception {
        creator.publish("pet_cat", "小猫");
        Activity detail = openCard(discover(), 0);
        detail.findViewById(R.id.btn_report).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // A reason is needed, and "其他" needs a few words.
        clickText(sheet, "提交");
        assertEquals("请选择举报原因", ShadowToast.getTextOfLatestToast());
        clickText(sheet, "其他");
        // "其他" chosen with no words written is refused too.
        clickText(sheet, "提交");
        assertEquals("请简单描述举报原因", ShadowToast.getTextOfLatestToast());
        clickText(sheet, "广告引流");
        clickText(sheet, "提交");
        // A preset reason sends the report, and the sent report is confirmed by toast.
        AppFlow.waitUntil("report sent", () -> "举报已提交，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()));
        String user = com.example.jishu_yanzheng.config.UserSessionManager.getInstance().getUserId();
        org.json.JSONObject row = StandInServer.current().group(standin.FeedbackEndpoints.class).submitted(user).get(0);
        // The stored feedback row names the pet and carries the spam reason.
        assertTrue(row.toString(), row.toString().contains("pet_cat") && row.toString().contains("spam"));
    }

    @Test
    public void creatorCenterListsOwnPublicPetsAndOpensOne() throws Exception {
        CreatorDevice.signIn(USER_PHONE).publish("pet_mine", "我的猫");
        Activity home = AppFlow.loggedIn(USER_PHONE);
        home.findViewById(R.id.btn_profile).performClick();
        // AppFlow.next takes the activity started by the last click.
        Activity profile = AppFlow.next(com.example.jishu_yanzheng.ui.ProfileActivity.class);
        profile.findViewById(R.id.row_owned_pets).performClick();
        Activity center = AppFlow.next(com.example.jishu_yanzheng.ui.CreatorCenterActivity.class);
        ViewGroup list = center.findViewById(R.id.pet_list);
        AppFlow.waitUntil("own pets", () -> list.getChildCount() == 1);
        // The count and the list both cover only the viewer's own public pets.
        assertEquals("1", text(center, R.id.tv_public_count));
        assertEquals("我的猫", ((TextView) list.getChildAt(0).findViewById(R.id.tv_pet_name)).getText().toString());
        list.getChildAt(0).performClick();
        Activity detail = AppFlow.next(GalleryPetDetailActivity.class);
        // Opened from the creator center, the detail page renders the same public preview as from
        // the feed.
        AppFlow.waitUntil("detail preview", () -> text(detail, R.id.tv_assets_state).startsWith("公开预览"));
        assertEquals("我的猫", text(detail, R.id.tv_title));
    }

    @Test
    public void legacyPetsPlayTheirDisplayPreviewAndPackageFrames() throws Exception {
        // Two whole-package pets are published. The boolean selects between the two kinds that the
        // test then opens with different ready texts.
        creator.publishWhole("pet_old", "老猫", false);
        creator.publishWhole("pet_view", "展示猫", true);
        Activity home = discover();
        // Both cards count their contents: the display preview's, and the catalog's of the older package.
        for (int i = 0; i < 2; i++) {
            TextView contents = grid(home).getChildAt(i).findViewById(R.id.tv_discover_contents);
            // Counts arrive later than the cards, so each is waited for. Both kinds must show one
            // image, one expression and one action.
            AppFlow.waitUntil("counts", () -> contents.getText().toString().equals("形象1 表情1 动作1"));
        }
        // The display preview plays an action's frames in its dialog.
        Activity view = openCard(home, 0, "公开预览 · 形象");
        ViewGroup tile = (ViewGroup) ((ViewGroup) view.findViewById(R.id.action_strip)).getChildAt(0);
        // Child 1 of the tile, not the tile itself, takes the click that plays the frames.
        tile.getChildAt(1).performClick();
        ImageView played = findImage((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView());
        AppFlow.waitUntil("display frames", () -> played.getDrawable() != null);
        ShadowDialog.getLatestDialog().dismiss();
        // The older package: its catalog's tiles, and the replay of its frames from the package.
        Activity old = openCard(home, 1, "公开形象");
        // The older package shows exactly one action tile, built from its catalog.
        assertEquals(1, ((ViewGroup) old.findViewById(R.id.action_strip)).getChildCount());
        old.findViewById(R.id.btn_replay).performClick();
        // The replay loads two frames from the package and states that count on the assets line.
        AppFlow.waitUntil("replay", () -> text(old, R.id.tv_assets_state).equals("动作预览 · 2 帧"));
        AppFlow.waitUntil("replay frames", () -> hero(old).getDrawable() != null);
        ((ViewGroup) old.findViewById(R.id.action_strip)).getChildAt(0).performClick();
        ImageView frames = findImage((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView());
        AppFlow.waitUntil("action dialog", () -> frames.getDrawable() != null);
    }

    @Test
    public void aWithdrawnPetAndAnUnusablePackageAreRefused() throws Exception {
        creator.publish("pet_cat", "小猫");
        java.util.Map<String, byte[]> broken = new java.util.LinkedHashMap<>();
        // A package whose preview.png holds bytes that are not an image, so decoding it must fail.
        broken.put("pet.json", "{\"name\":\"坏猫\"}".getBytes("UTF-8"));
        broken.put("preview.png", "not an image".getBytes("UTF-8"));
        creator.publishWhole("pet_bad", "坏猫", broken);
        Activity home = discover();
        // Withdrawn after the list was read: its page says so.
        creator.withdraw("pet_cat");
        grid(home).getChildAt(1).performClick();
        Activity gone = AppFlow.open(GalleryPetDetailActivity.class, AppFlow.awaitStarted(GalleryPetDetailActivity.class)).get();
        // The detail page finds the share gone and says so instead of rendering a preview.
        AppFlow.waitUntil("unavailable", () -> text(gone, R.id.tv_assets_state).equals("公开分享暂不可用或已撤下"));
        // A package whose image does not decode is not added to the console.
        Activity bad = openCard(home, 0, "公开形象");
        TextView add = bad.findViewById(R.id.btn_add);
        add.performClick();
        AppFlow.waitUntil("refused", () -> "这只桌宠的资源包无法在当前版本使用".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves the button on its add label.
        assertEquals("加入控制台", add.getText().toString());
        String[] installed = new File(bad.getFilesDir(), "custom_pets").list();
        // The install directory may never have been created, so a null list counts as empty, just
        // like an empty one.
        assertTrue(installed == null || installed.length == 0);
    }
}
