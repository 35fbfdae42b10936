package com.example.jishu_yanzheng.testing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.PetDataBridge;
import com.example.jishu_yanzheng.ui.CustomPetDetailActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.ywc.AMi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A custom pet as the creator leaves it on the console, and its detail page opened from the home
 * shelf; with the view look-ups the detail tests share.
 */
public final class DetailFixture {
    public static final String PET = "PET_orange1", BASE = "AST_orange1";

    private DetailFixture() {
    }

    /** The logged-in account's user id. */
    public static String account() {
        return UserSessionManager.getInstance().getSessionSnapshot().name;
    }

    /** Puts the pet of the logged-in account on the console and opens its detail page from the shelf. */
    public static CustomPetDetailActivity openDetail(MainActivity home) throws Exception {
        createdPet(account());
        MainActivity.refreshPetSelectorShelf(home);
        AppFlow.waitUntil("pet on the shelf", () -> text(home.findViewById(R.id.pet_shelf), "小橙") != null);
        while (!(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_manage_detail) != null)) {
            ((View) text(home.findViewById(R.id.pet_shelf), "小橙").getParent()).performClick();
            AppFlow.waitUntil("shelf", () -> text(home.findViewById(R.id.pet_shelf), "小橙") != null);
        }
        while (shadowOf(AppFlow.app()).getNextStartedActivity() != null) {
            // what the home screen started before (e.g. the host's screens) is not the detail
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_manage_detail).performClick();
        AppFlow.waitUntil("detail opened", () -> shadowOf(AppFlow.app()).peekNextStartedActivity() != null);
        CustomPetDetailActivity page = AppFlow.next(CustomPetDetailActivity.class);
        AppFlow.waitUntil("actions shown", () -> text(page.findViewById(R.id.ll_detail_actions), "开心") != null);
        return page;
    }

    /** The pet's package directory. */
    public static File petDir() {
        return new File(new File(AppFlow.app().getFilesDir(), "custom_pets"), PET);
    }

    /** A pet as the creator leaves it (writeGeneratedPackage, then "添加到控制台"), with two actions. */
    public static File createdPet(String user) throws Exception {
        File dir = petDir();
        JSONObject ids = new JSONObject().put("schema_version", 1).put("pet_id", PET).put("base_asset_id", BASE)
                .put("action_ids", new JSONObject().put("ACT_IDLE_NORMAL", "ACTN_idle1").put("ACT_HAPPY", "ACTN_happy1"));
        JSONArray actions = new JSONArray();
        for (String role : new String[]{"ACT_IDLE_NORMAL", "ACT_HAPPY"}) {
            String id = ids.getJSONObject("action_ids").getString(role);
            for (int i = 1; i <= 3; i++) image(new File(dir, "actions/" + role + "/00" + i + ".webp"), android.graphics.Color.rgb(60 * i, 90, 200));
            JSONObject files = new JSONObject().put("dir", "actions/" + role);
            write(new File(dir, "actions/" + role + "/manifest.json"), new JSONObject().put("id", id).put("action_id", id)
                    .put("role", role).put("base_asset_id", BASE).put("status", "active").put("files", files).toString());
            actions.put(new JSONObject().put("id", id).put("role", role).put("name", role).put("status", "active")
                    .put("base_asset_id", BASE).put("files", files));
        }
        for (String name : new String[]{"preview.webp", "base_transparent.webp", "illustration.webp"}) {
            image(new File(dir, name), android.graphics.Color.rgb(250, 140, 60));
        }
        write(new File(dir, "pet.json"), new JSONObject().put("id", PET).put("name", "自定义桌宠").put("preview", "preview.webp")
                .put("illustration", "illustration.webp").put("entity_ids", ids).put("default_asset_id", BASE).toString());
        JSONObject manifest = new JSONObject().put("pet_id", PET).put("entity_ids", ids).put("default_asset_id", BASE)
                .put("pet_version", 1).put("creator_user_id", user).put("image_assets", new JSONArray())
                .put("actions", actions).put("created_at", System.currentTimeMillis());
        PetDataBridge.ensureSharedPetFields(manifest, dir, user, "小橙主人");
        write(new File(dir, "co_create_manifest.json"), manifest.toString());
        PetSettings settings = PetSettings.getInstance(AppFlow.app());
        settings.registerCustomPet(dir.getAbsolutePath());
        settings.setCustomPetPreview(dir.getAbsolutePath(), new File(dir, "preview.webp").getAbsolutePath());
        settings.setCustomPetName(dir.getAbsolutePath(), "小橙");
        return dir;
    }

    public static File image(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".webp") ? Bitmap.CompressFormat.WEBP_LOSSLESS
                    : Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static View text(View root, String text) {
        return text(root, text, null);
    }

    /** The first TextView showing text, other than skip. */
    public static View text(View root, String text, View skip) {
        if (root != skip && root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text, skip);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of type under root. */
    public static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
