package com.example.jishu_yanzheng.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.a0_2;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.bumptech.glide.Glide;
import com.example.jishu_yanzheng.StartApp;
import com.example.jishu_yanzheng.config.DeviceIdProvider;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.ShareLinks;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountProfileCache;
import com.example.jishu_yanzheng.ui.GuideActivity;
import com.example.jishu_yanzheng.ui.LoginActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.ywc.AMi.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The user's way into the app, shared by the job tests: the stand-in server, the launcher, the
 * privacy dialog, the first-launch guide and the SMS-code login, each through the app's own views.
 */
public final class AppFlow {
    public static final long TIMEOUT_MS = 20_000L;

    private AppFlow() {
    }

    /** For @Before: the stand-in server and WorkManager's test set-up. */
    public static void start() throws Exception {
        newProcess();
        StandInServer.start();
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** For @After. */
    public static void stop() throws Exception {
        StandInServer.stop();
        Glide.tearDown();
        newProcess();
    }

    /**
     * A new app process: Robolectric gives each test a new Application but keeps the statics the
     * app holds per process (consent flag, singletons bound to the last Application).
     */
    public static void newProcess() throws Exception {
        a0_2.a_4 = false;
        UserSessionManager.instance = null;
        PetSettings.instance = null;
        setStatic(ShareLinks.class, null, "initialized", false);
        setStatic(AccountProfileCache.class, null, "instance", null);
        setStatic(DeviceIdProvider.class, DeviceIdProvider.getInstance(), "deviceId", "");
    }

    private static void setStatic(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until condition holds (background work posts its results there). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The host's network is up: the work enqueued under uniqueName runs; its state after the run (ENQUEUED: retry). */
    public static WorkInfo.State runWork(String uniqueName) throws Exception {
        WorkManager work = WorkManager.getInstance(app());
        List<WorkInfo> infos = work.getWorkInfosForUniqueWork(uniqueName).get();
        assertTrue("no work " + uniqueName, !infos.isEmpty());
        java.util.UUID id = infos.get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(app()).setAllConstraintsMet(id);
        WorkInfo[] info = new WorkInfo[1];
        waitUntil(uniqueName + " run", () -> {
            try {
                info[0] = work.getWorkInfoById(id).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return info[0].getState().isFinished()
                    || info[0].getState() == WorkInfo.State.ENQUEUED && info[0].getRunAttemptCount() > 0;
        });
        return info[0].getState();
    }

    /** Opens the next activity the app started, which must be of the given type. */
    public static <T extends Activity> T next(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started, expected " + type.getSimpleName(), intent);
        assertTrue("started " + intent.getComponent() + ", expected " + type.getSimpleName(),
                intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The launcher, as the device's launcher opens it. */
    public static MainActivity launch() throws Exception {
        return (MainActivity) StartApp.launch();
    }

    /** "同意并继续" on the privacy dialog the launcher shows. */
    public static void agreePrivacy() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no privacy dialog", dialog);
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first-launch guide: enter, accept the overlay explanation, the host grants the permission. */
    public static void passGuide(GuideActivity guide) {
        guide.findViewById(R.id.btn_enter_app).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        Intent settings = shadowOf(guide).getNextStartedActivityForResult().intent;
        shadowOf(app()).getNextStartedActivity(); // the same settings screen, as the app saw it start
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(guide).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launcher, privacy, guide: the login screen the app asks for on a first start. */
    public static LoginActivity toLogin() throws Exception {
        launch();
        agreePrivacy();
        passGuide(next(GuideActivity.class));
        next(MainActivity.class);
        return next(LoginActivity.class);
    }

    /** Asks a code for phone on the quick page; the code the stand-in sent. */
    public static String requestCode(LoginActivity login, String phone) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        login.findViewById(R.id.cb_privacy_agree_quick).performClick();
        login.findViewById(R.id.tv_get_code).performClick();
        waitUntil("SMS code page", () -> login.findViewById(R.id.page_sms_code).isShown());
        return StandInServer.lastSmsCode(phone);
    }

    /** SMS-code login on the login screen; the home screen it returns to. */
    public static MainActivity loginBySms(LoginActivity login, String phone) {
        ((EditText) login.findViewById(R.id.et_code)).setText(requestCode(login, phone));
        waitUntil("login", login::isFinishing);
        return next(MainActivity.class);
    }

    /** A first start through to the home screen, logged in by SMS code as phone. */
    public static MainActivity loggedIn(String phone) throws Exception {
        return loginBySms(toLogin(), phone);
    }
}
