/*
 * Builds the parameter map shared by pet analytics events: the overlay permission flag, plus the
 * current pet id, custom-pet switch and pet size from PetSettings.
 */
package com.example.jishu_yanzheng.utils;

import android.content.Context;
import android.provider.Settings;

import com.example.jishu_yanzheng.config.PetSettings;

import java.util.HashMap;

/**
 * Parameters every pet analytics event carries: the overlay permission and the pet the settings
 * currently show.
 */
public final class CommonParams {
    private CommonParams() {}

    public static HashMap<String, Object> buildCommonParams(Context context) {
        HashMap<String, Object> params = new HashMap<>();
        // A null context still gives a map, holding only overlay_enabled as false.
        params.put("overlay_enabled", context != null && Settings.canDrawOverlays(context));
        if (context != null) {
            PetSettings settings = PetSettings.getInstance(context);
            String petId = settings.getCurrentPetId();
            // A null pet id is stored as an empty string.
            params.put("current_pet_id", petId == null ? "" : petId);
            params.put("custom_pet_enabled", settings.isCustomPetEnabled());
            params.put("pet_size", settings.getPetSize());
        }
        return params;
    }
}
