/*
 * Follows the app's first starts through MainActivity: privacy consent, the first-launch guide, a
 * login that cannot be skipped, and the home shelf. It then checks that a later launch shows no
 * dialog and starts no activity. A second test covers the refusals: declining consent stores
 * nothing and starts nothing, and a guide whose overlay request is cancelled stays open with the
 * first-launch flag still set. State is read back from the AMI_PREFS preferences and from
 * PetSettings.
 */
package com.example.jishu_yanzheng.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.GuideActivity;
import com.example.jishu_yanzheng.ui.LoginActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.ui.NewUserGuideActivity;
import com.ywc.AMi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstStartJobsTest {
    @Rule
    public final TestRule app = AppFlow.rule();

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return AppFlow.app().getSharedPreferences("AMI_PREFS", 0);
    }

    /** Consent, the first-launch guide, the login the app requires, home; the tutorial; a later start goes straight home. */
    @Test
    public void firstStartThroughConsentGuideAndLogin() throws Exception {
        MainActivity first = AppFlow.launch();
        AppFlow.agreePrivacy();
        assertTrue(prefs().getBoolean("agreed_privacy_policy", false));
        // After consent the launch activity finishes and hands over to the guide.
        assertTrue(first.isFinishing());
        GuideActivity guide = AppFlow.next(GuideActivity.class);
        AppFlow.passGuide(guide);
        assertTrue(guide.isFinishing());
        // Passing the guide clears the first-launch flag, which defaults to true when it is
        // absent.
        assertFalse(PetSettings.getInstance(AppFlow.app()).prefs.getBoolean("is_first_launch", true));
        AppFlow.next(MainActivity.class);
        // With no session yet, home sends the user to the login screen.
        LoginActivity login = AppFlow.next(LoginActivity.class);
        // The skip link is hidden, so login cannot be bypassed.
        assertEquals(View.GONE, login.findViewById(R.id.tv_skip).getVisibility());

        MainActivity home = AppFlow.loginBySms(login, "13800000001");
        ViewGroup shelf = home.findViewById(R.id.pet_shelf);
        AppFlow.waitUntil("the shelf", () -> shelf.getChildCount() > 0);
        home.findViewById(R.id.btn_help).performClick();
        NewUserGuideActivity tutorial = AppFlow.next(NewUserGuideActivity.class);
        tutorial.findViewById(R.id.btn_guide_start).performClick();
        assertTrue(tutorial.isFinishing());

        // The reset clears dialogs recorded so far, so the null check below covers only the next
        // launch.
        ShadowAlertDialog.reset();
        MainActivity again = AppFlow.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The later start opens no other activity and stays on home.
        assertNull(shadowOf(AppFlow.app()).getNextStartedActivity());
        AppFlow.waitUntil("the shelf", () -> ((ViewGroup) again.findViewById(R.id.pet_shelf)).getChildCount() > 0);
    }

    /** "不同意" closes the app with nothing stored; a guide left without the overlay permission stays. */
    @Test
    public void refusalsKeepTheUserOut() throws Exception {
        MainActivity first = AppFlow.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The cancel button of the consent dialog is the refusal.
        dialog.findViewById(R.id.btn_dialog_cancel).performClick();
        assertTrue(first.isFinishing());
        assertFalse(prefs().getBoolean("agreed_privacy_policy", false));
        // The app closes without storing consent and without starting anything.
        assertNull(shadowOf(AppFlow.app()).getNextStartedActivity());

        AppFlow.launch();
        AppFlow.agreePrivacy();
        GuideActivity guide = AppFlow.next(GuideActivity.class);
        guide.findViewById(R.id.btn_enter_app).performClick();
        // Entering the app asks for the overlay permission. Once confirmed, the guide starts an
        // activity for its result, answered at the next step with RESULT_CANCELED.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        shadowOf(guide).receiveResult(shadowOf(guide).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertFalse(guide.isFinishing());
        assertEquals("宠物需要悬浮窗权限才能来到桌面哦", ShadowToast.getTextOfLatestToast());
        // The first-launch flag is still set, so the guide will show again on the next start.
        assertTrue(PetSettings.getInstance(AppFlow.app()).prefs.getBoolean("is_first_launch", true));
    }
}
