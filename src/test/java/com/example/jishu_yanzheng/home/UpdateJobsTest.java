/*
 * Exercises the app update from two entry points: the daily check after login, and the 检查更新 button
 * in the profile's about dialog. server() reaches the UpdateEndpoints group, where a release is
 * published with a version code, a name and notes. started() waits for the next activity that
 * background work starts and consumes its intent. The first test walks through the
 * install-permission prompt, the download, the SHA-256 match and the installer intent, then checks
 * that there is no second offer the same day. The second test checks the no-update toast, and
 * checks that a download not matching the announced release is deleted and never installed.
 */
package com.example.jishu_yanzheng.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.example.jishu_yanzheng.data.AccountResourceClient;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.AppUpdateActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.ui.ProfileActivity;
import com.ywc.AMi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import standin.StandInServer;
import standin.UpdateEndpoints;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    @Rule
    public final TestRule app = AppFlow.rule();

    private static UpdateEndpoints server() {
        return StandInServer.current().group(UpdateEndpoints.class);
    }

    /** The next activity the app starts, once background work has started it. */
    private static Intent started() {
        // A one-element array lets the lambda keep the intent it polled, since a lambda can only
        // capture effectively final locals.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity consumes each intent it returns. A null result makes the wait
        // poll again.
        AppFlow.waitUntil("a screen", () -> (intent[0] = shadowOf(AppFlow.app()).getNextStartedActivity()) != null);
        return intent[0];
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The daily check finds the newer release; the APK is downloaded, checked and handed to the installer. */
    @Test
    public void dailyCheckDownloadsAndInstalls() throws Exception {
        // Published before login, so the check that runs after login sees version code 83.
        server().publish(83, "3.03.18", "新增装扮");
        AppFlow.loggedIn("13800000007");
        Intent offer = started();
        assertEquals(AppUpdateActivity.class.getName(), offer.getComponent().getClassName());
        // The offer intent is replayed into an activity built by hand, because the shadow only
        // records the start.
        AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, offer).setup().get();
        assertEquals("发现新版本 3.03.18", text(update, R.id.tv_update_version));
        assertEquals("新增装扮", text(update, R.id.tv_update_notes));

        update.findViewById(R.id.btn_update_now).performClick();
        // Without install permission, the first tap opens ACTION_MANAGE_UNKNOWN_APP_SOURCES and
        // turns the button into 立即安装.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
        assertEquals("立即安装", text(update, R.id.btn_update_now));
        // Permission is granted through the package manager shadow before the second tap.
        shadowOf(AppFlow.app().getPackageManager()).setCanRequestPackageInstalls(true);
        update.findViewById(R.id.btn_update_now).performClick();
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is cached under update/ and named from the version code, so code 83 gives
        // ami-83.apk.
        File apk = new File(AppFlow.app().getCacheDir(), "update/ami-83.apk");
        // The file is exposed through the FileProvider authority, with a read grant on the intent.
        assertEquals(FileProvider.getUriForFile(AppFlow.app(), "com.ywc.AMi.fileprovider", apk), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The checksum announced in the offer's extra must equal the SHA-256 of the downloaded
        // file.
        assertEquals(offer.getStringExtra("extra_sha256"), AccountResourceClient.sha256(apk));

        // Checked once a day: the next start the same day asks nothing.
        AppFlow.launch();
        // Gives background work time to run. No activity may start, since the day's check has
        // already happened.
        AppFlow.idleFor(500);
        assertNull(shadowOf(AppFlow.app()).getNextStartedActivity());
    }

    private static void checkFromAbout(ProfileActivity profile) {
        // The about row opens a dialog, and its check button is found by its text.
        profile.findViewById(R.id.row_about_ami).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        ArrayList<View> buttons = new ArrayList<>();
        about.getWindow().getDecorView().findViewsWithText(buttons, "检查更新", View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view with that text. If there is none, get throws
        // IndexOutOfBoundsException.
        buttons.get(0).performClick();
    }

    /** The about row: no newer release is no update; a package that is not the announced one is refused. */
    @Test
    public void aboutRowKeepsTheVersionGateAndChecksTheDownload() throws Exception {
        MainActivity home = AppFlow.loggedIn("13800000008");
        home.findViewById(R.id.btn_profile).performClick();
        ProfileActivity profile = AppFlow.next(ProfileActivity.class);
        checkFromAbout(profile);
        // With nothing published, the answer is the toast 已是最新版本 and no screen opens.
        AppFlow.waitUntil("the answer", () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(AppFlow.app()).getNextStartedActivity());

        server().publish(83, "3.03.18", "");
        checkFromAbout(profile);
        // Version 83 is now published, so the check opens the offer, which is built from the
        // started intent.
        AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, started()).setup().get();
        // The release is republished under the same code with another name after the offer opened,
        // so the download no longer matches what the open offer announced.
        server().publish(83, "3.03.18-rebuilt", "");
        update.findViewById(R.id.btn_update_now).performClick();
        // The refused download leaves the button at 重新下载 and a progress line starting with 安装包. No
        // installer starts, and the cached APK is removed.
        AppFlow.waitUntil("the check", () -> text(update, R.id.btn_update_now).equals("重新下载"));
        assertTrue(text(update, R.id.tv_update_progress).startsWith("安装包"));
        assertNull(shadowOf(AppFlow.app()).getNextStartedActivity());
        assertTrue(!new File(AppFlow.app().getCacheDir(), "update/ami-83.apk").exists());
    }
}
