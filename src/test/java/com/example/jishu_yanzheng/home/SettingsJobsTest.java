/*
 * Checks that switches on the settings screen are saved to PetSettings and reach a running
 * FloatingWindowService. runPet starts the pet from home, builds the service from the started
 * intent, and registers it with the ActivityManager shadow as a running service. deliverUpdate
 * then takes each UPDATE_SETTINGS intent the app starts and feeds it to that service, since
 * Robolectric records started services without delivering to them. petImage finds the pet's image
 * among the windows the service added, so each effect is checked on the view itself. The pet field
 * is shared by these helpers and destroyed in tearDown.
 */
package com.example.jishu_yanzheng.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.FloatingWindowService;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.ui.SettingsActivity;
import com.ywc.AMi.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Null until runPet runs, so tearDown only destroys a service that was built.
     */
    private ServiceController<FloatingWindowService> pet;

    @Rule
    public final TestRule app = AppFlow.rule();

    @After
    public void tearDown() {
        if (pet != null) pet.destroy();
    }

    /** The desktop pet started from home, as the system runs it and lists it as running. */
    private void runPet(MainActivity home) {
        home.findViewById(R.id.btn_start_pet).performClick();
        pet = Robolectric.buildService(FloatingWindowService.class,
                shadowOf(AppFlow.app()).getNextStartedService()).create().startCommand(0, 1);
        // The running-service list is set by hand, so code that asks ActivityManager for running
        // services finds the pet.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(AppFlow.app(), FloatingWindowService.class);
        shadowOf((ActivityManager) AppFlow.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    /** The pet's image in its window on the desktop. */
    private View petImage() {
        WindowManager windows = (WindowManager) pet.get().getSystemService(Context.WINDOW_SERVICE);
        // Scans every root view the window manager holds and returns the first that contains
        // iv_floating_anim.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            View image = root.findViewById(R.id.iv_floating_anim);
            if (image != null) return image;
        }
        throw new AssertionError("no pet window");
    }

    /** Hands the settings change the app sent to the running pet. */
    private void deliverUpdate() {
        // getNextStartedService removes the intent it returns, so each settings change must be
        // delivered once and in order.
        Intent update = shadowOf(AppFlow.app()).getNextStartedService();
        assertEquals("UPDATE_SETTINGS", update.getAction());
        // startId 2 follows the 1 used when the service was started.
        pet.withIntent(update).startCommand(0, 2);
    }

    /** Each setting is saved for the account and reaches the running pet. */
    @Test
    public void settingsReachTheRunningPet() throws Exception {
        MainActivity home = AppFlow.loggedIn("13800000005");
        runPet(home);
        home.findViewById(R.id.btn_settings).performClick();
        SettingsActivity settings = AppFlow.next(SettingsActivity.class);
        PetSettings stored = PetSettings.getInstance(AppFlow.app());
        // An exact delta of 0 is used. scaleX 1 is the unmirrored image, and facing right is
        // expected to flip it to -1.
        assertEquals(1f, petImage().getScaleX(), 0f);

        // Each switch click writes the setting at once, before any update reaches the pet.
        settings.findViewById(R.id.sw_face_right).performClick();
        assertTrue(stored.isFaceRight());
        deliverUpdate();
        assertEquals(-1f, petImage().getScaleX(), 0f);

        settings.findViewById(R.id.sw_auto_edge).performClick();
        assertTrue(stored.isAutoEdgeEnabled());
        // Turning auto-edge on reveals its options block.
        assertTrue(settings.findViewById(R.id.ll_auto_edge_options).isShown());
        deliverUpdate();

        settings.findViewById(R.id.rb_resume_edge).performClick();
        // The resume-at-edge choice is stored as 1 under resume_mode. getIntPref's first argument,
        // 0, is returned when nothing is stored.
        assertEquals(1, stored.getIntPref(0, "resume_mode"));
        deliverUpdate();

        String userId = UserSessionManager.getInstance().getUserId();
        // The sync code shown is the session's user id, and tapping the row copies that same id to
        // the clipboard.
        assertEquals(userId, ((TextView) settings.findViewById(R.id.tv_sync_code)).getText().toString());
        settings.findViewById(R.id.ll_sync_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) AppFlow.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(userId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("还没有备份记录", ((TextView) settings.findViewById(R.id.tv_backup_status)).getText().toString());
        settings.findViewById(R.id.iv_back).performClick();
        assertTrue(settings.isFinishing());
        // Once home is resumed, its own switches read the stored values set on the settings
        // screen.
        AppFlow.comeBack(home);
        assertTrue(((android.widget.CompoundButton) home.findViewById(R.id.sw_face_right)).isChecked());
        assertTrue(((android.widget.CompoundButton) home.findViewById(R.id.sw_auto_edge)).isChecked());
    }
}
