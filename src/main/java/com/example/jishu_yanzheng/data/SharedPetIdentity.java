/*
 * Older entry point that records a confirmed pet identity into a share manifest and resolves
 * canonical ids, with the rules themselves delegated to PetIdentity. remember locks, checks the
 * saved identity, reads share_manifest.json from the given directory, applies the identity and
 * writes the JSON back only when apply returns true.
 */
package com.example.jishu_yanzheng.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 旧分享清单兼容入口。
 */
@Deprecated
public final class SharedPetIdentity {
    private SharedPetIdentity() {}

    /** 只接受已确认的身份：petId 必须与谱系 ID 或目录实体 ID 一致。 */
    public static boolean apply(JSONObject manifest, String petId,
            String lineageId, String catalogEntityId) throws Exception {
        // Because && binds tighter than ||, this throws when the catalog id is invalid, when the
        // lineage id is malformed, or when petId equals neither id.
        if (!PetIdentity.isValid(catalogEntityId)
                || !PetIdentity.isWellFormed(lineageId)
                || !petId.equals(lineageId)
                && !petId.equals(catalogEntityId)) {
            throw new IOException("unconfirmed_pet_identity");
        }
        return PetIdentity.applyConfirmed(manifest, catalogEntityId,
                lineageId, petId);
    }

    public static String canonical(JSONObject manifest, String entityId) {
        return PetIdentity.resolveConfirmed(manifest, entityId);
    }

    private static JSONObject read(File manifest) throws Exception {
        // A missing manifest starts as an empty object. Files larger than 1 MiB are rejected
        // before any bytes are read.
        if (!manifest.isFile()) return new JSONObject();
        if (manifest.length() > 1024L * 1024L) {
            throw new IOException("share_manifest_too_large");
        }
        try (FileInputStream input = new FileInputStream(manifest);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    public static synchronized boolean remember(File manifest, String petId,
            String lineageId, String catalogEntityId) throws Exception {
        // Also holding the PetIdentity class monitor keeps this read-modify-write from
        // interleaving with other code that synchronizes on PetIdentity.class.
        synchronized (PetIdentity.class) {
            PetIdentity.assertSavedIdentity(manifest, catalogEntityId);
            File file = new File(manifest, "share_manifest.json");
            JSONObject json = read(file);
            if (apply(json, petId, lineageId, catalogEntityId)) {
                // A failed write throws instead of returning false, so false only ever means that
                // apply returned false.
                if (!PetIdentity.writeJson(file, json)) {
                    throw new IOException("share_manifest_write_failed");
                }
                return true;
            }
            return false;
        }
    }

    public static synchronized String canonical(File manifest, String entityId) {
        return PetIdentity.resolve(manifest, entityId);
    }
}
