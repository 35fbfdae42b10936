/*
 * Decides which pet id a pet directory carries by reading up to three JSON manifests, and records
 * a confirmed id into them. evidence gathers ids from share_manifest.json, co_create_manifest.json
 * and pet.json into an IdentityEvidence, which keeps one agreed id or flags a conflict. The
 * resolve methods read that result, while freeze and rememberConfirmed check it before writing.
 * Writes go through writeJson, which replaces a manifest with a synced temp file, and the static
 * synchronized writers share the class lock. Parsed file results are cached by path, key list and
 * exact bytes, so repeat reads skip JSON parsing until a file's content changes.
 */
package com.example.jishu_yanzheng.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Resolves and records pet identities from the manifests in a pet directory.
 * Empty strings are never valid identities.
 */
public final class PetIdentity {
    public static final String CO_CREATE_MANIFEST = "co_create_manifest.json";
    public static final String SHARE_MANIFEST = "share_manifest.json";
    public static final String LEGACY_PET_JSON = "pet.json";
    public static final String KEY_PET_ID = "pet_id";
    public static final String KEY_ID = "id";
    public static final String KEY_PACKAGE_ID = "package_id";
    public static final String KEY_CANONICAL_PACKAGE_ID = "canonical_package_id";
    public static final String KEY_ORIGIN_PACKAGE_ID = "origin_package_id";
    public static final String KEY_RECEIVED_SHARE_ID = "received_share_id";
    public static final String PREFIX = "AMi-";

    private static final String GALLERY_PREFIX = "gallery_";
    private static final String LEGACY_DOUBLE_PREFIX = GALLERY_PREFIX + GALLERY_PREFIX;
    /**
     * Caps manifest reads at 4 MiB (4,194,304 bytes); a larger manifest counts as conflicting
     * evidence rather than being ignored.
     */
    private static final int MAX_MANIFEST_BYTES = 4 * 1024 * 1024;
    private static final int MAX_EVIDENCE_CACHE_BYTES = MAX_MANIFEST_BYTES;
    /**
     * Insertion-ordered, so the first entry is always the oldest put; a cache hit does not reorder
     * it, and only a re-put after a fresh parse moves a key to the end. Guarded by its own
     * monitor, not the class lock.
     */
    private static final LinkedHashMap<String, CachedEvidence> EVIDENCE_CACHE =
            new LinkedHashMap<>();
    /**
     * Sum of the cached byte arrays' lengths, changed only inside synchronized (EVIDENCE_CACHE).
     */
    private static int evidenceCacheBytes;

    private PetIdentity() {}

    @Deprecated
    public static String generate(File dir) { return ""; }

    public static String of(File dir) {
        String id = resolve(dir, "");
        return id.isEmpty() ? "" : id;
    }

    /**
     * The caller's pet_id and package_id must agree with the disk evidence: a user object naming b
     * for a directory whose manifests say a yields "", while an empty string field in user is
     * skipped.
     */
    public static String resolve(JSONObject user, File dir) {
        IdentityEvidence evidence = evidence(dir);
        evidence.add(user, KEY_PET_ID, KEY_PACKAGE_ID);
        return evidence.invalid ? "" : evidence.id;
    }

    /**
     * Succeeds at most once per directory: a co-create manifest that already has a non-empty
     * pet_id returns false, even when it equals verifiedId.
     */
    public static synchronized boolean freeze(File dir, String verifiedId) {
        if (dir == null || !isValid(verifiedId) || AssetIds.serverEntityId(verifiedId).isEmpty()) return false;
        File manifestFile = new File(dir, CO_CREATE_MANIFEST);
        JSONObject manifest = readJson(manifestFile);
        // A null here reaches the write only when the file is absent, because evidence below marks
        // an existing but unreadable or oversized co-create manifest invalid, which returns false.
        if (manifest == null) {
            if (!dir.isDirectory()) return false;
            manifest = new JSONObject();
        }
        IdentityEvidence evidence = evidence(dir);
        // Refuses when the manifests conflict or already name a different id; a directory with no
        // saved id may proceed.
        if (evidence.invalid || !evidence.id.isEmpty() && !evidence.id.equals(verifiedId)
                || !manifest.optString(KEY_PET_ID, "").isEmpty()) {
            return false;
        }
        try { manifest.put(KEY_PET_ID, verifiedId); }
        catch (Exception e) { return false; }
        return writeJsonAtomic(manifestFile, manifest) != null;
    }

    /** Writes a confirmed identity into the manifest's identity fields; returns whether anything changed. */
    public static boolean applyConfirmed(JSONObject manifest, String petId,
                                         String shareId, String packageId)
            throws Exception {
        // A null manifest is a no-op returning false; invalid ids throw before anything is
        // touched.
        if (manifest == null) return false;
        if (!isValid(petId) || AssetIds.serverEntityId(petId).isEmpty() || !isWellFormed(shareId))
            throw new IOException("unconfirmed_pet_identity");
        IdentityEvidence evidence = new IdentityEvidence();
        evidence.add(manifest, KEY_CANONICAL_PACKAGE_ID, KEY_ORIGIN_PACKAGE_ID);
        // A non-string or invalid value, or canonical and origin ids that differ, counts as a
        // conflict.
        if (evidence.invalid) throw new IOException("saved_pet_identity_conflict");
        AssetIds.guardSame("pet", manifest.optString(KEY_CANONICAL_PACKAGE_ID, ""), petId);
        AssetIds.guardSame("pet origin", manifest.optString(KEY_ORIGIN_PACKAGE_ID, ""), petId);
        // Already recorded: returns false without touching origin or received_share_id, so callers
        // write nothing.
        if (petId.equals(manifest.optString(KEY_CANONICAL_PACKAGE_ID, ""))) return false;
        manifest.put(KEY_CANONICAL_PACKAGE_ID, petId);
        manifest.put(KEY_ORIGIN_PACKAGE_ID, petId);
        // Stored with repeated gallery_ prefixes collapsed, so gallery_gallery_x becomes
        // gallery_x.
        manifest.put(KEY_RECEIVED_SHARE_ID, stripLegacyPrefix(shareId));
        return true;
    }

    /** Throws if the directory is missing or its saved identity conflicts with {@code petId}. */
    public static void assertSavedIdentity(File dir, String petId) throws IOException {
        if (dir == null || !dir.isDirectory()) throw new IOException("missing_pet_directory");
        IdentityEvidence evidence = evidence(dir);
        // A directory with no saved id passes; only an invalid petId or a contradictory or
        // differing saved id throws.
        if (!isValid(petId) || evidence.invalid
                || !evidence.id.isEmpty() && !evidence.id.equals(petId))
            throw new IOException("saved_pet_identity_conflict");
    }

    public static synchronized boolean rememberConfirmed(File dir, String petId, String shareId) {
        if (dir == null || !isValid(petId)) return false;
        IdentityEvidence evidence = evidence(dir);
        if (evidence.invalid || !evidence.id.isEmpty() && !evidence.id.equals(petId)) return false;
        File file = new File(dir, SHARE_MANIFEST);
        JSONObject manifest = readJson(file);
        if (manifest == null) manifest = new JSONObject();
        boolean changed;
        try {
            // Any throw, including an unconfirmed id, becomes false. False is also returned when
            // the share manifest already held petId, so false does not always mean failure.
            changed = applyConfirmed(manifest, petId, shareId, shareId);
        } catch (Exception e) { return false; }
        return changed && writeJsonAtomic(file, manifest) != null;
    }

    /**
     * Saved evidence wins over manifestId. manifestId is used only when no manifest holds an id,
     * and a conflict yields "" even if manifestId is valid.
     */
    public static String resolve(File dir, String manifestId) {
        IdentityEvidence evidence = evidence(dir);
        if (evidence.invalid) return "";
        if (!evidence.id.isEmpty()) return evidence.id;
        return isValid(manifestId) ? manifestId : "";
    }

    public static String resolveConfirmed(JSONObject manifest, String fallbackId) {
        IdentityEvidence evidence = new IdentityEvidence();
        evidence.add(manifest, KEY_CANONICAL_PACKAGE_ID, KEY_ORIGIN_PACKAGE_ID);
        if (evidence.invalid) return "";
        if (!evidence.id.isEmpty()) return evidence.id;
        return isValid(fallbackId) ? fallbackId : "";
    }

    public static boolean isValid(String id) {
        return isWellFormed(id) && !isAlias(id) && !AssetIds.isRequestId(id);
    }

    public static boolean isWellFormed(String id) {
        // Accepts 1 to 80 ASCII letters, digits, underscores or hyphens with no trimming: "AMi-7"
        // passes, while " a", "a.b" and any non-ASCII letter fail.
        if (id == null || id.isEmpty() || id.length() > 80) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z')
                    && !(c >= '0' && c <= '9') && c != '_' && c != '-') return false;
        }
        return true;
    }

    public static boolean isAlias(String id) {
        // Because repeated prefixes collapse to one, both "gallery_gallery_x" and "gallery_x" are
        // aliases, while "xgallery_" is not.
        return stripLegacyPrefix(id).startsWith(GALLERY_PREFIX);
    }

    /** Trims the id and collapses repeated gallery_ prefixes down to one. */
    public static String stripLegacyPrefix(String id) {
        String value = id == null ? "" : id.trim();
        while (value.startsWith(LEGACY_DOUBLE_PREFIX)) value = value.substring(GALLERY_PREFIX.length());
        return value;
    }

    /** Writes through a temporary file in the same directory, then renames it over the target. */
    public static synchronized boolean writeJson(File file, JSONObject data) {
        if (file == null || data == null) return false;
        File parent = file.getParentFile();
        // Creates missing parent directories; if that fails, false is returned before any temp
        // file exists.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
        File tmp;
        // The temp file sits beside the target so the rename stays within one directory.
        try { tmp = File.createTempFile(".identity-", ".tmp", parent); }
        catch (Exception e) { return false; }
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Forces the bytes to storage before the rename, so the target is either the old file
            // or the complete new one.
            out.getFD().sync();
        } catch (Exception e) {
            tmp.delete();
            return false;
        }
        if (tmp.renameTo(file)) return true;
        tmp.delete();
        return false;
    }

    /**
     * Accumulates at most one id across several sources. id stays "" until a valid candidate is
     * seen, and invalid, once set, is never cleared.
     */
    public static final class IdentityEvidence {
        String id = "";
        boolean invalid;

        private IdentityEvidence() {}

        public void add(JSONObject source, String... keys) {
            if (source == null) return;
            for (String key : keys) {
                if (!source.has(key)) continue;
                Object value = source.opt(key);
                // A key that is present but holds a non-string, such as a number or
                // JSONObject.NULL, marks a conflict; absent keys and empty strings are skipped.
                if (!(value instanceof String)) {
                    invalid = true;
                    continue;
                }
                String candidate = (String) value;
                if (candidate.isEmpty()) continue;
                // With valid ids a and b, keys holding a then b mark invalid, while a then a keeps
                // a.
                if (!isValid(candidate) || !id.isEmpty() && !id.equals(candidate)) {
                    invalid = true;
                } else {
                    id = candidate;
                }
            }
        }

        public void read(File file, String... keys) {
            // A missing file contributes nothing; an existing one must parse cleanly and agree
            // with the id gathered so far.
            if (!file.exists()) return;
            IdentityEvidence evidence = readEvidence(file, keys);
            if (evidence.invalid) {
                invalid = true;
                return;
            }
            if (evidence.id.isEmpty()) return;
            if (!id.isEmpty() && !id.equals(evidence.id)) {
                invalid = true;
                return;
            }
            id = evidence.id;
        }
    }

    private static IdentityEvidence evidence(File dir) {
        IdentityEvidence evidence = new IdentityEvidence();
        if (dir == null) return evidence;
        // Every present id must match, so the read order does not change the outcome: one shared
        // id or a conflict.
        evidence.read(new File(dir, SHARE_MANIFEST), KEY_CANONICAL_PACKAGE_ID, KEY_ORIGIN_PACKAGE_ID);
        evidence.read(new File(dir, CO_CREATE_MANIFEST), KEY_PET_ID, KEY_PACKAGE_ID);
        evidence.read(new File(dir, LEGACY_PET_JSON), KEY_ID, KEY_PACKAGE_ID, KEY_PET_ID);
        return evidence;
    }

    private static IdentityEvidence readEvidence(File file, String... keys) {
        IdentityEvidence evidence = new IdentityEvidence();
        // A non-regular file, such as a directory with a manifest's name, or one over the cap is a
        // conflict, not an absence.
        if (!file.isFile() || file.length() > MAX_MANIFEST_BYTES) {
            evidence.invalid = true;
            return evidence;
        }
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                // Re-checks the cap while reading, since the file can grow after the length check.
                if (out.size() + read > MAX_MANIFEST_BYTES) {
                    evidence.invalid = true;
                    return evidence;
                }
                out.write(chunk, 0, read);
            }
            byte[] bytes = out.toByteArray();
            // The key list is part of the cache key because the same file is read with different
            // key lists; Arrays.toString gives e.g. "[pet_id, package_id]".
            String cacheKey = file.getAbsolutePath() + "|" + Arrays.toString(keys);
            synchronized (EVIDENCE_CACHE) {
                CachedEvidence cached = EVIDENCE_CACHE.get(cacheKey);
                // A hit requires byte-for-byte equal content, so any edit to the file forces a
                // reparse.
                if (cached != null && Arrays.equals(bytes, cached.bytes)) {
                    evidence.id = cached.id;
                    return evidence;
                }
            }
            JSONTokener tokener = new JSONTokener(new String(bytes, StandardCharsets.UTF_8));
            Object value = tokener.nextValue();
            // The whole text must be one JSON object: nextClean returns 0 only at end of input, so
            // trailing text such as "{}x" or a top-level array is rejected.
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
                evidence.invalid = true;
                return evidence;
            }
            evidence.add((JSONObject) value, keys);
            // Only conflict-free results are cached, so invalid files are reparsed on every read.
            if (!evidence.invalid) synchronized (EVIDENCE_CACHE) {
                // Removing the old entry first keeps the byte total correct and moves the key to
                // the newest position.
                CachedEvidence previous = EVIDENCE_CACHE.remove(cacheKey);
                if (previous != null) evidenceCacheBytes -= previous.bytes.length;
                // Evicts the oldest entries until one more fits under both 16 entries and the byte
                // budget; at 16 entries at least one goes, and a single 4 MiB file empties the
                // cache before it is stored.
                while (!EVIDENCE_CACHE.isEmpty() && (EVIDENCE_CACHE.size() >= 16
                        || evidenceCacheBytes + bytes.length > MAX_EVIDENCE_CACHE_BYTES)) {
                    Map.Entry<String, CachedEvidence> eldest =
                            EVIDENCE_CACHE.entrySet().iterator().next();
                    evidenceCacheBytes -= eldest.getValue().bytes.length;
                    EVIDENCE_CACHE.remove(eldest.getKey());
                }
                EVIDENCE_CACHE.put(cacheKey, new CachedEvidence(bytes, evidence.id));
                evidenceCacheBytes += bytes.length;
            }
            return evidence;
        } catch (Exception e) {
            evidence.invalid = true;
            return evidence;
        }
    }

    /**
     * Returns null for a null, absent, non-regular or oversized file and for any read or parse
     * error; this path uses no cache.
     */
    public static JSONObject readJson(File file) {
        if (file == null || !file.isFile() || file.length() > MAX_MANIFEST_BYTES) return null;
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) out.write(b, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    private static File writeJsonAtomic(File file, JSONObject data) {
        return writeJson(file, data) ? file : null;
    }

    /**
     * Snapshot of one parsed file: the exact bytes compared on lookup and the id found in them,
     * which is "" when no key held one.
     */
    public static final class CachedEvidence {
        final byte[] bytes;
        final String id;

        public CachedEvidence(byte[] bytes, String id) {
            this.bytes = bytes;
            this.id = id;
        }
    }
}
