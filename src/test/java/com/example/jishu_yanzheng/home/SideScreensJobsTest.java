/*
 * Covers the message center, creator center and skin shop reached from home. Each test logs in
 * through login, which stores the home activity and returns the session's user id. The test then
 * seeds a StandInServer endpoint group or PetSettings preferences with that id before opening the
 * screen. Screens load asynchronously, so results are awaited with AppFlow.waitUntil before views
 * are read. text reads a TextView by id under any root. The shop test measures and lays out its
 * RecyclerView by hand so the rows exist to inspect.
 */
package com.example.jishu_yanzheng.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.CreatorCenterActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.ui.MessageCenterActivity;
import com.example.jishu_yanzheng.ui.ProfileActivity;
import com.example.jishu_yanzheng.ui.SettingsActivity;
import com.example.jishu_yanzheng.ui.ShopActivity;
import com.ywc.AMi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import standin.AccountResourceEndpoints;
import standin.MessageEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SideScreensJobsTest {
    private MainActivity home;

    @Rule
    public final TestRule app = AppFlow.rule();

    /** Logged in, with the app-session token the app's own servers ask for. */
    private String login(String phone) throws Exception {
        // Sets the home field as a side effect. The returned value is the session's user id, which
        // the server records below are keyed by.
        home = AppFlow.loggedIn(phone);
        return UserSessionManager.getInstance().getUserId();
    }

    private static String text(View root, int id) {
        // Fails with a ClassCastException if the id is not a TextView, and with a
        // NullPointerException if it is absent under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** An official message is listed, marked read when opened, and its link opens. */
    @Test
    public void messageCenterListsMarksReadAndOpensLinks() throws Exception {
        String user = login("13800000009");
        // The message is recorded for this user before the screen opens, so the first load
        // contains it, together with its link and link label.
        StandInServer.current().group(MessageEndpoints.class)
                .send(user, "新装扮上线", "万圣节装扮已经上线。", "https://service.example/events/halloween", "去看看");
        home.findViewById(R.id.btn_messages).performClick();
        MessageCenterActivity center = AppFlow.next(MessageCenterActivity.class);
        ViewGroup list = center.findViewById(R.id.ll_message_list);
        AppFlow.waitUntil("the message", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("新装扮上线", text(row, R.id.tv_item_title));
        assertFalse(center.findViewById(R.id.tv_message_empty).isShown());
        // An unread message shows its dot before it is opened.
        assertTrue(row.findViewById(R.id.iv_item_dot).isShown());

        row.performClick();
        // The dot is hidden as soon as the row is clicked, with no wait.
        assertFalse(row.findViewById(R.id.iv_item_dot).isShown());
        row.findViewById(R.id.tv_item_link).performClick();
        // The link opens as ACTION_VIEW with the message's URL as the data.
        Intent link = shadowOf(AppFlow.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://service.example/events/halloween", link.getDataString());

        // The server keeps it read: a new visit shows no dot.
        MessageCenterActivity again = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        // A fresh instance has no local state, so the wait needs both the reloaded single row and
        // a hidden dot.
        ViewGroup listAgain = again.findViewById(R.id.ll_message_list);
        AppFlow.waitUntil("read on the server", () -> listAgain.getChildCount() == 1
                && !listAgain.getChildAt(0).findViewById(R.id.iv_item_dot).isShown());
    }

    /** The creator overview of the account, from the profile. */
    @Test
    public void creatorCenterShowsTheAccountOverview() throws Exception {
        String user = login("13800000010");
        // One pet, pet_ccc333, is recorded as ready for this user, with an empty entities list
        // under artifact_originals.
        StandInServer.current().group(AccountResourceEndpoints.class).recordReady(user, "pet_ccc333",
                new JSONObject().put("artifact_originals", new JSONObject().put("entities", new JSONArray())));
        home.findViewById(R.id.btn_profile).performClick();
        AppFlow.next(ProfileActivity.class).findViewById(R.id.row_owned_pets).performClick();
        CreatorCenterActivity center = AppFlow.next(CreatorCenterActivity.class);
        View root = center.getWindow().getDecorView();
        // The public count reading "0" is taken as the sign that the overview has loaded.
        AppFlow.waitUntil("the overview", () -> text(root, R.id.tv_public_count).equals("0"));
        // The summary sits in tv_updated_at. It counts 1 creation from the recorded pet, with 0
        // public and 0 likes.
        assertEquals("我的创作 1 只 · 已公开到发现 0 只 · 获得喜欢 0 次", text(root, R.id.tv_updated_at));
        assertEquals("还没有公开到发现的宠物", text(root, R.id.tv_state));
    }

    /** The skin catalogue, coins and equipped skin; only owned skins equip, buying stays closed. */
    @Test
    public void shopEquipsOwnedSkinsOnly() throws Exception {
        login("13800000011");
        // prefs is written directly, and apply updates the in-memory values at once, so the shop
        // sees both skins as owned when it opens.
        PetSettings settings = PetSettings.getInstance(AppFlow.app());
        // A skin the account owns: the test gives it, since buying stays closed.
        settings.prefs.edit().putStringSet("key_owned_items",
                new HashSet<>(Arrays.asList("skin_default", "skin_pink"))).apply();
        home.findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shop entry is picked by menu item id 3, not by its title.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(3));
        ShopActivity shop = AppFlow.next(ShopActivity.class);
        View root = shop.getWindow().getDecorView();
        // A new account shows 0 coins and the default skin 原味米粒 as equipped.
        assertEquals("金币 0", text(root, R.id.tv_coins));
        assertEquals("当前装扮：原味米粒", text(root, R.id.tv_current_skin));
        RecyclerView list = shop.findViewById(R.id.rv_shop);
        // A measure spec value of 0 is UNSPECIFIED. With a 1000 by 3000 layout, the RecyclerView
        // creates a child for each of the three skins.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        assertEquals(3, list.getChildCount());
        // Row 0 is the equipped default. Row 2 is not owned, so it reads 未开放 and is disabled.
        assertEquals("已装备", text(list.getChildAt(0), R.id.btn_action));
        assertEquals("未开放", text(list.getChildAt(2), R.id.btn_action));
        assertFalse(list.getChildAt(2).findViewById(R.id.btn_action).isEnabled());
        // performClick runs the listener even on a disabled view, so this checks that the shop's
        // own handler refuses the purchase and leaves the equipped skin unchanged.
        list.getChildAt(2).findViewById(R.id.btn_action).performClick();
        assertEquals("付费功能暂未开放", ShadowToast.getTextOfLatestToast());
        assertEquals("skin_default", settings.prefs.getString("key_equipped_skin", "skin_default"));

        // Row 1 is skin_pink, which the test made owned, so it can be equipped.
        list.getChildAt(1).findViewById(R.id.btn_action).performClick();
        assertEquals("已换上 粉红回忆", ShadowToast.getTextOfLatestToast());
        assertEquals("skin_pink", settings.prefs.getString("key_equipped_skin", ""));
        assertEquals("当前装扮：粉红回忆", text(root, R.id.tv_current_skin));
        // Laying out again rebinds the rows, so the button labels show the new equipped skin.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        assertEquals("去装备", text(list.getChildAt(0), R.id.btn_action));
        assertEquals("已装备", text(list.getChildAt(1), R.id.btn_action));

        // The shop's settings button opens SettingsActivity, and the close icon finishes the shop.
        shop.findViewById(R.id.btn_shop_settings).performClick();
        AppFlow.next(SettingsActivity.class);
        shop.findViewById(R.id.iv_close).performClick();
        assertTrue(shop.isFinishing());
    }
}
