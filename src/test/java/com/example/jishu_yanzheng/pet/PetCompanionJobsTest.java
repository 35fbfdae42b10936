/*
 * Tests features around the desktop pet, and reuses a PetJobsTest instance as a helper. Its setUp
 * and tearDown run around each test here, and its methods start the floating service, press the
 * pet and read the frame or bubble shown. Likes end up as BmobEndpoints PetLike rows, feedback and
 * tap events in FeedbackEndpoints, and partner notes as PetMessage rows counted by messages. The
 * pairing test moves between two app installs with AppFlow.switchInstall, passing one install's
 * saved map back to restore it, so two accounts exchange notes through one StandInServer.
 * Tap-event sending is also checked by running PetFeedbackEventWorker directly with chosen attempt
 * counts and timestamps.
 */
package com.example.jishu_yanzheng.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.PetFeedbackEventClient;
import com.example.jishu_yanzheng.im.MessageEvent;
import com.example.jishu_yanzheng.sync.PetFeedbackEventWorker;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.testing.CreatorDevice;
import com.example.jishu_yanzheng.testing.Views;
import com.example.jishu_yanzheng.ui.FeedbackActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.ui.PetDetailActivity;
import com.example.jishu_yanzheng.ui.ProfileActivity;
import com.ywc.AMi.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import standin.BmobEndpoints;
import standin.FeedbackEndpoints;
import standin.StandInServer;

/** Around the desktop pet: the built-in pet's page, help and feedback, partner notes, tap events, custom-pet likes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetCompanionJobsTest {
    @Rule
    public final TestRule appRule = AppFlow.rule();
    /** The desktop pet's side of the host (service start, touches, the frame shown). */
    private final PetJobsTest pet = new PetJobsTest();

    @Before
    public void setUp() {
        // JUnit runs @Before and @After only on this class, so the helper's own setup and cleanup
        // are called by hand.
        pet.setUp();
    }

    @After
    public void tearDown() {
        pet.tearDown();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void builtInPetPageLikesAndSetsTheIdleTheRunningPetPlays() throws Exception {
        MainActivity main = AppFlow.loggedIn("13800000021");
        PetJobsTest.shelfCell(main, 0).performClick();
        PetDetailActivity detail = AppFlow.next(PetDetailActivity.class);
        assertEquals("米粒", text(detail, R.id.tv_pet_name));
        // A new account shows a companionship of 1 day.
        assertEquals("陪伴 1 天", text(detail, R.id.tv_companionship_days));
        TextView like = detail.findViewById(R.id.btn_like);
        // The like button is enabled only once the count has loaded, so both are awaited together
        // before the first tap.
        AppFlow.waitUntil("likes read", () -> like.isEnabled() && text(detail, R.id.tv_like_count).equals("0 人点赞"));
        like.performClick();
        AppFlow.waitUntil("liked", () -> text(detail, R.id.tv_like_count).equals("1 人点赞") && like.getText().toString().equals("已点赞"));
        // The server then holds exactly one PetLike row for petId mili.
        assertEquals(1, StandInServer.current().group(BmobEndpoints.class).rows("PetLike", new JSONObject().put("petId", "mili")).size());
        // The button must be enabled again before the second tap, which removes the like.
        AppFlow.waitUntil("like enabled", like::isEnabled);
        like.performClick();
        AppFlow.waitUntil("unliked", () -> text(detail, R.id.tv_like_count).equals("0 人点赞") && like.getText().toString().equals("点赞"));

        // Picking the muyu idle shows a toast and marks the card selected. The pet started
        // afterwards then plays ACT_MUYU.
        detail.findViewById(R.id.card_idle_muyu).performClick();
        assertEquals("已选择：敲木鱼", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.findViewById(R.id.card_idle_muyu).isSelected());
        detail.findViewById(R.id.iv_back).performClick();
        main.findViewById(R.id.btn_start_pet).performClick();
        // runServiceStart builds the floating service from the intent the start button recorded.
        pet.runServiceStart();
        AppFlow.waitUntil("the chosen idle", () -> PetJobsTest.shown().equals("ACT_MUYU"));
    }

    @Test
    public void feedbackFormChecksItsFieldsAndReachesTheServer() throws Exception {
        MainActivity main = AppFlow.loggedIn("13800000022");
        main.findViewById(R.id.btn_profile).performClick();
        AppFlow.next(ProfileActivity.class).findViewById(R.id.row_help_feedback).performClick();
        FeedbackActivity form = AppFlow.next(FeedbackActivity.class);
        // The fields are checked in order: the type is required first, then the detail text. Each
        // missing field shows its own toast and sends nothing.
        form.findViewById(R.id.feedback_submit).performClick();
        assertEquals("请选择反馈类型", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.feedback_type_other).performClick();
        form.findViewById(R.id.feedback_submit).performClick();
        assertEquals("请简单描述你的想法", ShadowToast.getTextOfLatestToast());
        AppFlow.type(form, R.id.feedback_detail_input, "希望桌宠能换装");
        form.findViewById(R.id.feedback_submit).performClick();
        // getTitle returns a CharSequence, so contentEquals is used. The dialog may not exist yet,
        // so it is null-checked inside the wait.
        AppFlow.waitUntil("sent", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "提交成功".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        String user = UserSessionManager.getInstance().getUserId();
        List<JSONObject> rows = StandInServer.current().group(FeedbackEndpoints.class).submitted(user);
        assertEquals(1, rows.size());
        // One row is stored for this user, with type other and the typed detail.
        assertEquals("other", rows.get(0).getString("feedback_type"));
        assertEquals("希望桌宠能换装", rows.get(0).getString("detail"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper runs the dialog's button callback, which finishes the form.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void twoPhonesPairByTheRoomCodeAndEachNoteShowsInTheOthersPet() throws Exception {
        // Phone A writes a note with no partner yet, so the pairing offer appears instead of a
        // send.
        note(AppFlow.loggedIn("13800000023"), "晚上一起吃饭");
        pairing().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog room = pairing();
        String message = ((TextView) room.findViewById(android.R.id.message)).getText().toString();
        // The room dialog's message starts with 你的配对码：, and the code runs up to the first newline.
        // For "你的配对码：123456\n…" the code is "123456".
        String code = message.substring("你的配对码：".length(), message.indexOf('\n'));
        room.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Closing the room dialog stores no partner and sends no note, so there are no unread
        // rows.
        assertEquals("no partner stored, no note sent", 0, messages(false));
        // switchInstall(null) saves phone A's state and starts a blank install. A's saved map is
        // returned so A can be restored later.
        Map<String, Map<String, ?>> phoneA = AppFlow.switchInstall(null);

        MainActivity phone = AppFlow.loggedIn("13800000028");
        Dialog note = note(phone, "好呀");
        // An empty code is refused with 请输入配对码.
        join("", "请输入配对码");
        // Each pass taps confirm on the same note dialog again, so the pairing offer shows again.
        // 000000 is refused, then A's code is accepted.
        for (String entered : new String[] {"000000", code}) {
            note.findViewById(R.id.btn_dialog_confirm).performClick();
            join(entered, entered.equals(code) ? "配对成功，可以给 TA 留言了" : "配对码无效或房间已关闭");
        }
        // Once paired, confirming sends 好呀 as the first unread row.
        note.findViewById(R.id.btn_dialog_confirm).performClick();
        AppFlow.waitUntil("note saved", () -> messages(false) == 1);
        note(phone, "明天见，带上雨伞");
        AppFlow.waitUntil("second note saved", () -> messages(false) == 2);
        // Restores A and keeps B's state for the switch back below.
        Map<String, Map<String, ?>> phoneB = AppFlow.switchInstall(phoneA);

        // The first phone finds its room joined when it next looks it up, and sends to its partner.
        MainActivity main = AppFlow.launch();
        // A sends two notes, bringing the unread rows to 4. Showing B's two notes in A's pet then
        // marks those 2 as read.
        note(main, "晚上一起吃饭");
        note(main, "记得喝水");
        AppFlow.waitUntil("A's notes saved", () -> messages(false) == 4);
        summonShows(main, 2, "好呀", "明天见，带上雨伞");
        // A's pet service is torn down before the install switches to B.
        pet.tearDown();
        AppFlow.switchInstall(phoneB);
        // Marking the notes read fails twice, so the next polls find them unread again: each is
        // still handed to the pet once.
        AtomicInteger failedReads = new AtomicInteger();
        BmobEndpoints bmob = StandInServer.current().group(BmobEndpoints.class);
        // The route replaces every call on the PetMessage path, both reads and writes. The first
        // four calls fail with 500, and later ones go to the normal handler.
        StandInServer.current().route(BmobEndpoints.HOST, "/1/classes/PetMessage/", call -> {
            if (failedReads.incrementAndGet() <= 4) call.fail(500, "busy");
            else bmob.objects(call);
        });
        // Registered on the default EventBus to record each MessageEvent, in the order delivered.
        Notes handed = new Notes();
        EventBus.getDefault().register(handed);
        summonShows(AppFlow.launch(), 4, "晚上一起吃饭", "记得喝水");
        EventBus.getDefault().unregister(handed);
        // Even though reads were repeated, each note reaches the pet exactly once and in order. No
        // unread rows are left.
        assertEquals(List.of("晚上一起吃饭", "记得喝水"), handed.notes);
        assertEquals(0, messages(false));
    }

    /** The notes handed to the desktop pet, in order. */
    public static final class Notes {
        /**
         * A CopyOnWriteArrayList lets the test read the list while the subscriber adds to it from
         * whatever thread posts the event.
         */
        final List<String> notes = new CopyOnWriteArrayList<>();

        /**
         * With no thread mode given, EventBus calls this on the posting thread.
         */
        @Subscribe
        public void onNote(MessageEvent event) {
            notes.add(event.content);
        }
    }

    /** 给伙伴留言 from the home menu, text typed and sent; the note dialog. */
    private static Dialog note(MainActivity main, String text) {
        // The note item is picked by menu id 5. The dialog is returned so callers can tap confirm
        // on it again after pairing.
        main.findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(5));
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.et_dialog_input)).setText(text);
        note.findViewById(R.id.btn_dialog_confirm).performClick();
        return note;
    }

    private static AlertDialog pairing() {
        // AppFlow.shownDialog finds the dialog whose text contains 还没有配对的伙伴.
        return AppFlow.shownDialog("the pairing offer", d -> Views.text(d, "还没有配对的伙伴") != null);
    }

    /** code entered in the pairing offer and 加入 tapped; waits for the answer the app tells. */
    private static void join(String code, String answer) {
        AlertDialog pairing = pairing();
        ((EditText) Views.find(pairing.getWindow().getDecorView(), EditText.class)).setText(code);
        pairing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil(answer, () -> answer.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The pet summoned from main shows the partner's notes in its bubble, one after another in order; read notes become read. */
    private void summonShows(MainActivity main, int read, String... notes) {
        // read is the total of read PetMessage rows expected afterwards, across all notes, not
        // only those listed.
        main.findViewById(R.id.btn_start_pet).performClick();
        pet.runServiceStart();
        for (String note : notes) {
            // Each note is awaited in turn until a window shows its text.
            AppFlow.waitUntil(note + " in the pet's bubble", () -> PetJobsTest.windowWithText(note) != null);
        }
        AppFlow.waitUntil("marked read", () -> messages(true) == read);
    }

    /**
     * Counts PetMessage rows by isRead. The checked JSONException from put is wrapped, so this can
     * be called inside wait lambdas.
     */
    private static int messages(boolean read) {
        try {
            return StandInServer.current().group(BmobEndpoints.class).rows("PetMessage", new JSONObject().put("isRead", read)).size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void tapsAndLongPressesOnThePetReachTheServer() throws Exception {
        MainActivity main = AppFlow.loggedIn("13800000024");
        String user = UserSessionManager.getInstance().getUserId();
        main.findViewById(R.id.btn_start_pet).performClick();
        pet.runServiceStart();
        // Waits for the idle frame, so the presses land on a pet that is running.
        AppFlow.waitUntil("pet idle", () -> PetJobsTest.shown().equals("ACT_IDLE_NORMAL"));
        // The short press is sent as pet_tap and the long one as pet_long_press, in that order.
        pet.press(50);
        pet.press(1000);
        // The queued sends wait on a network constraint, and online releases them.
        online();
        FeedbackEndpoints feedback = StandInServer.current().group(FeedbackEndpoints.class);
        AppFlow.waitUntil("events sent", () -> feedback.interactions("mili", "").size() == 2);
        assertEquals("pet_tap", feedback.interactions("mili", "").get(0).getString("event_type"));
        assertEquals("pet_long_press", feedback.interactions("mili", "").get(1).getString("event_type"));
        // Each event carries the session's user id.
        assertEquals(user, feedback.interactions("mili", "").get(0).getString("user_id"));
    }

    @Test
    public void failedSendsAreRetriedWithinFiveAttemptsAndADay() throws Exception {
        AppFlow.loggedIn("13800000026");
        String user = UserSessionManager.getInstance().getUserId();
        long now = System.currentTimeMillis();
        // With the server stopped, every send fails. An early attempt returns retry. After four
        // failed runs, a fifth returns failure.
        StandInServer.stop();
        assertEquals(ListenableWorker.Result.retry(), send(user, now, 0));
        assertEquals("the fifth attempt is the last", ListenableWorker.Result.failure(), send(user, now, 4));
        // A tap created exactly MAX_AGE_MS ago already counts as too old, and fails with no retry.
        assertEquals("a day old", ListenableWorker.Result.failure(), send(user, now - PetFeedbackEventClient.MAX_AGE_MS, 0));
        assertEquals("another account's tap", ListenableWorker.Result.failure(), send("someone_else", now, 0));
        // A server that no longer knows the session refuses it for good.
        StandInServer.start();
        // With a restarted server, this session is refused and the send fails with no retry.
        assertEquals(ListenableWorker.Result.failure(), send(user, now, 0));
    }

    /** One run of the send of a tap made by owner at createdAt, after attempts failed runs. */
    private static ListenableWorker.Result send(String owner, long createdAt, int attempts) {
        // A fixed event id ev_1 for a pet_tap on mili, with the owner and created_at varied per
        // case.
        Data data = new Data.Builder().putString("owner", owner).putString("pet_id", "mili").putString("kind", "pet_tap")
                .putString("event_id", "ev_1").putLong("created_at", createdAt).build();
        // doWork runs synchronously on the caller. A new single-thread executor is created for
        // every call.
        return TestWorkerBuilder.from(AppFlow.app(), PetFeedbackEventWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(data).setRunAttemptCount(attempts).build().doWork();
    }

    @Test
    public void theCustomPetOnTheShelfShowsItsLikes() throws Exception {
        // Two other accounts each like pet_tuanzi01, so its count is 2.
        CreatorDevice.signIn("13800000031").like("pet_tuanzi01");
        CreatorDevice.signIn("13800000032").like("pet_tuanzi01");
        AppFlow.loggedIn("13800000027");
        pet.createdPet();
        MainActivity main = AppFlow.launch();
        PetJobsTest.shelfCell(main, 1).performClick();
        // The label shows the custom pet's name followed by its like count, ♥ 2.
        AppFlow.waitUntil("its likes", () -> text(main, R.id.tv_current_pet).equals("当前：团子  ♥ 2"));
    }

    /** The device is online: the queued sends' network constraint is met. */
    private static void online() throws Exception {
        // Every ENQUEUED work item has all its constraints marked met, not only the sends. get
        // blocks until the query returns.
        for (WorkInfo work : WorkManager.getInstance(AppFlow.app()).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            WorkManagerTestInitHelper.getTestDriver(AppFlow.app()).setAllConstraintsMet(work.getId());
        }
    }
}
