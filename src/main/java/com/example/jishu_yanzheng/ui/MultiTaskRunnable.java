/*
 * Has five untyped slots and dispatches to one of eleven static methods by mode. The targets cover
 * action-row population, several CustomPetDetailActivity tasks and removal of gallery imports.
 * Each branch casts the slots to the types its target expects, so whoever builds the task must
 * fill them to match the chosen mode, or run() throws ClassCastException. Every branch except mode
 * 9 passes the slots in order, first to fifth.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.json.JSONObject;

public final class MultiTaskRunnable implements Runnable {
    /**
     * 0 to 9 choose the numbered branches; any other value removes imported gallery data.
     */
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public MultiTaskRunnable(Object first, Object second, Object third, Object fourth, Object fifth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Here first is the row container and fifth a Runnable array; the Function in
                // third is handed to populateRows unchanged.
                ActionOrderDialog.populateRows((LinearLayout) this.first, (ArrayList) this.second, (Function) this.third, (Context) this.fourth,
                        (Runnable[]) fifth);
                return;
            case 1:
                // Modes 1 to 3 call static helpers on numbered CustomPetDetailActivity$ classes,
                // with that instance in the first slot.
                CustomPetDetailActivity$14.forwardRevisionSuccess((CustomPetDetailActivity$14) this.first,
                        (PetRecord) this.second, (String) this.third, (String) this.fourth,
                        (JSONObject) fifth);
                return;
            case 2:
                CustomPetDetailActivity$26.applyProgress((CustomPetDetailActivity$26) this.first,
                        (PetRecord) this.second, (File) this.third, (String) this.fourth,
                        (CustomPetDetailActivity.StaticTile) fifth);
                return;
            case 3:
                CustomPetDetailActivity$32.applyLoadFailed((CustomPetDetailActivity$32) this.first, (BooleanSupplier) this.second,
                        (File) this.third, (String) this.fourth, (ImageView) fifth);
                return;
            case 4:
                CustomPetDetailActivity.runSessionPetTask((CustomPetDetailActivity) this.first, (String) this.second,
                        (PetRecord) this.third, (String) this.fourth,
                        (UserSessionManager) fifth);
                return;
            case 5:
                // Mode 5 carries no activity; first is a BooleanSupplier and fourth and fifth are
                // the coordinator's Prepared and Callback.
                CustomPetDetailActivity.runPublicationItemUpdate((BooleanSupplier) this.first, (TextView) this.second, (MaterialButton) this.third,
                        (PublicationItemUpdateCoordinator.Prepared) this.fourth,
                        (PublicationItemUpdateCoordinator.Callback) fifth);
                return;
            case 6:
                CustomPetDetailActivity.runCoverGenerationTask((CustomPetDetailActivity) this.first, (CoverGenerationClient.Session) this.second,
                        (File) this.third, (String) this.fourth, (Runnable) fifth);
                return;
            case 7:
                CustomPetDetailActivity.runTextCounterTask((CustomPetDetailActivity) this.first, (TextView) this.second, (int[]) this.third,
                        (String) this.fourth, (Runnable[]) fifth);
                return;
            case 8:
                CustomPetDetailActivity.runPetFilePairTask((CustomPetDetailActivity) this.first, (File) this.second,
                        (PetRecord) this.third, (File) this.fourth, (String) fifth);
                return;
            case 9:
                {
                    CustomPetDetailActivity activity = (CustomPetDetailActivity) this.first;
                    String value = (String) this.second;
                    PetRecord pet = (PetRecord) this.third;
                    String label = (String) this.fourth;
                    // runPetDialogTask wants the dialog first and the activity third, so the slots
                    // are read into locals and passed out of order.
                    CustomPetDetailActivity.runPetDialogTask((Dialog) fifth, pet, activity, value, label);
                    return;
                }
            // Any mode below 0 or above 9 lands here, with first as the PetRecord and fourth as
            // the Context.
            default:
                GalleryImportHelper.removeImportedForAccount((PetRecord) this.first, (String) this.second, (File) this.third,
                        (Context) this.fourth, (GalleryImportHelper.Listener) fifth);
                return;
        }
    }
}
