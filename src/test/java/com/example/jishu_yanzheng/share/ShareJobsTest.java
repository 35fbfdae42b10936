package com.example.jishu_yanzheng.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.ShareLinks;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.testing.CreatedPet;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ywc.AMi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.ShareSyncEndpoints;
import standin.StandInServer;

/** Sharing a pet (a card with a QR code of its link), receiving it by its link, importing its .ami file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest {
    private static final String SHARER = "13812340001";
    private static final String FRIEND = "13712340002";

    @Rule
    public final TestRule app = AppFlow.rule();

    /**
     * String.valueOf turns a missing toast into the text "null", so callers can compare with
     * equals without a null check.
     */
    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Finds a shelf cell by the name shown on its thumbnail; returns null while the pet is not yet
     * on the shelf, which is what the waits poll for.
     */
    private static View shelfCell(MainActivity home, String name) {
        LinearLayout shelf = home.findViewById(R.id.pet_shelf);
        for (int i = 0; i < shelf.getChildCount(); i++) {
            View cell = shelf.getChildAt(i);
            if (name.contentEquals(((TextView) cell.findViewById(R.id.tv_pet_thumb_name)).getText())) return cell;
        }
        return null;
    }

    /** The newest showing dialog that holds a view with id, or titled title (the app's confirm layout or an AlertDialog title). */
    private static Dialog dialog(int id, String title) {
        // A one-slot array because the lambda below can only capture effectively final locals.
        Dialog[] found = {null};
        AppFlow.waitUntil("the dialog " + title, () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Walks from the newest shown dialog backwards and stops at the first match, so a
            // stale dialog with the same title loses to a newer one.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                Dialog d = shown.get(i);
                TextView own = d.findViewById(R.id.tv_dialog_title);
                // The app's own confirm layout carries its title in tv_dialog_title; a plain
                // AlertDialog has its title read through the shadow; any other dialog has no title
                // here.
                CharSequence text = own != null ? own.getText()
                        : d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : null;
                // With a null title the match is by the presence of the view id instead, as share
                // uses for the card dialog.
                if (d.isShowing() && (title == null ? d.findViewById(id) != null : text != null && title.contentEquals(text))) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Dialog dialog(String title) {
        // Passing 0 as the id is harmless: with a non-null title the id is never looked at.
        return dialog(0, title);
    }

    /** "分享" on the home screen, the card kind picked (0 pet card, 1 meme card): the card once uploaded. */
    private static AlertDialog share(MainActivity home, int kind) {
        home.findViewById(R.id.btn_share).performClick();
        // The share dialog is a list, and kind is the index of the item clicked.
        shadowOf((AlertDialog) dialog("分享宠物")).clickOnItem(kind);
        AlertDialog card = (AlertDialog) dialog(R.id.tv_share_status, null);
        TextView status = card.findViewById(R.id.tv_share_status);
        // Returns on either outcome, an enabled send button or a status mentioning failure, so a
        // failed upload reaches the caller's assertions instead of only the wait.
        AppFlow.waitUntil("the card", () -> card.findViewById(R.id.btn_share_send).isEnabled()
                || status.getText().toString().contains("失败"));
        return card;
    }

    /** The sharer's new pet petId shared as a pet card from the home screen; the card's link. */
    private static String sharedLink(MainActivity home, String petId) throws Exception {
        CreatedPet.onConsole(petId, "小蓝", 0x3366CC);
        AlertDialog card = share(home, 0);
        // Once the upload succeeds the status line holds the share link itself, which the tests
        // compare with ShareLinks.shareUrl.
        String link = ((TextView) card.findViewById(R.id.tv_share_status)).getText().toString();
        // The card is closed so that later dialogs are not hidden behind it.
        card.findViewById(R.id.btn_share_close).performClick();
        return link;
    }

    private static File consolePet(String petId) {
        // Matches the console's pet folders by the identity stored in each folder, not by folder
        // name; null when the pet was never imported.
        for (String path : PetSettings.getInstance(AppFlow.app()).loadCustomPetDirs()) {
            if (petId.equals(PetIdentity.of(new File(path)))) return new File(path);
        }
        return null;
    }

    private static Bitmap cardImage(AlertDialog card) {
        return ((BitmapDrawable) ((ImageView) card.findViewById(R.id.iv_share_card)).getDrawable()).getBitmap();
    }

    private static String qrOf(Bitmap card) throws Exception {
        // The bitmap's ARGB pixels are copied row by row for ZXing's luminance source; decode
        // throws if no QR code is found, failing the test.
        int[] pixels = new int[card.getWidth() * card.getHeight()];
        card.getPixels(pixels, 0, card.getWidth(), 0, 0, card.getWidth(), card.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(card.getWidth(), card.getHeight(), pixels)))).getText();
    }

    /** "导入" on the home screen; the host's picker returns a document holding bytes. */
    private static void pick(MainActivity home, byte[] bytes, int document) {
        // A distinct document number per call gives each pick its own content Uri, so bytes
        // registered for one pick never answer another.
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/" + document);
        shadowOf(home.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
        home.findViewById(R.id.btn_import).performClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The toast is reset before the result arrives, so a wait on a toast equal to the previous
        // pick's, as with the two refusals, cannot pass on the old one.
        ShadowToast.reset();
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void sharePetAsCardWithQrCode_savedAndHandedToShareSheet() throws Exception {
        MainActivity home = AppFlow.loggedIn(SHARER);
        CreatedPet.onConsole("PET_blue1", "小蓝", 0x3366CC);
        AlertDialog card = share(home, 0);
        String link = ShareLinks.shareUrl("PET_blue1");
        assertEquals(link, ((TextView) card.findViewById(R.id.tv_share_status)).getText().toString());
        ShareSyncEndpoints.Shared uploaded = StandInServer.current().group(ShareSyncEndpoints.class).get("PET_blue1");
        assertEquals("小蓝", uploaded.petName);
        assertArrayEquals(CreatedPet.png(0x3366CC), uploaded.files.get("preview.webp"));
        assertEquals(link, qrOf(cardImage(card)));

        // "保存图片": the card goes to the device's pictures
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Together with the output stream registered on the next line, this makes the MediaStore
        // insert for the saved image write into saved.
        shadowOf(home.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(home.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        card.findViewById(R.id.btn_share_save).performClick();
        AppFlow.waitUntil("saved", () -> toast().equals("已保存到相册"));
        // The card is written to the app's cache under the pet id first; the bytes saved to
        // pictures must equal that file.
        byte[] cardFile = Files.readAllBytes(new File(home.getCacheDir(), "share/card_PET_blue1.png").toPath());
        assertArrayEquals(cardFile, saved.toByteArray());

        // "分享": the host's share sheet gets the card through the app's FileProvider, and the link
        card.findViewById(R.id.btn_share_send).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the card's Uri and the text
        // ending with the link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ywc.AMi.fileprovider", stream.getAuthority());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        // Without the read grant the receiving app could not open the FileProvider Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = home.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(cardFile, in.readAllBytes());
        }

        // a meme card of the same pet: the same link on another card
        card.findViewById(R.id.btn_share_close).performClick();
        AlertDialog meme = share(home, 1);
        assertEquals(link, qrOf(cardImage(meme)));
        assertTrue(new File(home.getCacheDir(), "share/card_PET_blue1_meme.png").isFile());
        // The meme card reuses the link but is a different image, checked by the corner pixel.
        assertTrue(cardImage(meme).getPixel(2, 2) != cardImage(card).getPixel(2, 2));
    }

    @Test
    public void receivePetByShareLink_duplicatePromptWhenAlreadyThere() throws Exception {
        MainActivity home = AppFlow.loggedIn(SHARER);
        String link = sharedLink(home, "PET_blue2");
        // the sharer copies the link and comes back to the app: the pet is already on the console
        ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", "来看看我的桌宠：" + link));
        AppFlow.comeBack(home);
        // Coming back on the sharer's own phone, where the pet already is, gives the
        // already-received prompt instead of an offer; cancelling it keeps the console unchanged.
        dialog("已经领取过").findViewById(R.id.btn_dialog_cancel).performClick();

        // on the friend's phone, the link's page opens the app through the share deep link
        AppFlow.anotherPhone();
        AppFlow.loggedIn(FRIEND);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(ShareLinks.deepLink("PET_blue2")));
        // The deep link must resolve to MainActivity through the manifest before the test opens
        // it.
        assertEquals(MainActivity.class.getName(),
                AppFlow.app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        MainActivity opened = AppFlow.open(MainActivity.class, view).get();
        Dialog offer = dialog("收到分享的宠物");
        assertTrue(((TextView) offer.findViewById(R.id.tv_dialog_message)).getText().toString().contains("小蓝"));
        offer.findViewById(R.id.btn_dialog_confirm).performClick();
        AppFlow.waitUntil("the import", () -> toast().equals("导入成功"));
        AppFlow.waitUntil("the pet on the friend's shelf", () -> shelfCell(opened, "小蓝") != null);
        File received = consolePet("PET_blue2");
        assertNotNull(received);
        // The received pet keeps the sharer's id in its share manifest, which is how consolePet
        // finds it.
        assertEquals("PET_blue2", PetIdentity.readJson(new File(received, PetIdentity.SHARE_MANIFEST)).getString("share_id"));
    }

    @Test
    public void importAmiFile_brokenRefused_duplicatePrompt() throws Exception {
        MainActivity home = AppFlow.loggedIn(SHARER);
        sharedLink(home, "PET_blue3");
        // the .ami the share made, as its link's page hands it out
        byte[] ami = StandInServer.current().group(ShareSyncEndpoints.class).get("PET_blue3").zip;
        AppFlow.anotherPhone();
        MainActivity friend = AppFlow.loggedIn(FRIEND);

        ByteArrayOutputStream escaping = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(escaping)) {
            // One normal entry and one whose name climbs out of the target folder; the import must
            // refuse the whole package.
            for (String name : new String[]{"pet.json", "../pet.json"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("{\"id\":\"PET_blue3\",\"name\":\"x\"}".getBytes());
                zip.closeEntry();
            }
        }
        // Bytes that are not a zip at all get the same refusal message.
        pick(friend, "not a pet".getBytes(), 1);
        AppFlow.waitUntil("refused", () -> toast().equals("导入失败：这不是有效的宠物包"));
        pick(friend, escaping.toByteArray(), 2);
        AppFlow.waitUntil("refused", () -> toast().equals("导入失败：这不是有效的宠物包"));
        // Neither refused pick may leave a pet on the console.
        assertNull(consolePet("PET_blue3"));

        pick(friend, ami, 3);
        AppFlow.waitUntil("imported", () -> toast().equals("导入成功"));
        // under the name it was shared with (pet.json holds only the generic one)
        String name = "小蓝";
        assertEquals(name, PetSettings.getInstance(AppFlow.app()).getCustomPetNameFor(consolePet("PET_blue3").getAbsolutePath()));
        AppFlow.waitUntil("on the shelf", () -> shelfCell(friend, name) != null);

        pick(friend, ami, 4);
        ((AlertDialog) dialog("宠物已存在")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil("the pet in use", () -> ((TextView) friend.findViewById(R.id.tv_current_pet)).getText()
                .toString().equals("当前：" + name));
        assertEquals(1, PetSettings.getInstance(AppFlow.app()).loadCustomPetDirs().size());
    }

    @Test
    public void shareNeedsACustomPet_unavailableLinkIsRefused() throws Exception {
        MainActivity home = AppFlow.loggedIn(SHARER);
        // the built-in pet is the current one: nothing to share
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.btn_share).performClick();
        // With the built-in pet current, sharing stops at a toast.
        assertEquals("请先在控制台选择一只自定义宠物", toast());
        assertEquals(before, ShadowDialog.getLatestDialog());

        // a link whose pet was never shared (or is withdrawn): no offer, the code's notice
        ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", ShareLinks.shareUrl("PET_gone")));
        AppFlow.comeBack(home);
        AppFlow.waitUntil("the notice", () -> toast().equals("分享的宠物暂不可用或已撤下"));
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
