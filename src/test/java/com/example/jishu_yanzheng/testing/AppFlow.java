package com.example.jishu_yanzheng.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.a0_2;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.bumptech.glide.Glide;
import com.example.jishu_yanzheng.StartApp;
import com.example.jishu_yanzheng.config.DeviceIdProvider;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.ShareLinks;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountProfileCache;
import com.example.jishu_yanzheng.ui.CustomPetActivity;
import com.example.jishu_yanzheng.ui.FloatingWindowService;
import com.example.jishu_yanzheng.ui.GuideActivity;
import com.example.jishu_yanzheng.ui.LoginActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.utils.OperationTracker;
import com.example.jishu_yanzheng.ui.ProfileActivity;
import com.ywc.AMi.R;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.BmobEndpoints;
import standin.StandInServer;

/**
 * The user's way into the app, shared by the job tests: the stand-in server, the launcher, the
 * privacy dialog, the first-launch guide and the SMS-code login, each through the app's own views.
 */
public final class AppFlow {
    public static final long TIMEOUT_MS = 60_000L;
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    private AppFlow() {
    }

    /** For a test class, in place of start and stop: {@code @Rule public final TestRule app = AppFlow.rule();} */
    public static TestRule rule() {
        return new ExternalResource() {
            @Override protected void before() throws Exception {
                start();
            }

            @Override protected void after() {
                try {
                    stop();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /** For @Before: the stand-in server, the device's key store and WorkManager's test set-up. */
    public static void start() throws Exception {
        newProcess();
        // Bound to this test's Application now, so a thread the last test left running cannot bind it to its own.
        PetSettings.getInstance(app());
        // Native graphics look up their JNI classes on the first file decode: done here on the main
        // thread, since from an app thread (frame decoder, Glide) that lookup fails and aborts the JVM.
        File warm = File.createTempFile("warm", ".png");
        try (FileOutputStream out = new FileOutputStream(warm)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(warm.getPath());
        warm.delete();
        DeviceKeyStore.install();
        StandInServer.start();
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** For @After. */
    public static void stop() throws Exception {
        drainAnalytics();
        StandInServer.stop();
        Glide.tearDown();
        newProcess();
    }

    /**
     * A new app process: Robolectric gives each test a new Application but keeps the statics the
     * app holds per process (consent flag, singletons bound to the last Application).
     */
    public static void newProcess() throws Exception {
        // The old process's screens are gone with it (their delayed posts and refreshes too).
        for (ActivityController<?> controller : CONTROLLERS.values()) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        CONTROLLERS.clear();
        a0_2.privacyAgreed = false;
        UserSessionManager.instance = null;
        com.example.jishu_yanzheng.im.MessageConnectionManager.instance = null;
        PetSettings.instance = null;
        setStatic(ShareLinks.class, null, "initialized", false);
        setStatic(AccountProfileCache.class, null, "instance", null);
        setStatic(DeviceIdProvider.class, DeviceIdProvider.getInstance(), "deviceId", "");
        // Analytics: the outbox file and the upload in flight belong to the last process.
        OperationTracker.uploading = false;
        setStatic(OperationTracker.class, null, "outbox", null);
        setStatic(OperationTracker.class, null, "statSyncing", false);
        // The creator's generation mirror (shared* fields) and the desktop pet's playback state
        // (running instance, generation, switch in flight) live per process too.
        for (Class<?> owner : new Class<?>[] {CustomPetActivity.class, FloatingWindowService.class}) {
            for (Field field : owner.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                Class<?> type = field.getType();
                setStatic(owner, null, field.getName(), type == String.class ? "" : type == boolean.class ? (Object) false
                        : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null);
            }
        }
        // FileProvider keeps each authority's roots, made from the last Application's folders.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Another user's phone: the screens opened so far close; a new install (newInstall) whose clipboard
     * is empty and whose overlay permission is not granted yet; the servers keep what they hold.
     */
    public static void anotherPhone() throws Exception {
        for (ActivityController<?> screen : CONTROLLERS.values()) screen.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        newInstall();
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app()).clearNextStartedActivities();
    }

    /**
     * The same user's other phone: a new install (the app's files, cache and preferences empty, no
     * work queued) in a new process.
     */
    public static void newInstall() throws Exception {
        WorkManager.getInstance(app()).cancelAllWork();
        deleteChildren(app().getFilesDir());
        deleteChildren(app().getCacheDir());
        String[] prefs = new File(app().getDataDir(), "shared_prefs").list();
        if (prefs != null) for (String name : prefs) {
            app().getSharedPreferences(name.replaceFirst("\\.xml$", ""), 0).edit().clear().commit();
        }
        StandInServer.current().group(BmobEndpoints.class).smsIntervalMs = 0;
        newProcess();
    }

    /**
     * Puts the install in use aside (its preferences: device id, account, settings) and goes on, in a
     * new process, with kept, one put aside before (a new install if null); the one put aside.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, ?>> switchInstall(Map<String, Map<String, ?>> kept) throws Exception {
        Map<String, Map<String, ?>> current = new HashMap<>();
        for (String name : new File(app().getDataDir(), "shared_prefs").list()) {
            String prefs = name.replaceFirst("\\.xml$", "");
            current.put(prefs, new HashMap<>(app().getSharedPreferences(prefs, 0).getAll()));
        }
        newInstall();
        if (kept != null) for (Map.Entry<String, Map<String, ?>> prefs : kept.entrySet()) {
            SharedPreferences.Editor editor = app().getSharedPreferences(prefs.getKey(), 0).edit();
            for (Map.Entry<String, ?> e : prefs.getValue().entrySet()) {
                Object v = e.getValue();
                if (v instanceof String) editor.putString(e.getKey(), (String) v);
                else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
                else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
                else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
                else if (v instanceof Float) editor.putFloat(e.getKey(), (Float) v);
                else editor.putStringSet(e.getKey(), (java.util.Set<String>) v);
            }
            editor.commit();
        }
        return current;
    }

    private static void deleteChildren(File dir) {
        File[] children = dir.listFiles();
        if (children != null) for (File child : children) {
            deleteChildren(child);
            child.delete();
        }
    }

    /**
     * The host runs the app's queued work (WorkManager): network and delays met, until none waits;
     * true, so that waits can run it before each look.
     */
    public static boolean runWork() {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app());
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> queued;
            try {
                queued = WorkManager.getInstance(app()).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (queued.isEmpty()) return true;
            for (WorkInfo work : queued) {
                try {
                    driver.setAllConstraintsMet(work.getId());
                    driver.setInitialDelayMet(work.getId());
                } catch (IllegalArgumentException | IllegalStateException replaced) {
                    // The app replaced or ran it meanwhile (unique work): the next round sees the rest.
                }
            }
        }
        return true;
    }

    /** Lets the events the test tracked reach the server (up to 5 s), so none lands in the next test's. */
    private static void drainAnalytics() throws Exception {
        Field syncing = OperationTracker.class.getDeclaredField("statSyncing");
        syncing.setAccessible(true);
        long end = System.currentTimeMillis() + 5_000L;
        do {
            OperationTracker.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while ((OperationTracker.uploading || syncing.getBoolean(null)) && System.currentTimeMillis() < end);
    }

    private static void setStatic(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until condition holds (background work posts its results there); the
     * looper's clock moves on with the time waited, so delayed work comes due as on a device.
     */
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The host's network is up: the work enqueued under uniqueName runs; its state after the run (ENQUEUED: retry). */
    public static WorkInfo.State runWork(String uniqueName) throws Exception {
        WorkManager work = WorkManager.getInstance(app());
        List<List<WorkInfo>> infos = new java.util.ArrayList<>();
        waitUntil(uniqueName + " enqueued", () -> {
            try {
                infos.add(0, work.getWorkInfosForUniqueWork(uniqueName).get());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !infos.get(0).isEmpty();
        });
        java.util.UUID id = infos.get(0).get(0).getId();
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

    /**
     * Waits for the showing dialog that holds what the test looks for (the latest such): a dialog
     * from other work (a late tip, a result) may have come on top of it.
     */
    public static <T extends Dialog> T shownDialog(String what, java.util.function.Predicate<View> holds) {
        Dialog[] found = {null};
        waitUntil(what, () -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.isShowing() && holds.test(shown.getWindow().getDecorView())) found[0] = shown;
            }
            return found[0] != null;
        });
        @SuppressWarnings("unchecked") T dialog = (T) found[0];
        return dialog;
    }

    /** Lets ms of time pass with the main looper running (to see that nothing happens). */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitUntil(ms + " ms", () -> System.currentTimeMillis() >= end);
    }

    /**
     * Opens the next activity of the given type the app started; screens it started before that
     * one on its own (the daily update offer, say) are passed over.
     */
    public static <T extends Activity> T next(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
            assertNotNull("no " + type.getSimpleName() + " started", intent);
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The lifecycle controller of an activity next() or open() opened (new intents, say). */
    public static ActivityController<?> controller(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    /** The user leaves activity (opened by next) for a while and comes back to it. */
    public static void comeBack(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the EditText id of activity. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits until the app starts an activity of type (passing over others it starts meanwhile); its intent. */
    public static Intent awaitStarted(Class<? extends Activity> type) {
        Intent[] found = {null};
        waitUntil(type.getSimpleName() + " started", () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(app()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens intent's activity as the device shows it: created, resumed, its window focused. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        CONTROLLERS.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The launcher, as the device's launcher opens it. */
    public static MainActivity launch() throws Exception {
        return (MainActivity) StartApp.launch();
    }

    /** "同意并继续" on the privacy dialog the launcher shows. */
    public static void agreePrivacy() {
        AlertDialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView title = shown.findViewById(R.id.tv_dialog_title);
            if (shown.isShowing() && title != null && "隐私政策".contentEquals(title.getText())) dialog = (AlertDialog) shown;
        }
        assertNotNull("no privacy dialog", dialog);
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first-launch guide: enter, accept the overlay explanation, the host grants the permission. */
    public static void passGuide(GuideActivity guide) {
        guide.findViewById(R.id.btn_enter_app).performClick();
        if (Settings.canDrawOverlays(app())) return; // granted on an earlier install: no dialog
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
        type(login, R.id.et_phone, phone);
        login.findViewById(R.id.cb_privacy_agree_quick).performClick();
        login.findViewById(R.id.tv_get_code).performClick();
        waitUntil("SMS code page", () -> login.findViewById(R.id.page_sms_code).isShown());
        return StandInServer.lastSmsCode(phone);
    }

    /** SMS-code login on the login screen; the home screen it returns to. */
    public static MainActivity loginBySms(LoginActivity login, String phone) {
        type(login, R.id.et_code, requestCode(login, phone));
        waitUntil("login", login::isFinishing);
        return next(MainActivity.class);
    }

    /** "退出登录" in the profile drawer; the login screen it opens. */
    public static LoginActivity logout(MainActivity home) {
        home.findViewById(R.id.btn_profile).performClick();
        next(ProfileActivity.class).findViewById(R.id.btn_logout).performClick();
        return next(LoginActivity.class);
    }

    /** The app-session token the app asks for after a login (its own thread), once stored. */
    public static String appSessionToken() {
        UserSessionManager session = UserSessionManager.getInstance();
        waitUntil("app-session token", () -> !session.getStoredToken().isEmpty());
        return session.getStoredToken();
    }

    /**
     * A first start through to the home screen, logged in by SMS code as phone, as a user goes on from
     * it: once the app-session token is issued (pages keep the login they open with) and the usage tip
     * that the home screen shows 0.8 s later is closed (else a later wait could take it for its dialog).
     */
    public static MainActivity loggedIn(String phone) throws Exception {
        MainActivity home = loginBySms(toLogin(), phone);
        appSessionToken();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        shownDialog("the usage tip", d -> Views.text(d, "使用小贴士") != null).findViewById(R.id.btn_dialog_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }
}
