/*
 * Robolectric test that drives the profile screen the way a user would, starting from a logged-in
 * home screen. It edits the nickname and the signature through the screen's edit dialogs, then
 * feeds a generated photo back as the result of the avatar picker and checks that the saved URL
 * matches what ProfileEndpoints holds for the user. It ends by clicking each settings row and
 * checking which activity, toast or dialog appears. editInDialog and photo are the helpers for the
 * edit dialogs and the avatar photo.
 */
package com.example.jishu_yanzheng.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountProfile;
import com.example.jishu_yanzheng.data.AccountProfileClient;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.AccountSecurityActivity;
import com.example.jishu_yanzheng.ui.CreatorCenterActivity;
import com.example.jishu_yanzheng.ui.FeedbackActivity;
import com.example.jishu_yanzheng.ui.PrivacyPermissionsActivity;
import com.example.jishu_yanzheng.ui.ProfileActivity;
import com.ywc.AMi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.ProfileEndpoints;
import standin.StandInServer;

/**
 * Native graphics mode makes Bitmap drawing and PNG compression in photo run on real native
 * graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {

    @Rule
    public final TestRule app = AppFlow.rule();

    /**
     * Opens the edit dialog of the given row, types the value and saves. Closing the dialog is the
     * sign that the save finished, so the helper waits for that before the caller checks any text.
     */
    private static void editInDialog(ProfileActivity profile, int row, String value) {
        profile.findViewById(row).performClick();
        // Only works if the row click has already shown its AlertDialog, because the latest dialog
        // is read right after the click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.profile_edit_value)).setText(value);
        dialog.findViewById(R.id.profile_edit_save).performClick();
        AppFlow.waitUntil("saved", () -> !dialog.isShowing());
    }

    /** Nickname, signature and avatar saved to profile.example; the rows open their screens. */
    @Test
    public void profileEditsAndRows() throws Exception {
        AppFlow.loggedIn("13812345678").findViewById(R.id.btn_profile).performClick();
        ProfileActivity profile = AppFlow.next(ProfileActivity.class);
        // Edits start only once AccountProfileClient holds a cached profile for this screen.
        AppFlow.waitUntil("profile", () -> AccountProfileClient.cached(profile) != null);

        editInDialog(profile, R.id.ll_edit_nickname, "小米粒");
        editInDialog(profile, R.id.ll_edit_signature, "今天也要开心");
        // The nickname shows in tv_user_id, and the session manager must hold it as well.
        assertEquals("小米粒", ((TextView) profile.findViewById(R.id.tv_user_id)).getText().toString());
        assertEquals("今天也要开心", ((TextView) profile.findViewById(R.id.tv_signature)).getText().toString());
        assertEquals("小米粒", UserSessionManager.getInstance().getNickname());

        profile.findViewById(R.id.iv_avatar).performClick();
        // Robolectric records the picker launch instead of showing it. receiveResult then hands
        // back RESULT_OK with the photo Uri as data, as a user's choice would.
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo(profile)));
        // The avatar save runs asynchronously, and this toast text is how the test knows it has
        // finished.
        AppFlow.waitUntil("avatar saved", () -> "头像已保存".equals(ShadowToast.getTextOfLatestToast()));
        AccountProfile saved = AccountProfileClient.cached(profile);
        String userId = UserSessionManager.getInstance().getUserId();
        // The cached avatar URL must equal the one ProfileEndpoints built for this user id and lie
        // under profile.example, and a local copy must exist in account_profile_avatars.
        assertEquals(StandInServer.current().group(ProfileEndpoints.class).avatarUrl(userId), saved.avatarUrl);
        assertTrue(saved.avatarUrl.startsWith("https://profile.example/"));
        assertTrue(new File(profile.getFilesDir(), "account_profile_avatars").list().length > 0);

        // Each of these rows must start exactly the activity named after it. The notifications row
        // only shows a toast, and the about row opens a dialog.
        profile.findViewById(R.id.row_account_security).performClick();
        AppFlow.next(AccountSecurityActivity.class);
        profile.findViewById(R.id.row_owned_pets).performClick();
        AppFlow.next(CreatorCenterActivity.class);
        profile.findViewById(R.id.row_privacy_permissions).performClick();
        AppFlow.next(PrivacyPermissionsActivity.class);
        profile.findViewById(R.id.row_help_feedback).performClick();
        AppFlow.next(FeedbackActivity.class);
        profile.findViewById(R.id.row_notifications).performClick();
        assertEquals("通知设置暂未开放", ShadowToast.getTextOfLatestToast());
        profile.findViewById(R.id.row_about_ami).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A photo the user picks (as the picker hands it back). */
    private static Uri photo(Activity activity) throws Exception {
        // Builds a 300×300 image in one solid colour and writes it to picked.png in the cache dir.
        // Each call overwrites that file. PNG is lossless, so the quality value of 100 has no
        // effect.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(240, 160, 60));
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
