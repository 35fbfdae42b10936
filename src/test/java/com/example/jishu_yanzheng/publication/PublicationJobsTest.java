package com.example.jishu_yanzheng.publication;

import static com.example.jishu_yanzheng.testing.DetailFixture.account;
import static com.example.jishu_yanzheng.testing.DetailFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.testing.CreatorFlow;
import com.example.jishu_yanzheng.testing.DetailFixture;
import com.example.jishu_yanzheng.ui.CustomPetDetailActivity;
import com.ywc.AMi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.ShareSyncEndpoints;
import standin.StandInServer;

/** Publishing a custom pet from its detail page (issue 9), each job from the launcher against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublicationJobsTest {
    private static final String PHONE = "13800009999";
    // Texts of the publication sheet, as the sheet writes them.
    private static final String CONFIRM = "\u786e\u8ba4\u53d1\u5e03", PUBLIC = "\u5df2\u516c\u5f00\u5c55\u793a",
            UNPUBLISHED = "\u5c1a\u672a\u53d1\u5e03";

    @Before
    public void setUp() throws Exception {
        AppFlow.start();
    }

    @After
    public void tearDown() throws Exception {
        AppFlow.stop();
    }

    /** Job: publish to Discover through the sheet; the receipt is confirmed and the gallery lists the pet. */
    @Test
    public void publishesThePetToDiscover() throws Exception {
        CustomPetDetailActivity page = CreatorFlow.quickMake(AppFlow.loggedIn(PHONE));
        String pet = CustomPetDetailActivity.getPetId(page);
        try {
        AppFlow.waitUntil("status read", () -> UNPUBLISHED.contentEquals(status(page)));
        } catch (AssertionError e) { System.err.println("STATUS=" + status(page)); throw e; }
        Dialog sheet = publish(page);
        assertFalse(sheet.isShowing());
        assertEquals(PUBLIC, status(page).toString());
        JSONObject item = listed(pet, null);
        assertNotNull("listed in the gallery", item);
        assertEquals(1, item.getLong("publication_revision"));
        JSONObject metadata = gallery("https://gallery.example/v1/gallery/pet/" + pet + "/metadata");
        assertEquals("public", metadata.getString("status"));
        assertTrue(metadata.getJSONObject("publication").getJSONArray("appearances").length() > 0);
    }

    /** Job: withdraw from Discover; a rename re-publishes silently and uploads the package the server lost. */
    @Test
    public void withdrawsAndRepublishesSilently() throws Exception {
        CustomPetDetailActivity page = CreatorFlow.quickMake(AppFlow.loggedIn(PHONE));
        String pet = CustomPetDetailActivity.getPetId(page);
        AppFlow.waitUntil("status read", () -> UNPUBLISHED.contentEquals(status(page)));
        publish(page);

        page.findViewById(R.id.btn_detail_withdraw).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil("withdrawn", () -> UNPUBLISHED.contentEquals(status(page)));
        assertNull(listed(pet, null));

        // Public again; the server has no shared package of the pet when a rename refreshes the entry.
        publish(page);
        assertNull(StandInServer.current().group(ShareSyncEndpoints.class).get(pet));
        page.findViewById(R.id.btn_detail_rename).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) DetailFixture.find(rename.getWindow().getDecorView(), EditText.class)).setText("小绿");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil("package uploaded again and published", () -> {
            try {
                JSONObject item = listed(pet, null);
                return item != null && "小绿".equals(item.getString("pet_name"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("小绿", StandInServer.current().group(ShareSyncEndpoints.class).get(pet).petName);
        assertEquals(PUBLIC, status(page).toString());
    }

    // ---------- helpers ----------

    private static CharSequence status(CustomPetDetailActivity page) {
        return ((TextView) page.findViewById(R.id.tv_detail_status)).getText();
    }

    /** 发布到发现, then the sheet's confirm once it is ready; the sheet, closed by the receipt. */
    private static Dialog publish(CustomPetDetailActivity page) {
        page.findViewById(R.id.btn_detail_publish).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        try {
        AppFlow.waitUntil("sheet ready", () -> {
            return text(sheet.getWindow().getDecorView(), "\u62db\u724c\u52a8\u4f5c") != null;
        });
        } catch (AssertionError e) { dump(sheet.getWindow().getDecorView(), ""); throw e; }
        // The cover this publication shows: the first candidate, the pet's AI cover.
        text(sheet.getWindow().getDecorView(), "\u66f4\u6362\u5c01\u9762").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.view.ViewGroup) DetailFixture.find(sheet.getWindow().getDecorView(), android.widget.GridLayout.class))
                .getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        text(sheet.getWindow().getDecorView(), CONFIRM).performClick();
        AppFlow.waitUntil("published", () -> !sheet.isShowing());
        AppFlow.waitUntil("status public", () -> PUBLIC.contentEquals(status(page)));
        return sheet;
    }

    static void dump(View v, String indent) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.err.println(indent + v.getClass().getSimpleName() + t + (v.isEnabled() ? "" : " [disabled]"));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
    }

    /** The gallery's list item of pet (on topic when given), or null. */
    private static JSONObject listed(String pet, String topic) throws Exception {
        JSONArray pets = gallery("https://gallery.example/v1/gallery/pets?offset=0&limit=50"
                + (topic == null ? "" : "&topic_id=" + topic)).getJSONArray("pets");
        for (int i = 0; i < pets.length(); i++) {
            if (pet.equals(pets.getJSONObject(i).getString("package_id"))) return pets.getJSONObject(i);
        }
        return null;
    }

    /** GET url on the gallery servers: the envelope's data. */
    private static JSONObject gallery(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            JSONObject envelope = new JSONObject(response.body().string());
            return envelope.optJSONObject("data") == null ? envelope : envelope.getJSONObject("data");
        }
    }
}
