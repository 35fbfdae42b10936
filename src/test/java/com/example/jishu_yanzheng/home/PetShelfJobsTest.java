/*
 * Exercises the pet shelf on the home screen and the buttons that start and stop the desktop pet.
 * customPet writes a pet package under the app's files and registers it with PetSettings before
 * home launches, so the shelf's first load includes it. names, select and current read the shelf's
 * child cells and the current-pet label through the shared home field. The shelf test selects,
 * renames, reorders, opens and deletes pets, checking both the labels and the stored settings,
 * then runs the queued delete work. The second test builds FloatingWindowService from the intent
 * home started, and checks that both buttons follow the service's life.
 */
package com.example.jishu_yanzheng.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.FloatingWindowService;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.ui.PetDetailActivity;
import com.ywc.AMi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PetShelfJobsTest {
    private MainActivity home;

    @Rule
    public final TestRule app = AppFlow.rule();

    /** A pet package the creator left in the console earlier. */
    private static File customPet(String name, String petId) throws Exception {
        // One directory per petId. mkdirs returns false if the directory already exists, so a
        // leftover directory fails the test here.
        File dir = new File(AppFlow.app().getFilesDir(), "custom_pets/" + petId);
        assertTrue(dir.mkdirs());
        // The manifest holds only pet_id, and the preview is a single byte.
        Files.write(new File(dir, "co_create_manifest.json").toPath(),
                ("{\"pet_id\":\"" + petId + "\"}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "preview.png").toPath(), new byte[]{1});
        PetSettings settings = PetSettings.getInstance(AppFlow.app());
        // The package is promoted by absolute path, and the display name is keyed by that same
        // path.
        settings.promoteCustomPetDir(dir.getAbsolutePath());
        settings.setCustomPetDisplayName(dir.getAbsolutePath(), name);
        return dir;
    }

    private ViewGroup shelf() {
        return home.findViewById(R.id.pet_shelf);
    }

    private List<String> names() {
        // The shelf is read afresh on each call, so the list always matches the current children.
        // The labels keep shelf order.
        String[] names = new String[shelf().getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) shelf().getChildAt(i).findViewById(R.id.tv_pet_thumb_name)).getText().toString();
        }
        return Arrays.asList(names);
    }

    /** Selects a pet on the shelf. */
    private void select(int index) {
        // The name is read before the click so the wait can compare the label with "当前：" plus that
        // name. For index 1 after the rename, that is "当前：阿花花".
        String name = names().get(index);
        shelf().getChildAt(index).performClick();
        AppFlow.waitUntil(name + " selected", () -> current().equals("当前：" + name));
    }

    private String current() {
        return ((TextView) home.findViewById(R.id.tv_current_pet)).getText().toString();
    }

    /** The console lists the built-in and custom pets; select, rename, reorder, open, delete. */
    @Test
    public void shelfManagesThePets() throws Exception {
        // Logging in comes before customPet and launch, so the shelf's first load at launch finds
        // both packages.
        AppFlow.loggedIn("13800000002");
        File ahua = customPet("阿花", "pet_aaa111");
        File xiaohei = customPet("小黑", "pet_bbb222");
        home = AppFlow.launch();
        // Three cells: the built-in 米粒 first, then the custom pets in the order customPet created
        // them.
        AppFlow.waitUntil("three pets", () -> shelf().getChildCount() == 3);
        assertEquals(Arrays.asList("米粒", "阿花", "小黑"), names());

        select(1);
        // Selecting a custom pet stores its package directory as the selected one.
        assertEquals(ahua.getAbsolutePath(), PetSettings.getInstance(home).getSelectedCustomPetPackageDir());
        // Clicking the cell that is already selected opens the manage dialog instead of selecting
        // it again.
        shelf().getChildAt(1).performClick();
        Dialog manage = ShadowDialog.getLatestDialog();
        manage.findViewById(R.id.btn_manage_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_dialog_input)).setText("阿花花");
        rename.findViewById(R.id.btn_dialog_confirm).performClick();
        AppFlow.waitUntil("renamed", () -> names().contains("阿花花"));
        // The renamed pet is the selected one, so the current-pet label follows the new name.
        assertEquals("当前：阿花花", current());

        home.findViewById(R.id.btn_reorder_pets).performClick();
        AlertDialog reorder = ShadowAlertDialog.getLatestAlertDialog();
        // The reorder dialog's view is a ListView. Clicking the adapter row at position 1 and
        // confirming leaves 小黑 ahead of 阿花花, with 米粒 still first, as the wait below shows.
        ListView rows = (ListView) shadowOf(reorder).getView();
        rows.getAdapter().getView(1, null, rows).performClick();
        reorder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil("reordered", () -> names().equals(Arrays.asList("米粒", "小黑", "阿花花")));

        select(0);
        // A second click on the selected built-in pet starts PetDetailActivity with pet id mili,
        // not the manage dialog.
        shelf().getChildAt(0).performClick();
        Intent detail = shadowOf(AppFlow.app()).getNextStartedActivity();
        assertEquals(PetDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("mili", detail.getStringExtra(PetDetailActivity.EXTRA_PET_ID));

        // After the reorder, index 1 is 小黑, so the delete below removes pet_bbb222.
        select(1);
        shelf().getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_manage_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil("deleted", () -> names().equals(Arrays.asList("米粒", "阿花花")));
        // The local directory is gone at once. The server-side removal is queued as unique work
        // named from the user id and pet id, e.g. "ami_pet_delete_" + userId + "_pet_bbb222".
        assertFalse(xiaohei.exists());
        String work = "ami_pet_delete_" + UserSessionManager.getInstance().getUserId() + "_pet_bbb222";
        // runWork reports the work's final state, which must be SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, AppFlow.runWork(work));
    }

    /** "召唤桌宠" starts the floating pet, "收起桌宠" stops it. */
    @Test
    public void startAndStopTheDesktopPet() throws Exception {
        home = AppFlow.loggedIn("13800000003");
        home.findViewById(R.id.btn_start_pet).performClick();
        // The start click only records a service intent. The test builds the service from that
        // intent itself.
        Intent start = shadowOf(AppFlow.app()).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), start.getComponent().getClassName());
        ServiceController<FloatingWindowService> service =
                Robolectric.buildService(FloatingWindowService.class, start).create().startCommand(0, 1);
        // Idling the main looper for a second runs posted work. The service must not have stopped
        // itself in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        TextView startButton = home.findViewById(R.id.btn_start_pet);
        // While the pet runs, the start button reads 重新召唤 and the stop button is enabled.
        assertEquals("重新召唤", startButton.getText().toString());
        assertTrue(home.findViewById(R.id.btn_stop_pet).isEnabled());

        home.findViewById(R.id.btn_stop_pet).performClick();
        // The stop click requests stopService for the same class. destroy then ends the service
        // the way the system would.
        assertEquals(FloatingWindowService.class.getName(),
                shadowOf(AppFlow.app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the service is destroyed and the looper idled, the start text and the disabled stop
        // button are back as they were before the start.
        assertEquals("召唤桌宠", startButton.getText().toString());
        assertFalse(home.findViewById(R.id.btn_stop_pet).isEnabled());
    }
}
