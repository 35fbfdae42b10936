package com.example.jishu_yanzheng.create;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.example.jishu_yanzheng.StartApp;
import com.ywc.AMi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateDebugTest {
    @Before public void up() throws Exception { androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(org.robolectric.RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().setExecutor(new androidx.work.testing.SynchronousExecutor()).build()); StandInServer.start(); org.robolectric.shadows.ShadowLog.stream = System.out; }
    @After public void down() { StandInServer.stop(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static org.robolectric.android.controller.ActivityController<? extends Activity> last;
    static Activity next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        System.out.println("NEXT " + (i == null ? null : i.getComponent()));
        try {
            @SuppressWarnings("unchecked") Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            last = Robolectric.buildActivity(c, i).setup().windowFocusChanged(true);
            Activity a = last.get();
            idle();
            return a;
        } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
    }

    static void waitFor(java.util.function.BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
            idle();
            Thread.sleep(50);
        }
    }

    static android.net.Uri photo(Activity a, int color) throws Exception {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(600, 800, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(b);
        c.drawColor(0xFFF4F1EA);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        c.drawOval(150, 250, 450, 700, p);
        c.drawCircle(300, 230, 110, p);
        java.io.File f = new java.io.File(a.getCacheDir(), "photo_" + Integer.toHexString(color) + ".jpg");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) { b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, o); }
        return android.net.Uri.fromFile(f);
    }

    static View find(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { View f = find(((android.view.ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    static void dump(View v, String ind) {
        if (!v.isShown()) return;
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        if (!t.isEmpty() || !id.isEmpty()) System.out.println(ind + v.getClass().getSimpleName() + " " + id + t + (v.isEnabled() ? "" : " [disabled]"));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }

    @Test
    public void run() throws Exception {
        Activity main = StartApp.launch();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_dialog_confirm).performClick();
        idle();
        Activity login = Robolectric.buildActivity(com.example.jishu_yanzheng.ui.LoginActivity.class,
            new Intent().putExtra("require_login", true)).setup().get();
        idle();
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800138000");
        ((android.widget.CheckBox) login.findViewById(R.id.cb_privacy_agree_quick)).setChecked(true);
        login.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> StandInServer.lastSmsCode("13800138000") != null);
        idle();
        ((EditText) login.findViewById(R.id.et_code)).setText(StandInServer.lastSmsCode("13800138000"));
        waitFor(() -> com.example.jishu_yanzheng.config.UserSessionManager.getInstance().isLoggedIn());
        Activity home = next(login);
        home.findViewById(R.id.btn_custom_pet).performClick();
        idle();
        Activity creator = next(home);
        System.out.println("creator finishing=" + creator.isFinishing());
        Intent pick = shadowOf(creator).getNextStartedActivity();
        System.out.println("started: " + pick);
        shadowOf(creator).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo(creator, 0xFF3A7BD5)));
        idle();
        dump(creator.getWindow().getDecorView(), "");
        if (System.getenv("QUICK") != null) {
            last.recreate();
            creator = last.get();
            idle();
            dump(creator.getWindow().getDecorView(), "");
            creator.findViewById(R.id.btn_quick_make).performClick();
        } else {
        creator.findViewById(R.id.btn_one_click_generate).performClick();
        for (int i = 0; i < 20; i++) { idle(); Thread.sleep(250); }
        View tile = find(creator.findViewById(R.id.stage_grid_root), "Q版");
        ((View) tile.getParent()).performClick();
        idle();
        creator.findViewById(R.id.btn_stage_use).performClick();
        }
        Intent detail = null;
        for (int i = 0; i < 120 && detail == null; i++) {
            idle(); Thread.sleep(250);
            Intent n;
            while ((n = shadowOf(creator).getNextStartedActivity()) != null) { System.out.println("STARTED " + n + " " + n.getExtras()); if (n.getComponent() != null && n.getComponent().getClassName().endsWith("CustomPetDetailActivity")) detail = n; }
        }
        dump(creator.getWindow().getDecorView(), "");
        System.out.println("detail: " + detail + " finishing=" + creator.isFinishing());
        java.io.File pets = new java.io.File(creator.getFilesDir(), "custom_pets");
        System.out.println("pets: " + java.util.Arrays.toString(pets.list()));

    }
}
