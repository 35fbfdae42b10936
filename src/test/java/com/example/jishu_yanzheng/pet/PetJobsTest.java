/*
 * Robolectric tests that drive the floating pet end to end. The app's buttons, home-screen widget
 * or detail screen only queue a service start; runServiceStart hands that intent to a single
 * FloatingWindowService controller that lives for the whole test, and the helpers read back the
 * overlay windows held by the shadowed WindowManager. The action on screen is found by comparing
 * the pet ImageView's bitmap pixel for pixel against frames decoded from the built-in pet_skin
 * assets or from a custom package. played() recovers the order of actions from PetLatency log
 * lines. Touches go straight to the pet image while pass advances the main looper's clock, so
 * taps, long presses, drags and idle timeouts all run on looper time.
 */
package com.example.jishu_yanzheng.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import androidx.recyclerview.widget.RecyclerView;
import com.example.jishu_yanzheng.ui.AppSelectActivity;
import com.example.jishu_yanzheng.ui.CustomPetDetailActivity;
import com.example.jishu_yanzheng.ui.PrivacyPermissionsActivity;
import com.example.jishu_yanzheng.ui.ProfileActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsageStatsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.jishu_yanzheng.im.MessageEvent;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.FloatingWindowService;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.ywc.AMi.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.BmobEndpoints;
import standin.StandInServer;

/** The desktop pet: summoned from the home screen, it plays, moves, docks, reacts and stops. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetJobsTest {
    /**
     * Set again in each setUp, so every test sees AppFlow's current application.
     */
    private Application app;
    /**
     * One controller per test: the first runServiceStart builds and creates it, and later starts
     * reuse it, so every command reaches the same service instance. Tests that destroy it
     * themselves set it to null so tearDown does not destroy it a second time.
     */
    private ServiceController<FloatingWindowService> service;
    /**
     * Start ids increase with each startCommand. JUnit makes a new instance for each test, so the
     * count begins again at 1.
     */
    private int startId;
    /**
     * Down time of the current gesture. ACTION_DOWN sets it, and the later MOVE and UP events
     * reuse it so they belong to the same gesture, whose length is measured from this value.
     */
    private long downAt;
    /**
     * The intent of the latest start, kept so a test can check which action reached the service.
     */
    private Intent lastStart;

    @Rule
    public final TestRule appRule = AppFlow.rule();

    @Before
    public void setUp() {
        app = AppFlow.app();
    }

    @After
    public void tearDown() {
        // The null check covers tests that started no service or already destroyed it themselves.
        if (service != null) service.destroy();
        service = null;
    }

    @Test
    public void summonFromHomePlaysMovesDocksReactsAndStops() throws Exception {
        MainActivity main = AppFlow.loggedIn("13800000001");
        main.findViewById(R.id.btn_start_pet).performClick();
        // The click only queues a start intent; nothing runs until it is delivered here.
        runServiceStart();
        AppFlow.waitUntil("intro then idle", () -> shown().equals("ACT_IDLE_NORMAL"));
        // distinct() keeps the first occurrence of each action in log order, so idle looping many
        // times still reads as one entry after the intro.
        assertEquals(List.of("ACT_INIT", "ACT_SAY_HELLO", "ACT_IDLE_NORMAL"), played().stream().distinct().collect(Collectors.toList()));
        WindowManager.LayoutParams lp = petParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        int x = lp.x, y = lp.y;

        // The window must move by exactly the finger's travel; drag's extra slop step is not
        // counted.
        drag(50, 30);
        assertEquals(x + 50, petParams().x);
        assertEquals(y + 30, petParams().y);

        drag(-200, 0);
        // Docking leaves only 48 dp of the window on screen. For example, a 300 px window at
        // density 2 docks at x = -(300 - 96) = -204.
        int dockX = -(petParams().width - Math.round(48 * app.getResources().getDisplayMetrics().density));
        AppFlow.waitUntil("docked at the left edge", () -> petParams().x == dockX && shown().equals("ACT_EDGE_IDLE"));
        TextView hint = petWindow().findViewById(R.id.tv_bubble_message);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("点我回来", hint.getText().toString());

        // A 200 ms press on the docked pet wakes it. The wait also requires the last logged action
        // to be idle, so the pull-back has finished.
        press(200);
        AppFlow.waitUntil("woken from the edge", () -> petParams().x >= 0 && shown().equals("ACT_IDLE_NORMAL")
                && played().get(played().size() - 1).equals("ACT_IDLE_NORMAL"));
        // Marks the log length so only actions logged after this tap are matched.
        int before = played().size();
        press(50);
        // The regex accepts a single ACT_HAPPY followed by one or more idle entries and nothing
        // else, so the tap must not trigger any other action.
        AppFlow.waitUntil("tap reaction, back to idle", () -> shown().equals("ACT_IDLE_NORMAL")
                && String.join(" ", played().subList(before, played().size())).matches(".*ACT_HAPPY( ACT_IDLE_NORMAL)+"));
        // A 1000 ms press opens MainActivity. The intent needs FLAG_ACTIVITY_NEW_TASK because the
        // activity is started from outside an activity.
        press(1000);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A MessageEvent on the default EventBus shows up as its own visible TextView window,
        // separate from the pet.
        EventBus.getDefault().post(new MessageEvent("今天也要加油"));
        AppFlow.waitUntil("message bubble", () -> windowWithText("今天也要加油") != null);

        AppFlow.waitUntil("stop enabled", () -> main.findViewById(R.id.btn_stop_pet).isEnabled());
        main.findViewById(R.id.btn_stop_pet).performClick();
        assertEquals(FloatingWindowService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The shadow only records stopService, so the test ends the service lifecycle itself and
        // then checks that the pet window is gone.
        service.destroy();
        service = null;
        assertNull(petWindow());
    }

    @Test
    public void widgetTapSummonsPetWithoutIntroAndPullsItOffTheEdge() throws Exception {
        AppFlow.loggedIn("13800000002");
        View widget = addWidget();
        // The widget's summon button queues a start carrying the ACTION_SUMMON_AMI action.
        widget.findViewById(R.id.iv_widget_summon).performClick();
        Intent summon = shadowOf(app).peekNextStartedService();
        assertEquals("ACTION_SUMMON_AMI", summon.getAction());
        runServiceStart();
        // Waiting for any frame and then requiring idle shows that this path skips the intro
        // actions.
        AppFlow.waitUntil("idle at once", () -> !shown().isEmpty());
        assertEquals("ACT_IDLE_NORMAL", shown());

        drag(-200, 0);
        AppFlow.waitUntil("docked", () -> shown().equals("ACT_EDGE_IDLE"));
        // A second summon while docked is delivered to the same service with the next start id.
        widget.findViewById(R.id.iv_widget_summon).performClick();
        runServiceStart();
        WindowManager.LayoutParams lp = petParams();
        // The centre is half of the space left beside the window. For example, a 320 px screen and
        // a 200 px window give (320 - 200) / 2 = 60.
        int centreX = (app.getResources().getDisplayMetrics().widthPixels - lp.width) / 2;
        AppFlow.waitUntil("centred", () -> lp.x == centreX && shown().equals("ACT_IDLE_NORMAL"));
    }

    @Test
    public void signInAndPrivacyConsentGateThePet() throws Exception {
        // Launches with no sign-in and no privacy consent.
        AppFlow.launch();
        View widget = addWidget();
        widget.findViewById(R.id.iv_widget_summon).performClick();
        // Before consent the service stops itself and adds no pet window.
        assertTrue(shadowOf(runServiceStart()).isStoppedBySelf());
        assertNull("no pet before the privacy consent", petWindow());
        // Dropping the controller makes the next runServiceStart build a fresh service.
        service.destroy();
        service = null;

        AppFlow.agreePrivacy();
        widget.findViewById(R.id.iv_widget_summon).performClick();
        FloatingWindowService refused = runServiceStart();
        // Gives the refused service 500 ms of looper time before checking that it stopped itself.
        pass(500);
        assertTrue("no pet before signing in", shadowOf(refused).isStoppedBySelf());
        // petImage needs a pet window, so this passes only if a window exists but was never given
        // a frame.
        assertNull(petImage().getDrawable());
    }

    @Test
    public void customPetPackageLoadsAndPlaysItsOwnFrames() throws Exception {
        AppFlow.loggedIn("13800000003");
        File dir = createdPet();
        MainActivity main = AppFlow.launch();
        View cell = shelfCell(main, 1);
        assertEquals("团子", ((TextView) cell.findViewById(R.id.tv_pet_thumb_name)).getText().toString());
        cell.performClick();
        main.findViewById(R.id.btn_start_pet).performClick();
        runServiceStart();
        // Only the package's own frames are in this map, so a built-in frame reads as "?".
        Map<String, List<Bitmap>> frames = framesOf(new File(dir, "actions"));
        AppFlow.waitUntil("its own idle", () -> shown(frames).equals("ACT_IDLE_NORMAL"));
        press(50);
        AppFlow.waitUntil("its own happy frame on a tap", () -> shown(frames).equals("ACT_HAPPY"));
        drag(-200, 0);
        // The package has no edge action, so while docked the pet shows built-in frames, checked
        // against pet_skin.
        AppFlow.waitUntil("the built-in edge frames when docked", () -> shown().equals("ACT_EDGE_IDLE"));
    }

    @Test
    public void theCreatorsDetailScreenSummonsTheNewPet() throws Exception {
        AppFlow.loggedIn("13800000006");
        File dir = createdPet();
        // What the creator opens once the pet is delivered (CreatePetJobsTest checks it does).
        AppFlow.open(CustomPetDetailActivity.class, new Intent(app, CustomPetDetailActivity.class)
                .putExtra("extra_package_dir", dir.getAbsolutePath()).putExtra("expected_pet_id", "pet_tuanzi01")
                .putExtra("summon_after_detail_display", true));
        // The summon_after_detail_display extra makes the detail screen queue the service start
        // itself.
        AppFlow.waitUntil("the pet started", () -> shadowOf(app).peekNextStartedService() != null);
        runServiceStart();
        Map<String, List<Bitmap>> frames = framesOf(new File(dir, "actions"));
        AppFlow.waitUntil("the new pet idles on the desktop", () -> shown(frames).equals("ACT_IDLE_NORMAL"));
    }

    /** What a generated pet leaves: its package folder, added to the console under its name. */
    File createdPet() throws Exception {
        // Package layout: a preview, one subfolder per action under actions, and pet.json.
        File dir = new File(app.getFilesDir(), "custom_pets/pet_tuanzi");
        // Each frame gets its own solid colour, so bitmap matching can tell every frame apart.
        writeFrame(new File(dir, "preview.png"), 0xFF0000AA);
        writeFrame(new File(dir, "actions/ACT_IDLE_NORMAL/IDLE_1.png"), 0xFF00AA00);
        writeFrame(new File(dir, "actions/ACT_IDLE_NORMAL/IDLE_2.png"), 0xFF00CC00);
        writeFrame(new File(dir, "actions/ACT_HAPPY/HAPPY_1.png"), 0xFFAA0000);
        // The id written here is the one theCreatorsDetailScreenSummonsTheNewPet passes as
        // expected_pet_id.
        java.nio.file.Files.write(new File(dir, "pet.json").toPath(),
                "{\"id\":\"pet_tuanzi01\",\"name\":\"团子\"}".getBytes("UTF-8"));
        com.example.jishu_yanzheng.config.PetSettings settings =
                com.example.jishu_yanzheng.config.PetSettings.getInstance(app);
        // Registers the folder and its display name with the PetSettings singleton; the shelf
        // later shows that name in its second cell.
        settings.promoteCustomPetDir(dir.getAbsolutePath());
        settings.setCustomPetDisplayName(dir.getAbsolutePath(), "团子");
        return dir;
    }

    /** The shelf's cell at index, once the shelf holds it. */
    public static View shelfCell(MainActivity main, int index) {
        android.view.ViewGroup shelf = main.findViewById(R.id.pet_shelf);
        // Waits until the shelf has more than index children, because it fills after the activity
        // starts.
        AppFlow.waitUntil("the pet on the shelf", () -> shelf.getChildCount() > index);
        return shelf.getChildAt(index);
    }

    @Test
    public void petSettingsReachTheRunningPet() throws Exception {
        MainActivity main = AppFlow.loggedIn("13800000004");
        // Registers a launcher app to pick in the immersive list and a home-category app that
        // stands for the home screen.
        addApp(Intent.CATEGORY_LAUNCHER, "com.example.video", "视频");
        addApp(Intent.CATEGORY_HOME, "com.example.home", "桌面");
        main.findViewById(R.id.btn_start_pet).performClick();
        FloatingWindowService pet = runServiceStart();
        AppFlow.waitUntil("pet idle", () -> shown().equals("ACT_IDLE_NORMAL"));
        // The switch change reaches the running service as another start with the UPDATE_SETTINGS
        // action.
        main.findViewById(R.id.sw_auto_edge).performClick();
        runServiceStart();
        assertEquals("UPDATE_SETTINGS", lastStart.getAction());
        // 61 s of looper time with no touch, just past a minute of idling.
        pass(61_000);
        AppFlow.waitUntil("docked after a minute idle", () -> shown().equals("ACT_EDGE_IDLE"));

        main.findViewById(R.id.btn_profile).performClick();
        AppFlow.next(ProfileActivity.class).findViewById(R.id.row_privacy_permissions).performClick();
        PrivacyPermissionsActivity settings = AppFlow.next(PrivacyPermissionsActivity.class);
        // Usage access: today's stats reach up to now (the app's probe reads the last 60 s of the wall clock).
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        long now = System.currentTimeMillis();
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName("com.example.video").setFirstTimeStamp(now - 30_000).setLastTimeStamp(now).build());
        tap(settings.findViewById(R.id.sw_feature_usage));
        tap(settings.findViewById(R.id.ll_immersive_apps_entry));
        // Opens the picker from the intent the settings screen started.
        ActivityController<AppSelectActivity> picker = AppFlow.open(AppSelectActivity.class,
                AppFlow.awaitStarted(AppSelectActivity.class));
        RecyclerView apps = picker.get().findViewById(R.id.rv_apps);
        AppFlow.waitUntil("the app list", () -> apps.getAdapter() != null);
        // The RecyclerView creates no rows until it is measured and laid out; 320 by 470 px is
        // room for the first row at least.
        apps.measure(0, 0);
        apps.layout(0, 0, 320, 470);
        tap(apps.getChildAt(0));
        assertTrue(((CheckBox) apps.getChildAt(0).findViewById(R.id.cb_select)).isChecked());
        picker.get().findViewById(R.id.btn_back).performClick();
        // Runs the picker through the rest of its lifecycle after its back button.
        picker.pause().stop().destroy();

        // Usage events are stamped with the wall clock, because the radar queries by wall-clock
        // time, not looper time.
        shadowOf(usage).addEvent("com.example.video", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The radar looks back 10 s of the wall clock every 1.5 s of looper time: its next look comes now.
        pass(1500);
        AppFlow.waitUntil("hidden over the chosen app", () -> petWindow().getVisibility() == View.GONE);
        shadowOf(usage).addEvent("com.example.home", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        pass(1500);
        AppFlow.waitUntil("back on the home screen", () -> petWindow().getVisibility() == View.VISIBLE);

        tap(settings.findViewById(R.id.sw_low_battery));
        SeekBar threshold = settings.findViewById(R.id.sb_battery_threshold);
        // Calls the SeekBar listener directly with fromUser true, as if the user set the threshold
        // to 30.
        shadowOf(threshold).getOnSeekBarChangeListener().onProgressChanged(threshold, 30, true);
        // At 25% while plugged into USB the pet must stay; 35% unplugged is above the threshold,
        // so it must stay too.
        battery(25, BatteryManager.BATTERY_PLUGGED_USB);
        battery(35, 0);
        assertFalse("charging, or above the threshold", shadowOf(pet).isStoppedBySelf());
        // 25% unplugged is below the threshold of 30, so the service stops itself.
        battery(25, 0);
        assertTrue("asleep below the chosen threshold", shadowOf(pet).isStoppedBySelf());
    }

    void battery(int level, int plugged) {
        // EXTRA_SCALE 100 makes the level a percentage.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        // Gives the broadcast receivers 10 ms of looper time to run.
        pass(10);
    }

    /** A finger taps the view (it shows pressed while down). */
    static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        // Runs whatever the click posted on the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An app installed on the device, found under MAIN with the category. */
    void addApp(String category, String pkg, String label) {
        // The info is returned for ACTION_MAIN queries with the given category. applicationInfo's
        // package is filled in as well as the activity's.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(category), info);
    }

    @Test
    public void usageEventsOfThePetAreSavedThroughBmob() throws Exception {
        MainActivity main = AppFlow.loggedIn("13800000005");
        // The session's user id filters UserEvent rows by userName.
        String user = com.example.jishu_yanzheng.config.UserSessionManager.getInstance().getUserId();
        summonAndDock(main);
        AppFlow.waitUntil("events saved", () -> steps("UserEvent", user).containsAll(
                List.of("floating_window_start", "pet_summon_succeeded", "floating_enter_edge_state")));
        AppFlow.waitUntil("day stats saved", () -> steps("UserOperationStat", null).contains("floating_enter_edge_state"));
        // Every UserOperationStat row saved must carry this appVersionName.
        for (JSONObject row : StandInServer.current().group(BmobEndpoints.class).rows("UserOperationStat", new JSONObject())) {
            assertEquals("3.03.17", row.getString("appVersionName"));
        }
    }

    @Test
    public void testAccountsOfTheRegistryAreLeftOut() throws Exception {
        // Adds this number to the server's user registry before signing in with it.
        StandInServer.current().group(BmobEndpoints.class).addUser("f42e185fce", "13900000000");
        summonAndDock(AppFlow.loggedIn("13900000000"));
        // Watches for 2 s of wall time while advancing the looper 50 ms at a time. Both tables
        // must stay empty at every look, not only at the end; the failure message lists what was
        // saved.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            pass(50);
            assertTrue(steps("UserEvent", null) + " " + steps("UserOperationStat", null), steps("UserEvent", null).isEmpty() && steps("UserOperationStat", null).isEmpty());
        }
    }

    private void summonAndDock(MainActivity main) {
        main.findViewById(R.id.btn_start_pet).performClick();
        runServiceStart();
        AppFlow.waitUntil("idle", () -> shown().equals("ACT_IDLE_NORMAL"));
        drag(-200, 0);
        AppFlow.waitUntil("docked", () -> shown().equals("ACT_EDGE_IDLE"));
    }

    /** The steps saved in a Bmob table, of one user (userName) or of all. */
    static List<String> steps(String table, String user) {
        List<String> steps = new ArrayList<>();
        try {
            // An empty where object matches every row of the table.
            JSONObject where = user == null ? new JSONObject() : new JSONObject().put("userName", user);
            for (JSONObject row : StandInServer.current().group(BmobEndpoints.class).rows(table, where)) {
                steps.add(row.getString("stepId"));
            }
        } catch (Exception e) {
            // Rethrows checked JSON and server exceptions unchecked so the helper can be used
            // inside waitUntil lambdas.
            throw new RuntimeException(e);
        }
        return steps;
    }

    static void writeFrame(File file, int color) throws Exception {
        // Creates nested action folders such as actions/ACT_HAPPY on first write.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // PNG is lossless, so decoding gives back the exact colour and sameAs can match it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static View addWidget() {
        org.robolectric.shadows.ShadowAppWidgetManager widgets =
                shadowOf(android.appwidget.AppWidgetManager.getInstance(AppFlow.app()));
        // Returns the view the widget shadow inflates from widget_summon for SummonWidgetProvider.
        return widgets.getViewFor(widgets.createWidget(
                com.example.jishu_yanzheng.ui.SummonWidgetProvider.class, R.layout.widget_summon));
    }

    // ---- the host's side: the service start, the overlay windows, touches, time ----

    /** Runs the service start the app asked for, as the system would. */
    FloatingWindowService runServiceStart() {
        // getNextStartedService consumes the queued intent, so each call delivers one start and
        // fails if none was queued.
        Intent intent = lastStart = shadowOf(app).getNextStartedService();
        assertNotNull("the app started no service", intent);
        // create() runs only for the first start of a test; later starts go to the existing
        // service.
        if (service == null) service = Robolectric.buildService(FloatingWindowService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
        return service.get();
    }

    static List<View> windows() {
        // Every view the app has added to the WindowManager, the pet and any bubbles.
        return ((ShadowWindowManagerImpl) Shadow.extract(
                AppFlow.app().getSystemService(WindowManager.class))).getViews();
    }

    static View petWindow() {
        // The pet window is the one containing iv_floating_anim; null when none is showing.
        for (View window : windows()) if (window.findViewById(R.id.iv_floating_anim) != null) return window;
        return null;
    }

    static TextView windowWithText(String text) {
        for (View window : windows()) {
            // Only a visible TextView window whose text matches exactly counts as a bubble.
            if (window instanceof TextView && text.equals(((TextView) window).getText().toString())
                    && window.getVisibility() == View.VISIBLE) return (TextView) window;
        }
        return null;
    }

    static WindowManager.LayoutParams petParams() {
        // Fails with a NullPointerException when no pet window exists.
        return (WindowManager.LayoutParams) petWindow().getLayoutParams();
    }

    public static ImageView petImage() {
        return petWindow().findViewById(R.id.iv_floating_anim);
    }

    /** The frame on the pet now, named by the folder it was read from ("" for none). */
    public static String shown(Map<String, List<Bitmap>> frames) {
        View window = petWindow();
        // "" means no window or no bitmap frame; "?" at the end means a bitmap matched none of the
        // given frames.
        if (window == null || !(petImage().getDrawable() instanceof BitmapDrawable)) return "";
        Bitmap now = ((BitmapDrawable) petImage().getDrawable()).getBitmap();
        for (Map.Entry<String, List<Bitmap>> action : frames.entrySet()) {
            // sameAs compares size, config and every pixel. The LinkedHashMap order decides which
            // action wins when two folders hold an identical frame.
            for (Bitmap frame : action.getValue()) if (frame.sameAs(now)) return action.getKey();
        }
        return "?";
    }

    /**
     * The actions the player showed, in order: the first frame of each, as it sets it on the pet
     * (its "first_frame_set" log), however short the action ran between two looks at the pet.
     */
    public static List<String> played() {
        List<String> played = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PetLatency")) {
            // Splitting on '=' or a space turns "first_frame_set action=ACT_X ..." into
            // first_frame_set, action, ACT_X, so index 2 is the action.
            if (item.msg.startsWith("first_frame_set action=")) played.add(item.msg.split("[= ]")[2]);
        }
        return played;
    }

    /**
     * Static, so the assets are decoded once and the frames are reused by every later test.
     */
    private static Map<String, List<Bitmap>> builtIn;

    /** The built-in pet's frame on the pet now (its pet_skin folder). */
    static String shown() {
        if (builtIn == null) {
            builtIn = new LinkedHashMap<>();
            try {
                // Robolectric lists a folder's files at every depth: "ACT_INIT/INIT1.png", ...
                for (String path : AppFlow.app().getAssets().list("pet_skin")) {
                    try (InputStream in = AppFlow.app().getAssets().open("pet_skin/" + path)) {
                        // The folder part of the path is the action: "ACT_INIT/INIT1.png" adds its
                        // frame under ACT_INIT.
                        builtIn.computeIfAbsent(path.substring(0, path.indexOf('/')), k -> new ArrayList<>())
                                .add(BitmapFactory.decodeStream(in, null, options()));
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return shown(builtIn);
    }

    static Map<String, List<Bitmap>> framesOf(File actions) {
        Map<String, List<Bitmap>> frames = new LinkedHashMap<>();
        // One entry per action subfolder. File order inside a folder does not matter, because
        // matching checks every frame.
        for (File folder : actions.listFiles()) {
            List<Bitmap> list = new ArrayList<>();
            for (File file : folder.listFiles()) list.add(BitmapFactory.decodeFile(file.getPath(), options()));
            frames.put(folder.getName(), list);
        }
        return frames;
    }

    private static BitmapFactory.Options options() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without scaling and with ARGB_8888, decoded frames keep their file size and config,
        // which sameAs needs in order to match.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }


    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downAt = SystemClock.uptimeMillis();
        // Every event reuses the gesture's down time and is stamped with looper uptime, which pass
        // advances. It is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x, y, 0);
        petImage().dispatchTouchEvent(event);
        event.recycle();
    }

    private static void pass(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due, including the
        // app's delayed animation and idle timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger drags the pet by (dx, dy) after a first move that passes the touch slop. */
    void drag(int dx, int dy) {
        // The first move goes 30 px in dx's direction to pass the touch slop, and later points are
        // measured from there, so the pet ends up moved by exactly dx and dy. For drag(50, 30) the
        // moves reach x = 90, 102.5, 115, 127.5, 140 and the finger lifts at (140, 90). When dx is
        // 0 the first move adds nothing.
        float startX = 60, startY = 60, slop = Math.signum(dx) * 30;
        touch(MotionEvent.ACTION_DOWN, startX, startY);
        pass(20);
        touch(MotionEvent.ACTION_MOVE, startX + slop, startY);
        for (int i = 1; i <= 4; i++) {
            pass(25);
            touch(MotionEvent.ACTION_MOVE, startX + slop + dx * i / 4f, startY + dy * i / 4f);
        }
        touch(MotionEvent.ACTION_UP, startX + slop + dx, startY + dy);
        pass(20);
    }

    /** A finger rests on the pet for ms, then lifts. */
    void press(long ms) {
        // A single down and up at the same spot. Only the time held differs between callers: 50 ms
        // for a tap, 200 ms to wake the docked pet, 1000 ms for a long press.
        touch(MotionEvent.ACTION_DOWN, 60, 60);
        pass(ms);
        touch(MotionEvent.ACTION_UP, 60, 60);
        pass(20);
    }
}
