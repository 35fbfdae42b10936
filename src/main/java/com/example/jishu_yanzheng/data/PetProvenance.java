/*
 * Reads, writes and derives a per-pet provenance record stored as JSON in the pet's directory.
 * read turns the record file into an instance, or returns null when the file is absent or fails to
 * parse. writeOnce and migrateOnce write only when read finds nothing. derive infers provenance,
 * creator and origin from share_manifest.json and co_create_manifest.json. reconcile compares that
 * result with the stored record and rewrites it only when the record is not imported, creator
 * evidence exists and the facts differ. Write errors are swallowed and the in-memory record is
 * still returned.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 宠物来源记录，保存在宠物目录下的 `pet_provenance.json`。
 *
 * `writeOnce`/`migrateOnce` 在文件已存在时直接返回已有记录，不覆盖；
 * `reconcile` 在存在作者证据且事实不一致时才改写记录。
 */
public final class PetProvenance {

    public static final String FILE_NAME = "pet_provenance.json";

    public static final String PROVENANCE_SELF_CREATED = "self_created";
    public static final String PROVENANCE_CO_CREATED = "co_created";
    public static final String PROVENANCE_RECEIVED_SHARE = "received_share";
    public static final String PROVENANCE_IMPORTED_GALLERY = "imported_gallery";

    /**
     * Stored as schema_version in every written record; read does not look at it.
     */
    private static final int SCHEMA_VERSION = 1;

    public final String provenance;
    public final String creatorUserId;
    public final String originPackageId;
    /**
     * Milliseconds since the epoch, set when a record is built; read yields 0 when the key is
     * missing.
     */
    public final long recordedAt;

    /**
     * Null strings become empty and all three are trimmed, so the equals checks in reconcile and
     * isCreator always compare non-null, trimmed values.
     */
    public PetProvenance(String provenance, String creatorUserId,
                         String originPackageId, long recordedAt) {
        this.provenance = provenance == null ? "" : provenance.trim();
        this.creatorUserId = clean(creatorUserId);
        this.originPackageId = clean(originPackageId);
        this.recordedAt = recordedAt;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public static File fileFor(File createDir) {
        return new File(createDir, FILE_NAME);
    }

    public static PetProvenance read(File createDir) {
        File f = fileFor(createDir);
        // Null here, or from a parse failure below, means "no record" to every caller, so
        // writeOnce, migrateOnce and reconcile will write over a missing or unparsable file.
        if (f == null || !f.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[(int) Math.min(f.length(), 4096)];
            int n = in.read(buf);
            JSONObject obj = new JSONObject(new String(buf, 0, Math.max(0, n), StandardCharsets.UTF_8));
            // Missing keys fall back to empty strings and 0, so a file with only some keys still
            // loads.
            return new PetProvenance(
                    obj.optString("provenance", ""),
                    obj.optString("creator_user_id", ""),
                    obj.optString("origin_package_id", ""),
                    obj.optLong("recorded_at", 0L));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 写入一次性记录；若已存在则返回既有记录而不覆盖。
     */
    public static PetProvenance writeOnce(File createDir, String provenance,
                                          String creatorUserId, String originPackageId) {
        // An existing record wins even if the arguments differ; the new values are discarded.
        PetProvenance existing = read(createDir);
        if (existing != null) {
            return existing;
        }
        PetProvenance record = new PetProvenance(provenance, creatorUserId, originPackageId,
                System.currentTimeMillis());
        File f = fileFor(createDir);
        try {
            File parent = f.getParentFile();
            // Creates the pet directory on first write; a failure shows up as the write exception
            // caught below.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            JSONObject obj = new JSONObject();
            obj.put("schema_version", SCHEMA_VERSION);
            obj.put("provenance", record.provenance);
            obj.put("creator_user_id", record.creatorUserId);
            obj.put("origin_package_id", record.originPackageId);
            obj.put("recorded_at", record.recordedAt);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(obj.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // best-effort：写入失败时仍返回内存中的记录
        }
        return record;
    }

    /**
     * 对齐已有记录与从 manifest 派生的事实。没有记录时直接写入派生结果；
     * 已导入的记录、没有作者证据、或事实一致时保留已有记录；否则以派生
     * 事实改写记录。
     */
    public static PetProvenance reconcile(File createDir, String creatorUserId) {
        // When no record exists, the derived record is written as is, keeping the timestamp derive
        // assigned.
        PetProvenance existing = read(createDir);
        PetProvenance derived = derive(createDir, creatorUserId);
        if (existing == null) {
            return writeRecord(createDir, derived);
        }
        // Imported gallery records are never changed here. Without manifest evidence of a creator,
        // derive would fall back to self_created with the given user, so the stored record is kept
        // instead.
        if (existing.isImported() || !hasCreatorEvidence(createDir)) {
            return existing;
        }
        // recordedAt is left out of the comparison, so an unchanged derivation keeps the original
        // timestamp.
        boolean sameFacts = existing.provenance.equals(derived.provenance)
                && existing.creatorUserId.equals(derived.creatorUserId)
                && existing.originPackageId.equals(derived.originPackageId);
        if (sameFacts) {
            return existing;
        }
        // A changed derivation is stored with a fresh timestamp.
        return writeRecord(createDir, new PetProvenance(derived.provenance,
                derived.creatorUserId, derived.originPackageId, System.currentTimeMillis()));
    }

    /**
     * 仅在记录缺失时从现有 manifest 派生并写入；已有记录则原样返回。
     */
    public static PetProvenance migrateOnce(File createDir, String currentUserId) {
        // Unlike reconcile, an existing record is returned untouched even when the manifests now
        // say otherwise.
        PetProvenance existing = read(createDir);
        if (existing != null) {
            return existing;
        }
        return writeRecord(createDir, derive(createDir, currentUserId));
    }

    private static PetProvenance derive(File createDir, String currentUserId) {
        // The given user is the creator unless one of the manifest branches below names another.
        String fallbackCreator = clean(currentUserId);
        JSONObject shareManifest = readJson(new File(createDir, "share_manifest.json"));
        JSONObject coCreate = readJson(new File(createDir, "co_create_manifest.json"));
        String shareFormat = shareManifest == null ? "" : shareManifest.optString("format", "").trim();
        String receivedShareId = shareManifest == null ? "" : shareManifest.optString(
                "received_share_id", "").trim();
        String shareCreator = shareManifest == null ? "" : shareManifest.optString(
                "creator_user_id", "").trim();
        String shareOrigin = shareManifest == null ? "" : shareManifest.optString(
                "origin_package_id", "").trim();
        String coCreator = coCreate == null ? "" : coCreate.optString("creator_user_id", "").trim();
        String coPetId = coCreate == null ? "" : coCreate.optString("pet_id", "").trim();

        String creator = fallbackCreator;
        String provenance;
        // Origin priority: co-create pet_id, then share pet_id, then share origin_package_id, then
        // share share_id; the first non-empty value wins.
        String origin = coPetId;
        if (origin.isEmpty() && shareManifest != null) {
            origin = shareManifest.optString("pet_id", "").trim();
        }
        if (origin.isEmpty()) {
            origin = shareOrigin;
        }
        if (origin.isEmpty() && shareManifest != null) {
            origin = shareManifest.optString("share_id", "").trim();
        }
        // Branch order decides ties: gallery format beats received_share_id, which beats the
        // creator comparisons. In the gallery case the co-create creator is preferred over the
        // share creator, and may be empty.
        if ("ami_gallery_pet".equals(shareFormat)) {
            provenance = PROVENANCE_IMPORTED_GALLERY;
            creator = coCreator.isEmpty() ? shareCreator : coCreator;
        } else if (!receivedShareId.isEmpty()) {
            provenance = PROVENANCE_RECEIVED_SHARE;
            creator = shareCreator.isEmpty() ? coCreator : shareCreator;
            origin = receivedShareId;
        } else if (!shareCreator.isEmpty() && !shareCreator.equals(fallbackCreator)) {
            provenance = PROVENANCE_RECEIVED_SHARE;
            creator = shareCreator;
            origin = shareOrigin.isEmpty() ? origin : shareOrigin;
        } else if (!coCreator.isEmpty() && !coCreator.equals(fallbackCreator)) {
            provenance = PROVENANCE_RECEIVED_SHARE;
            creator = coCreator;
        } else {
            // Reached when every manifest creator is empty or equals the given user. For example,
            // co-create creator u1 with pet_id c1 and current user u1 give self_created, u1, c1.
            provenance = PROVENANCE_SELF_CREATED;
        }
        return new PetProvenance(provenance, creator, origin, System.currentTimeMillis());
    }

    private static boolean hasCreatorEvidence(File createDir) {
        // The share manifest is checked first. The co-create manifest decides only when the share
        // manifest is absent or none of its three checks pass.
        JSONObject shareManifest = readJson(new File(createDir, "share_manifest.json"));
        JSONObject coCreate = readJson(new File(createDir, "co_create_manifest.json"));
        if (shareManifest != null) {
            if (androidx.activity.h_2.trimmedOptStringEquals(shareManifest, "format", "", "ami_gallery_pet")
                    || !androidx.activity.h_2.isOptStringBlank(shareManifest, "received_share_id", "")
                    || !androidx.activity.h_2.isOptStringBlank(shareManifest, "creator_user_id", "")) {
                return true;
            }
        }
        return coCreate != null && !androidx.activity.h_2.isOptStringBlank(coCreate, "creator_user_id", "");
    }

    /**
     * Returns null for a missing file, a read failure or invalid JSON, so derive treats each of
     * these cases like an absent manifest.
     */
    private static JSONObject readJson(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[(int) Math.min(file.length(), 1024 * 1024)];
            int n = in.read(buf);
            return new JSONObject(new String(buf, 0, Math.max(0, n), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Unlike writeOnce, this writes unconditionally, replacing any existing file.
     */
    private static PetProvenance writeRecord(File createDir, PetProvenance record) {
        File f = fileFor(createDir);
        try {
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            JSONObject obj = new JSONObject();
            obj.put("schema_version", SCHEMA_VERSION);
            obj.put("provenance", record.provenance);
            obj.put("creator_user_id", record.creatorUserId);
            obj.put("origin_package_id", record.originPackageId);
            obj.put("recorded_at", record.recordedAt);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(obj.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // best-effort
        }
        return record;
    }

    /**
     * 这只宠物是否为指定用户自己创作；导入样本始终视为「非创作者」。
     */
    public boolean isCreator(String currentUserId) {
        // An empty current or stored creator never matches. This keeps two empty ids from counting
        // as the same creator.
        String current = clean(currentUserId);
        if (current.isEmpty() || creatorUserId.isEmpty()) {
            return false;
        }
        // Gallery imports are excluded even when their recorded creator matches the current user.
        if (PROVENANCE_IMPORTED_GALLERY.equals(provenance)) {
            return false;
        }
        return current.equals(creatorUserId);
    }

    /**
     * Same gallery test that reconcile uses to leave a record untouched.
     */
    public boolean isImported() {
        return PROVENANCE_IMPORTED_GALLERY.equals(provenance);
    }
}
