/*
 * Forwards a click on the custom pet detail screen to one of three static handlers on
 * CustomPetDetailActivity, passing up to six captured values plus the clicked view. The fields are
 * typed loosely so they can hold different values per kind: third holds a String or a String
 * array, view holds a TextView, LinearLayout or AlertDialog, and runnable holds a Runnable or an
 * AlertDialog. onClick casts each field back, so the stored values must match the branch the kind
 * selects.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONObject;

public final class CustomPetDetailClickListener2
implements View.OnClickListener {
    public final CustomPetDetailActivity activity;
    public final Object first;
    public final Object second;
    public final Serializable third;
    public final int kind;
    public final Object fourth;
    public final KeyEvent.Callback view;
    public final Object runnable;

    /**
     * Fixes kind to 2, which has no case and so takes the default selection-toggle branch. The map
     * goes into second and the first String into third, matching the casts in that branch.
     */
    public CustomPetDetailClickListener2(CustomPetDetailActivity customPetDetailActivity, LinkedHashSet linkedHashSet, String string, Map map, String string2, TextView textView, Runnable runnable) {
        this.kind = 2;
        this.activity = customPetDetailActivity;
        this.first = linkedHashSet;
        this.third = string;
        this.second = map;
        this.fourth = string2;
        this.view = textView;
        this.runnable = runnable;
    }

    public CustomPetDetailClickListener2(CustomPetDetailActivity customPetDetailActivity, Object object, Object object2, Serializable serializable, Object object3, KeyEvent.Callback callback, Object object4, int n) {
        this.kind = n;
        this.activity = customPetDetailActivity;
        this.first = object;
        this.second = object2;
        this.third = serializable;
        this.fourth = object3;
        this.view = callback;
        this.runnable = object4;
    }

    @Override
    public final void onClick(View view) {
        // Kind 1 handles an option row. Kind 0 falls through to the static tile branch after the
        // switch. Kind 2 or any other value toggles a selection.
        switch (this.kind) {
            default: {
                LinkedHashSet linkedHashSet = (LinkedHashSet)this.first;
                String string = (String)this.third;
                Map map = (Map)this.second;
                String string2 = (String)this.fourth;
                TextView textView = (TextView)this.view;
                Runnable runnable = (Runnable)this.runnable;
                CustomPetDetailActivity.onSelectionToggleClick(this.activity, linkedHashSet, string, map, string2, textView, runnable, view);
                return;
            }
            case 1: {
                String[] stringArray = (String[])this.first;
                JSONObject jSONObject = (JSONObject)this.second;
                String[] stringArray2 = (String[])this.third;
                ArrayList arrayList = (ArrayList)this.fourth;
                LinearLayout linearLayout = (LinearLayout)this.view;
                Runnable runnable = (Runnable)this.runnable;
                CustomPetDetailActivity.onOptionRowClick(this.activity, stringArray, jSONObject, stringArray2, arrayList, linearLayout, runnable, view);
                return;
            }
            case 0: 
        }
        PetRecord petRecord = (PetRecord)this.first;
        File file = (File)this.second;
        String string = (String)this.third;
        CustomPetDetailActivity.StaticTile staticTile = (CustomPetDetailActivity.StaticTile)this.fourth;
        // Both view and runnable are cast to AlertDialog here, and the handler takes them first,
        // ahead of the clicked view.
        CustomPetDetailActivity.onStaticTileDialogClick((AlertDialog)this.view, (AlertDialog)this.runnable, view, petRecord, staticTile, this.activity, file, string);
    }
}
