/*
 * Adapts CustomPetDetailActivity.onFieldEntry to a two-argument callback: the pet, map and text
 * fixed at construction are passed along with each pair the caller supplies.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

import java.util.HashMap;
import java.util.function.BiConsumer;

public final class CustomPetDetailBiConsumer implements BiConsumer {
    public final CustomPetDetailActivity activity;
    public final PetRecord pet;
    public final HashMap map;
    public final String text;

    public CustomPetDetailBiConsumer(CustomPetDetailActivity activity, PetRecord pet, HashMap map, String text) {
        this.activity = activity;
        this.pet = pet;
        this.map = map;
        this.text = text;
    }

    @Override
    public final void accept(Object t, Object u) {
        // Both arguments must be Strings; anything else throws ClassCastException before
        // onFieldEntry runs.
        String t1 = (String) t;
        String u1 = (String) u;
        CustomPetDetailActivity.onFieldEntry(activity, pet, map, text, t1, u1);
    }
}
