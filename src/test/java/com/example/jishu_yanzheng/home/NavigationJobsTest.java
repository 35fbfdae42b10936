/*
 * Drives the home screen under Robolectric, tapping each button and popup-menu entry and asserting
 * that the expected activity starts and is not already finishing. The two tap overloads and menu
 * work together: AppFlow.next returns the activity the last click started, and menu reads the home
 * field, which only homeOpensEveryScreen sets. The second test starts from a bare launch, so the
 * privacy consent dialog is up. It opens the policy from that dialog's message, checks that
 * closing the policy leaves the dialog showing, and checks that agreeing leads on to the guide.
 */
package com.example.jishu_yanzheng.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.CreatorCenterActivity;
import com.example.jishu_yanzheng.ui.CustomPetActivity;
import com.example.jishu_yanzheng.ui.FeedbackActivity;
import com.example.jishu_yanzheng.ui.GuideActivity;
import com.example.jishu_yanzheng.ui.LoginActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.ui.MessageCenterActivity;
import com.example.jishu_yanzheng.ui.PrivacyPermissionsActivity;
import com.example.jishu_yanzheng.ui.PrivacyPolicyActivity;
import com.example.jishu_yanzheng.ui.ProfileActivity;
import com.example.jishu_yanzheng.ui.SettingsActivity;
import com.example.jishu_yanzheng.ui.ShopActivity;
import com.ywc.AMi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {
    private MainActivity home;

    @Rule
    public final TestRule app = AppFlow.rule();

    /**
     * Searches the activity's whole decor view, so an id anywhere in its window is found.
     */
    private <T extends Activity> T tap(Activity from, int id, Class<T> screen) {
        return tap(from.getWindow().getDecorView(), id, screen);
    }

    /**
     * The click must start exactly the class given, because AppFlow.next takes the next started
     * screen as that class. The assertion fails for a screen that finishes itself as soon as it
     * opens.
     */
    private <T extends Activity> T tap(View from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        T opened = AppFlow.next(screen);
        assertFalse(opened.isFinishing());
        return opened;
    }

    /**
     * Needs home to be set first. The menu is opened again on every call, and the item is matched
     * by its exact title. The popup's registered listener is then called directly with that item,
     * and the method returns the screen it starts. If no title matches, the test fails with the
     * missing title in the message.
     */
    private <T extends Activity> T menu(String title, Class<T> screen) {
        home.findViewById(R.id.btn_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // getTitle returns a CharSequence, so it is turned into a String before equals, which
            // would otherwise compare types and fail.
            if (title.equals(item.getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return AppFlow.next(screen);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Every screen the home screen opens, and the ones behind the profile and privacy screens. */
    @Test
    public void homeOpensEveryScreen() throws Exception {
        // The returned home activity is kept in the field because menu opens every popup from it.
        home = AppFlow.loggedIn("13800000004");
        ProfileActivity profile = tap(home, R.id.btn_profile, ProfileActivity.class);
        tap(profile, R.id.row_owned_pets, CreatorCenterActivity.class);
        tap(profile, R.id.row_help_feedback, FeedbackActivity.class);
        tap(home, R.id.btn_custom_pet, CustomPetActivity.class);
        tap(home, R.id.btn_settings, SettingsActivity.class);
        tap(home, R.id.btn_messages, MessageCenterActivity.class);
        // The login screen still opens for a logged-in account. Its skip link must be visible, and
        // tapping it only finishes that screen.
        LoginActivity login = tap(home, R.id.btn_login, LoginActivity.class);
        assertTrue(login.findViewById(R.id.tv_skip).isShown());
        login.findViewById(R.id.tv_skip).performClick();
        assertTrue(login.isFinishing());

        // Each menu call clicks btn_menu on home again, so these run one after another without
        // returning from the screens they open.
        menu("消息中心", MessageCenterActivity.class);
        PrivacyPermissionsActivity privacy = menu("隐私与权限", PrivacyPermissionsActivity.class);
        menu("皮肤商店", ShopActivity.class);
        menu("意见反馈", FeedbackActivity.class);
        // The privacy screen kept from the menu is still live, and its policy card opens the
        // policy screen.
        tap(privacy, R.id.card_privacy_policy, PrivacyPolicyActivity.class);
    }

    /** The policy from the consent dialog; back returns to the dialog, which still asks. */
    @Test
    public void privacyPolicyFromTheConsentDialog() throws Exception {
        // Launching without a login leaves the consent dialog as the latest AlertDialog.
        AppFlow.launch();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message view is itself the click target that opens the policy.
        PrivacyPolicyActivity policy = tap(consent.getWindow().getDecorView(), R.id.tv_dialog_message,
                PrivacyPolicyActivity.class);
        // Only the leading heading of the policy text is checked.
        assertTrue(((TextView) policy.findViewById(R.id.tv_policy)).getText().toString().startsWith("AMi 隐私政策"));
        policy.findViewById(R.id.iv_back).performClick();
        assertTrue(policy.isFinishing());
        // Closing the policy counts as neither agreeing nor refusing, so the dialog is still
        // waiting for an answer.
        assertTrue(consent.isShowing());
        AppFlow.agreePrivacy();
        AppFlow.next(GuideActivity.class);
    }
}
