/*
 * Checks the daily check-in on the home screen against StandInServer. A new account sees three
 * credits, and a check-in adds one and disables the button. A relaunch reads the checked-in state
 * from the server and refuses a second check-in without changing the server's count.
 */
package com.example.jishu_yanzheng.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.ywc.AMi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.CheckinEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CheckinJobsTest {
    @Rule
    public final TestRule app = AppFlow.rule();

    private static String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The credits on home; a check-in adds one; a second one the same day adds none. */
    @Test
    public void dailyCheckinAddsOneCredit() throws Exception {
        MainActivity home = AppFlow.loggedIn("13800000006");
        // A new account starts with three credits.
        AppFlow.waitUntil("the credits", () -> text(home, R.id.tv_credits).equals("动作生成机会：3 次"));
        assertEquals("每日签到", text(home, R.id.btn_checkin));

        home.findViewById(R.id.btn_checkin).performClick();
        AppFlow.waitUntil("checked in", () -> text(home, R.id.btn_checkin).equals("今日已签到"));
        assertEquals("签到成功，已获得 1 次动作生成机会", ShadowToast.getTextOfLatestToast());
        assertEquals("动作生成机会：4 次", text(home, R.id.tv_credits));
        // After a successful check-in the button is disabled, so it cannot be tapped again on this
        // screen.
        assertFalse(home.findViewById(R.id.btn_checkin).isEnabled());
        String user = UserSessionManager.getInstance().getUserId();
        // The server holds 3 + 1 = 4, matching the label.
        assertEquals(4, StandInServer.current().group(CheckinEndpoints.class).credits(user));

        // The next start reads today's state from the server.
        MainActivity again = AppFlow.launch();
        AppFlow.waitUntil("today's state", () -> text(again, R.id.btn_checkin).equals("今日已签到"));
        assertEquals("动作生成机会：4 次", text(again, R.id.tv_credits));
        again.findViewById(R.id.btn_checkin).performClick();
        AppFlow.waitUntil("the refusal", () -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves the server count at 4.
        assertEquals(4, StandInServer.current().group(CheckinEndpoints.class).credits(user));
    }
}
