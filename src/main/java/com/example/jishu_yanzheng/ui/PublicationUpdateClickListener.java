/*
 * Stores an owner activity, five untyped slots and an action code; on click it casts the slots to
 * the types one static handler expects and calls that handler. Most handlers are on
 * CustomPetDetailActivity, with one on LoginActivity and the default on MainActivity. Slot names
 * do not describe contents, so the constructor and the action must match the case, or the casts
 * throw ClassCastException at click time.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import host.BaseActivity;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.PetSettings;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class PublicationUpdateClickListener implements View.OnClickListener {
    // Selects the handler; each handler reads the stored values with its own types.
    public final int action;

    /**
     * Cases 0 to 6 cast this to CustomPetDetailActivity, case 7 to LoginActivity and the default
     * to MainActivity.
     */
    public final BaseActivity owner;

    public final Object input;

    /**
     * Besides collections and arrays, this can hold a MaterialButton, a String, a PetSettings or a
     * TextInputEditText.
     */
    public final Object list;

    /**
     * Usually an AlertDialog, but case 1 reads a StaticTile from it, case 4 a TextView and case 7
     * a TextInputEditText.
     */
    public final Object dialog;

    /**
     * A MaterialButton in cases 0, 3, 4, 6 and 7. Cases 2 and 5 read a boolean array from it, and
     * case 1 and the default read a File.
     */
    public final Object button;

    public final Object callback;

    /**
     * Fixes action 4. The parameters named dialog and list receive a TextView and the
     * prepared-item array, matching what case 4 reads.
     */
    public PublicationUpdateClickListener(CustomPetDetailActivity owner, EditText input, PublicationItemUpdateCoordinator.Prepared[] list, TextView dialog, MaterialButton button, PublicationItemUpdateCoordinator.Callback callback) {
        this.action = 4;
        this.owner = owner;
        this.input = input;
        this.list = list;
        this.dialog = dialog;
        this.button = button;
        this.callback = callback;
    }

    /**
     * Fixes action 3: button and list take the two MaterialButtons, input the File, and dialog and
     * callback two AlertDialogs.
     */
    public PublicationUpdateClickListener(CustomPetDetailActivity owner, MaterialButton button, MaterialButton list, File input, AlertDialog dialog, AlertDialog callback) {
        this.action = 3;
        this.owner = owner;
        this.button = button;
        this.list = list;
        this.input = input;
        this.dialog = dialog;
        this.callback = callback;
    }

    public PublicationUpdateClickListener(CustomPetDetailActivity owner, Object input, Object button, Object list, Object dialog, Object callback, int i) {
        this.action = i;
        this.owner = owner;
        this.input = input;
        this.button = button;
        this.list = list;
        this.dialog = dialog;
        this.callback = callback;
    }

    /**
     * button and callback are Serializable and dialog is an AlertDialog, which fits the slot types
     * read by cases 2 and 5 and by the default; owner may be any BaseActivity.
     */
    public PublicationUpdateClickListener(BaseActivity owner, Object input, Serializable button, Object list, Serializable callback, AlertDialog dialog, int i) {
        this.action = i;
        this.owner = owner;
        this.input = input;
        this.button = button;
        this.list = list;
        this.callback = callback;
        this.dialog = dialog;
    }

    /**
     * dialog is typed as KeyEvent.Callback, which both Views and Dialogs implement, so this fits
     * case 7 (TextInputEditText) as well as cases with an AlertDialog and a MaterialButton button.
     */
    public PublicationUpdateClickListener(BaseActivity owner, Object input, Object list, MaterialButton button, KeyEvent.Callback dialog, Object callback, int i) {
        this.action = i;
        this.owner = owner;
        this.input = input;
        this.list = list;
        this.button = button;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                CustomPetDetailActivity.onBodyTypeConfirm((CustomPetDetailActivity) this.owner, (EditText) this.input, (MaterialButton) this.button,
                        (MaterialButton) this.list, (AlertDialog) this.dialog, (CustomPetDetailActivity.BodyTypeChooser) this.callback, view);
                return;
            case 1:
                CustomPetDetailActivity.onStaticTileClick((CustomPetDetailActivity) this.owner, (PetRecord) this.input,
                        (File) this.button, (String) this.list, (CustomPetDetailActivity.StaticTile) this.dialog, (AlertDialog[]) this.callback, view);
                return;
            case 2:
                // list and callback both hold raw ArrayLists, so passing the two lists in the
                // wrong order would not fail either cast.
                CustomPetDetailActivity.onSelectionConfirm((CustomPetDetailActivity) this.owner, (ArrayList) this.input, (boolean[]) this.button, (ArrayList) this.list,
                        (ArrayList) this.callback, (AlertDialog) this.dialog, view);
                return;
            case 3:
                CustomPetDetailActivity.onFileActionClick((CustomPetDetailActivity) this.owner, (MaterialButton) this.button, (MaterialButton) this.list,
                        (File) this.input, (AlertDialog) this.dialog, (AlertDialog) this.callback, view);
                return;
            case 4:
                CustomPetDetailActivity.onPublicationUpdateClick((CustomPetDetailActivity) this.owner, (EditText) this.input,
                        (PublicationItemUpdateCoordinator.Prepared[]) this.list, (TextView) this.dialog, (MaterialButton) this.button,
                        (PublicationItemUpdateCoordinator.Callback) this.callback, view);
                return;
            case 5:
                CustomPetDetailActivity.onTagSelectionConfirm((CustomPetDetailActivity) this.owner, (EditText) this.input, (boolean[]) this.button, (LinkedHashSet) this.list,
                        (HashMap) this.callback, (AlertDialog) this.dialog, view);
                return;
            case 6:
                CustomPetDetailActivity.onOptionConfirm((CustomPetDetailActivity) this.owner, (String[]) this.input, (String[]) this.list, (MaterialButton) this.button,
                        (AlertDialog) this.dialog, (Runnable) this.callback, view);
                return;
            case 7:
                LoginActivity.onConfirmResetClick((LoginActivity) this.owner, (TextInputEditText) this.input, (TextInputEditText) this.list, (MaterialButton) this.button,
                        (TextInputEditText) this.dialog, (BottomSheetDialog) this.callback, view);
                return;
            default:
                // Any action outside 0 to 7 lands here, so an unexpected code is cast for
                // runRenameCustomPetDialog and throws unless the slots happen to match.
                MainActivity.runRenameCustomPetDialog((MainActivity) this.owner, (EditText) this.input, (File) this.button, (PetSettings) this.list,
                        (String) this.callback, (AlertDialog) this.dialog, view);
                return;
        }
    }
}
