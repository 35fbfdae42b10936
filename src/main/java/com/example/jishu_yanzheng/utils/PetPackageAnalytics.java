package com.example.jishu_yanzheng.utils;

import android.content.Context;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.data.PetProvenance;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

/**
 * Analytics identity fields of a custom pet package directory: the same keys the built-in pets
 * carry, read from the directory's own manifests. Nothing is written to the directory.
 */
public final class PetPackageAnalytics {
    private PetPackageAnalytics() {}

    /**
     * pet_id and pet_instance_id are the directory's resolved identity (manifestId when the
     * manifests name none), so they match the first-pet package stored by the add-to-console
     * event (a0_2.stablePetId). A null directory gives no package id and no name.
     */
    public static HashMap<String, Object> identityParams(Context context, File packageDir, String manifestId) {
        String petId = PetIdentity.resolve(packageDir, manifestId);
        PetProvenance provenance = packageDir == null ? null : PetProvenance.read(packageDir);
        String origin = provenance == null || provenance.provenance.isEmpty()
                ? "custom_package" : provenance.provenance;
        String relation = "unknown";
        if (provenance != null && !provenance.creatorUserId.isEmpty()) {
            relation = provenance.creatorUserId.equals(UserSessionManager.getInstance().getUserId())
                    ? "creator" : "receiver";
        }
        JSONObject pet = packageDir == null ? null : PetIdentity.readJson(new File(packageDir, "pet.json"));
        HashMap<String, Object> params = new HashMap<>();
        params.put("pet_id", petId);
        params.put("pet_instance_id", petId);
        params.put("pet_origin_type", origin);
        params.put("pet_owner_relation", relation);
        // Custom packages are not in the built-in catalog.
        params.put("pet_catalog_id", "");
        params.put("pet_package_id", packageDir == null ? "" : packageDir.getName());
        params.put("pet_name", pet == null ? "" : pet.optString("name", ""));
        return params;
    }
}
