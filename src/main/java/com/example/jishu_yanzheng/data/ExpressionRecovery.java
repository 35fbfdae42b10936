/*
 * Recovers finished expression child jobs of a pet's cover generation and keeps local delivery
 * receipts so later runs can skip the server. For each pet directory, recoverWithReport reads the
 * co-create manifest's generation job id and asks the server for its child jobs. For each child it
 * first tries a local receipt checked by matchReceipt. Otherwise it queries the child's status,
 * verifies the server's originals and semantics, saves them, confirms the commit with
 * deliveryCommitted and writes a new receipt. A process-wide RecoveryFlights set stops overlapping
 * runs for the same scope, and the session is rechecked between steps so a stale session ends the
 * work.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import androidx.activity.h_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExpressionRecovery {
    /**
     * MISS means the receipt cannot be relied on and the server must be asked; COMPLETE means it
     * agrees with committed local state; EXCLUDED means the image, its appearance or its parent is
     * in the pet's persisted exclusions.
     */
    public enum ReceiptMatch { MISS, COMPLETE, EXCLUDED }

    private static final String TAG = "ExpressionRecovery";
    /**
     * The limit is 262,144 bytes and applies both when a receipt is built or written and when one
     * is read back.
     */
    static final int MAX_RECEIPT_BYTES = 256 * 1024;
    /**
     * One instance serves every caller in the process; its begin and end methods are synchronized.
     */
    private static final RecoveryFlights FLIGHTS = new RecoveryFlights();

    private ExpressionRecovery() {}

    /**
     * Counters for one pet's run: received, pending and failed count child jobs, and busy marks a
     * run that was skipped because another run held the same flight key.
     */
    public static final class Report {
        public boolean busy;
        public boolean checked;
        public boolean coverKnown;
        public String coverJobId = "";
        public boolean displayChanged;
        public int requestedCount;
        public int received;
        public int pending;
        public int failed;

        /**
         * coverKnown is true whenever cover_job_id is present, even when its value is not a
         * string, in which case coverJobId stays empty. A missing expression_jobs object returns
         * null, which leaves checked false and requestedCount at 0.
         */
        public JSONObject readParent(JSONObject job) {
            coverKnown = job.has("cover_job_id");
            Object value = job.opt("cover_job_id");
            coverJobId = value instanceof String
                    ? ((String) value).trim()
                    : "";
            JSONObject jobs = job.optJSONObject("expression_jobs");
            checked = jobs != null;
            requestedCount = jobs != null ? jobs.length() : 0;
            return jobs;
        }

        /**
         * An already received child adds to no counter. A failed-type status adds to failed, and a
         * status other than complete, or a stale display, adds to pending. A complete, current
         * child adds to received only when its delivery was committed, so a complete, current but
         * uncommitted child adds to no counter. recoverWithReport passes all three flags as false,
         * so there a status always lands in failed or pending.
         */
        public void record(String status, boolean received, boolean displayCurrent,
                boolean deliveryCommitted) {
            if (received) return;
            if (isFailed(status)) {
                failed++;
            } else if (!"complete".equals(status) || !displayCurrent) {
                pending++;
            } else if (deliveryCommitted) {
                this.received++;
            }
        }
    }

    /**
     * Captures a session from the key and recovers every pet; any failure, during capture or
     * later, yields 0 received.
     */
    public static int recoverAll(Context context, String sessionKey) {
        try {
            return recoverAll(context, CoverGenerationClient.capture(sessionKey));
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * Same as recoverAll but for one pet directory; any failure yields 0.
     */
    public static int recoverForPet(Context context, File directory, String sessionKey) {
        try {
            return recoverForPet(context, directory, CoverGenerationClient.capture(sessionKey));
        } catch (Exception error) {
            return 0;
        }
    }

    public static int recoverAll(Context context, CoverGenerationClient.Session client) {
        // Only entries of custom_pets in the app files directory that pass FileSelector are
        // visited; a null listing, for example when the folder is missing, gives 0.
        File[] directories = new File(context.getFilesDir(), "custom_pets")
                .listFiles(new FileSelector(2));
        if (directories == null) return 0;
        int received = 0;
        for (File dir : directories) {
            // Names starting with a dot are skipped.
            if (dir.getName().startsWith(".")) continue;
            try {
                // Once the session is no longer current the loop stops and returns what was
                // received so far.
                client.requireCurrent();
            } catch (Exception error) {
                break;
            }
            received += recoverForPet(context, dir, client);
        }
        return received;
    }

    public static int recoverForPet(Context context, File directory,
            CoverGenerationClient.Session client) {
        // Keeps only the received count; busy, pending and failed are dropped.
        return recoverWithReport(context, directory, client).received;
    }

    public static Report recoverWithReport(Context context, File directory,
            CoverGenerationClient.Session client) {
        Report report = new Report();
        int networkQueries = 0;
        int localReceipts = 0;
        String petId = "";
        String flightKey = null;
        // The start time, pet id and both query counts are logged in the finally block on every
        // exit path, including early returns and failures.
        long startedAt = System.nanoTime();
        try {
            client.requireCurrent();
            // The directory is mapped into the account's ready-resources location; a pet without
            // originals returns an empty, unchecked report.
            File identity = AccountReadyResources.capture(context, client.account)
                    .normalize(directory);
            if (!AccountResourceOriginals.hasOriginals(identity)) return report;
            String displayPetId = PetIdentity.of(identity);
            // The server form of the id is used for the ownership check, the flight key and every
            // receipt scope.
            petId = AssetIds.requireServerId(displayPetId);
            AccountReadyResources.Scope scope =
                    AccountReadyResources.capture(context, client.account);
            scope.requireOwned(identity, petId);
            // The canonical path is part of the key, so two directories that carry the same pet id
            // get separate flights.
            flightKey = RecoveryFlights.key(client.base, client.account.accountId,
                    petId, identity.getCanonicalPath());
            // When begin succeeds, the finally block ends this flight on every exit, including the
            // early returns below.
            if (!FLIGHTS.begin(flightKey)) {
                // The flight belongs to the recovery already running; it ends it.
                flightKey = null;
                report.busy = true;
                return report;
            }

            JSONObject manifest = AiCoverStore.readManifest(
                    new File(identity, "co_create_manifest.json"));
            String coverJobId = manifest.optString("generation_job_id", "");
            // With no generation job id there is nothing to recover and the report stays
            // unchecked.
            if (coverJobId.isEmpty()) return report;
            JSONObject parent = CoverGenerationClient.generateChildrenStatus(coverJobId, client);
            // Rechecked after the network call so a session that changed while waiting stops the
            // run.
            client.requireCurrent();
            JSONObject jobs = report.readParent(parent);
            if (jobs == null) return report;

            // rebuildNeeded collects any child whose display needs work; pendingDisplays counts
            // those children so a failed rebuild can move them into pending.
            boolean rebuildNeeded = false;
            int pendingDisplays = 0;
            // The validated manifest and its semantics are cached across children and cleared
            // whenever a save may have changed them or reading them failed.
            JSONObject currentManifest = null;
            JSONObject outcomeSemantics = null;
            Iterator<String> keys = jobs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    Object raw = jobs.get(key);
                    // A non-string or blank child job id counts as pending without any network
                    // call.
                    if (!(raw instanceof String) || ((String) raw).trim().isEmpty()) {
                        report.pending++;
                        continue;
                    }
                    String jobId = (String) raw;
                    client.requireCurrent();
                    // The scope ties a receipt to base, account, pet, canonical root, parent job
                    // and child job; changing any of them selects a different receipt file.
                    JSONObject jobScope = receiptScope(client.base, client.account.accountId,
                            petId, identity.getCanonicalPath(), coverJobId, jobId);
                    // A missing, oversized or unparsable receipt gives null, and the child goes to
                    // the server.
                    JSONObject receipt = readReceipt(context.getFilesDir(), jobScope);
                    if (receipt != null) {
                        try {
                            scope.requireOwned(identity, petId);
                            if (currentManifest == null) {
                                currentManifest = AccountResourceOriginals
                                        .validatedManifest(identity, petId);
                            }
                            if (outcomeSemantics == null) {
                                outcomeSemantics = AccountResourceOriginals
                                        .originalSemantics(identity, currentManifest);
                            }
                            // EXCLUDED and COMPLETE both count as local receipts and skip the
                            // network; MISS falls through to the server query below.
                            ReceiptMatch matched = matchReceipt(receipt, jobScope,
                                    currentManifest, outcomeSemantics,
                                    AccountResourceOriginals.persistedExclusions(identity, currentManifest));
                            if (matched == ReceiptMatch.EXCLUDED) {
                                localReceipts++;
                                continue;
                            }
                            if (matched == ReceiptMatch.COMPLETE) {
                                // The display check uses the manifest read at the start of the
                                // run, not the cached validated one.
                                if (displayCacheMissing(identity, manifest,
                                        receipt.getString("image_id"))) {
                                    pendingDisplays++;
                                    rebuildNeeded = true;
                                }
                                localReceipts++;
                                continue;
                            }
                        } catch (Exception ignored) {
                            // Unreadable local state: drop the cached copies and ask the server.
                            currentManifest = null;
                            outcomeSemantics = null;
                        }
                    }
                    // Reached when there is no receipt, when it is a MISS, or when local state
                    // could not be read.
                    networkQueries++;
                    JSONObject status = CoverGenerationClient.status(jobId, client);
                    client.requireCurrent();
                    String rawStatus = status.optString("status");
                    // Any non-complete status is counted as failed or pending by record.
                    if (!"complete".equals(rawStatus)) {
                        report.record(rawStatus, false, false, false);
                        continue;
                    }
                    // The artifact semantics are validated against its originals, and the image
                    // must be an expression_static product and an expression original for this
                    // pet; any mismatch throws and the child counts as pending.
                    JSONObject privateOriginals = status.getJSONObject("artifact_originals");
                    JSONObject privateSemantics = PrivateAssetSemantics.validateArtifact(
                            status.getJSONObject("artifact_semantics"), privateOriginals);
                    String imageId = AssetIds.requireServerId(status.getString("image_id"));
                    JSONObject product = AccountResourceOriginals.find(
                            privateSemantics.getJSONArray("entities"), imageId);
                    if (!petId.equals(privateOriginals.getString("pet_id")) ||
                            product == null ||
                            !"expression_static".equals(product.getString("usage")))
                        throw new IllegalStateException("expression_completion_unproven");
                    JSONObject original = AccountResourceOriginals.find(
                            privateOriginals.getJSONArray("entities"), imageId);
                    if (original == null || !"expression".equals(original.getString("kind")))
                        throw new IOException("expression_completion_unproven");
                    Set<String> excluded = AccountResourceOriginals.persistedExclusions(
                            identity, petId);
                    // An excluded child is skipped without changing any counter.
                    if (excluded.contains(imageId) ||
                            excluded.contains(original.getString("appearance_id")) ||
                            excluded.contains(original.getString("parent_entity_id"))) continue;
                    scope.requireOwned(identity, petId);
                    if (currentManifest == null) {
                        currentManifest = AccountResourceOriginals
                                .validatedManifest(identity, petId);
                    }
                    // A child already committed is not saved again and does not add to received;
                    // only its receipt and display are brought up to date.
                    boolean deliveryCommitted = deliveryCommitted(currentManifest, privateOriginals);
                    if (!deliveryCommitted) {
                        // After saving, the manifest is read again and the commit checked again;
                        // if it still does not hold, the child counts as pending. The semantics
                        // cache is cleared on both paths because the save may have changed it.
                        AccountResourceOriginals.saveReady(context, identity, status,
                                client.account);
                        client.requireCurrent();
                        currentManifest = AccountResourceOriginals.validatedManifest(
                                identity, petId);
                        try {
                            if (!deliveryCommitted(currentManifest, privateOriginals))
                                throw new IOException("expression_commit_unconfirmed");
                        } catch (Exception error) {
                            outcomeSemantics = null;
                            throw error;
                        }
                        report.received++;
                        rebuildNeeded = true;
                        outcomeSemantics = null;
                    }
                    // The receipt write runs through runCurrent; if it fails only a warning is
                    // logged, and the delivery still counts.
                    try {
                        JSONObject replacement = completedReceipt(jobScope, imageId,
                                privateOriginals, privateSemantics);
                        client.runCurrent(new ResourceTask(scope, identity, petId,
                                context, jobScope, replacement));
                    } catch (Exception error) {
                        Log.w(TAG, "completed expression receipt deferred", error);
                        client.requireCurrent();
                    }
                    // A child that was newly saved here always counts as a pending display for the
                    // rebuild.
                    if (displayCacheMissing(identity, manifest, imageId) ||
                            !deliveryCommitted) {
                        pendingDisplays++;
                        rebuildNeeded = true;
                    }
                } catch (Exception error) {
                    report.pending++;
                    Log.w(TAG, "expression child delivery deferred", error);
                    client.requireCurrent();
                }
            }
            // One rebuild per pet covers every child that needed one; if it fails, all of those
            // children are added to pending while received stays as counted.
            if (rebuildNeeded) {
                try {
                    rebuild(context, identity, client);
                    report.displayChanged = true;
                } catch (Exception error) {
                    report.pending += pendingDisplays;
                    Log.w(TAG, "expression display recovery deferred", error);
                    client.requireCurrent();
                }
            }
            return report;
        } catch (Exception error) {
            Log.w(TAG, "proven expression recovery deferred", error);
            return report;
        } finally {
            if (flightKey != null) FLIGHTS.end(flightKey);
            Log.i(TAG, "recovery pet=" + petId
                    + " network_queries=" + networkQueries
                    + " local_receipts=" + localReceipts
                    + " elapsed_ms=" + (System.nanoTime() - startedAt) / 1_000_000L);
        }
    }

    /**
     * Only these six values count as failed; any other status that is not complete, including an
     * empty one, counts as pending.
     */
    private static boolean failedStatus(String status) {
        return "failed".equals(status) || "cancelled".equals(status) ||
                "canceled".equals(status) || "expired".equals(status) ||
                "interrupted".equals(status) || "discarded".equals(status);
    }

    /**
     * Calls RecoveryFlights.key only for its checks, so a null or empty base, account, pet id or
     * root throws IllegalArgumentException; the parent and child job ids must also be non-empty.
     * Every value stored is a string, which matchReceipt compares key by key.
     */
    public static JSONObject receiptScope(String base, String accountId, String petId,
            String root, String parentJobId, String childJobId) throws Exception {
        RecoveryFlights.key(base, accountId, AssetIds.requireServerId(petId), root);
        if (parentJobId == null || parentJobId.isEmpty() || childJobId == null ||
                childJobId.isEmpty()) throw new IOException("expression_receipt_job_missing");
        return new JSONObject().put("base", base).put("owner", accountId)
                .put("pet_id", petId).put("root", root).put("parent_job", parentJobId)
                .put("child_job", childJobId);
    }

    public static boolean isFailed(String status) {
        return failedStatus(status);
    }

    public static int backfillAssetIds(Context context, File directory, String petId) {
        return 0;
    }

    /**
     * A payload over the limit throws rather than being truncated.
     */
    public static byte[] receiptBytes(JSONObject payload) throws Exception {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_RECEIPT_BYTES)
            throw new IOException("expression_receipt_too_large");
        return bytes;
    }

    public static File receiptFile(File storageRoot, JSONObject scope) throws Exception {
        // The file name is the 64-character hex SHA-256 of the canonical scope text, so equal
        // scopes always map to the same file.
        byte[] canonical = AccountResourceClient.canonical(scope).getBytes(StandardCharsets.UTF_8);
        String id = ByteString.of(canonical).sha256().hex();
        File base = storageRoot.getCanonicalFile();
        File file = new File(base, "expression_delivery_receipts/" + id + ".json");
        // The resolved file must equal its own canonical form and pass the check against the
        // canonical storage root, otherwise expression_receipt_path_invalid is thrown.
        if (!file.equals(file.getCanonicalFile()) ||
                !h_2.appendAndIsPrefixOf(new StringBuilder().append(base.getPath()), File.separator, file.getCanonicalPath()))
            throw new IOException("expression_receipt_path_invalid");
        return file;
    }

    /**
     * Lets the write be called where checked exceptions are not declared; sneakyThrow rethrows the
     * original exception unchanged, so callers see the same IOException or JSONException.
     */
    public static void saveReceipt(AccountReadyResources.Scope owner, File directory,
            String petId, Context context, JSONObject scope, JSONObject receipt) {
        try {
            persistReceipt(owner, directory, petId, context, scope, receipt);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    private static void persistReceipt(AccountReadyResources.Scope owner, File directory,
            String petId, Context context, JSONObject scope, JSONObject receipt) throws Exception {
        // Ownership is checked again right before writing, so no receipt is written for a
        // directory the account no longer owns.
        owner.requireOwned(directory, petId);
        writeReceipt(context.getFilesDir(), scope, receipt);
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * AtomicFile writes a new copy and replaces the old one only in finishWrite; failWrite
     * discards the new copy, so a failed write leaves the previous receipt intact.
     */
    private static void writeReceipt(File storageRoot, JSONObject scope, JSONObject receipt)
            throws Exception {
        byte[] body = receiptBytes(receipt);
        AtomicFile atomic = new AtomicFile(receiptFile(storageRoot, scope));
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(body);
            atomic.finishWrite(output);
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }

    /**
     * Reads in 8 KiB chunks and returns null as soon as the total would pass 262,144 bytes; any
     * read or JSON error also returns null, which callers treat as no receipt.
     */
    public static JSONObject readReceipt(InputStream input) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            // Reject receipts larger than the limit instead of reading them whole.
            while ((read = input.read(chunk)) != -1) {
                if (buffer.size() + read > MAX_RECEIPT_BYTES) return null;
                buffer.write(chunk, 0, read);
            }
            return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static JSONObject readReceipt(File storageRoot, JSONObject scope) {
        try {
            File file = receiptFile(storageRoot, scope);
            // A missing file has length 0, so it passes this check and then fails in openRead,
            // which also gives null.
            if (file.length() > MAX_RECEIPT_BYTES) return null;
            try (InputStream input = new AtomicFile(file).openRead()) {
                return readReceipt(input);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds a receipt from server originals that keeps, per entity, only its ids, kind and role,
     * and per file only length, SHA-256 and MIME type; all other fields are dropped. It throws
     * unless originals carry schema version 1 and server authority, and the semantics are
     * validated again against the trimmed products.
     */
    public static JSONObject completedReceipt(JSONObject scope, String imageId,
            JSONObject originals, JSONObject semantics) throws Exception {
        if (originals.getInt("schema_version") != 1 || !"server".equals(
                originals.getString("content_authority")))
            throw new IOException("expression_receipt_authority_conflict");
        JSONObject safeProducts = new JSONObject()
                .put("schema_version", 1).put("content_authority", "server")
                .put("pet_id", originals.getString("pet_id"));
        JSONArray safeEntities = new JSONArray();
        JSONArray entities = originals.getJSONArray("entities");
        for (int index = 0; index < entities.length(); index++) {
            JSONObject entity = entities.getJSONObject(index);
            JSONObject safeEntity = new JSONObject();
            JSONObject safeFiles = new JSONObject();
            for (String key : new String[]{"entity_id", "kind", "appearance_id",
                    "parent_entity_id", "role"}) if (entity.has(key)) safeEntity.put(key, entity.getString(key));
            JSONObject files = entity.getJSONObject("files");
            java.util.Iterator<String> names = files.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONArray source = files.getJSONArray(name);
                JSONArray safeGroup = new JSONArray();
                for (int item = 0; item < source.length(); item++) {
                    JSONObject file = source.getJSONObject(item);
                    safeGroup.put(new JSONObject()
                            .put("byte_length", file.getLong("byte_length"))
                            .put("byte_sha256", file.getString("byte_sha256"))
                            .put("mime_type", file.getString("mime_type")));
                }
                safeFiles.put(name, safeGroup);
            }
            safeEntities.put(safeEntity.put("files", safeFiles));
        }
        safeProducts.put("entities", safeEntities);
        JSONObject receipt = new JSONObject()
                .put("schema_version", 1).put("scope", new JSONObject(scope.toString()))
                .put("status", "complete").put("image_id", AssetIds.requireServerId(
                        imageId)).put("products", safeProducts)
                .put("semantics", PrivateAssetSemantics.validateArtifact(semantics, safeProducts));
        // The pet check runs after the receipt is built, so a mismatch throws before anything is
        // returned or written.
        if (!scope.getString("pet_id").equals(safeProducts.getString("pet_id")))
            throw new IOException("expression_receipt_pet_conflict");
        // Called only to enforce the size limit before the receipt can be written.
        receiptBytes(receipt);
        return receipt;
    }

    /**
     * Checks, in order, receipt version and status, scope, product authority and pet, stored
     * semantics, exclusions, commit and current semantics; any exception gives MISS. Exclusion is
     * checked before the commit, so an excluded image gives EXCLUDED even when local originals no
     * longer match.
     */
    public static ReceiptMatch matchReceipt(JSONObject receipt, JSONObject scope,
            JSONObject currentManifest, JSONObject currentSemantics,
            Set<String> excludedAssets) {
        try {
            if (receipt == null || receipt.getInt("schema_version") != 1 ||
                    !"complete".equals(receipt.getString("status"))) return ReceiptMatch.MISS;
            JSONObject stored = receipt.getJSONObject("scope");
            // A stored scope with extra or missing keys, or any differing value, is a MISS.
            if (stored.length() != scope.length()) return ReceiptMatch.MISS;
            java.util.Iterator<String> keys = scope.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!scope.getString(key).equals(stored.getString(key))) return ReceiptMatch.MISS;
            }
            String imageId = AssetIds.requireServerId(receipt.getString("image_id"));
            JSONObject products = receipt.getJSONObject("products");
            if (!"server".equals(products.getString("content_authority")) ||
                    products.getInt("schema_version") != 1 ||
                    !scope.getString("pet_id").equals(products.getString("pet_id")) ||
                    !scope.getString("pet_id").equals(currentManifest.getString("pet_id")))
                return ReceiptMatch.MISS;
            JSONObject storedSemantics = PrivateAssetSemantics.validateArtifact(
                    receipt.getJSONObject("semantics"), products);
            JSONObject storedOutcome = AccountResourceOriginals.find(
                    storedSemantics.getJSONArray("entities"), imageId);
            JSONObject currentProduct = AccountResourceOriginals.find(
                    products.getJSONArray("entities"), imageId);
            if (storedOutcome == null || currentProduct == null ||
                    !"expression_static".equals(storedOutcome.getString("usage")) ||
                    !"expression".equals(currentProduct.getString("kind")))
                return ReceiptMatch.MISS;
            if (excludedAssets.contains(imageId) ||
                    excludedAssets.contains(currentProduct.getString("appearance_id")) ||
                    excludedAssets.contains(currentProduct.getString("parent_entity_id")))
                return ReceiptMatch.EXCLUDED;
            // deliveryCommitted throws on a conflict, which becomes MISS, and returns false when
            // an entity is not yet in the manifest.
            if (!deliveryCommitted(currentManifest, products)) return ReceiptMatch.MISS;
            // The current local semantics must also mark the image as expression_static.
            JSONObject currentOutcome = AccountResourceOriginals.find(
                    PrivateAssetSemantics.validateArtifact(currentSemantics, currentManifest)
                            .getJSONArray("entities"), imageId);
            if (currentOutcome == null ||
                    !"expression_static".equals(currentOutcome.getString("usage")))
                return ReceiptMatch.MISS;
            return ReceiptMatch.COMPLETE;
        } catch (Exception ignored) {
            return ReceiptMatch.MISS;
        }
    }

    /**
     * Returns true only when every delivered entity exists in the manifest with matching fields
     * and files, and false when any is absent. It throws when the pets differ, the delivery is
     * empty, an id repeats, or a present entity differs. Example: two delivered entities, one
     * present and matching and one absent, give false; if the present one has a different
     * byte_sha256 it throws instead.
     */
    public static boolean deliveryCommitted(JSONObject manifest,
                                            JSONObject originals) throws Exception {
        if (!manifest.getString("pet_id").equals(originals.getString("pet_id")))
            throw new IOException("expression_pet_conflict");
        JSONArray entities = originals.getJSONArray("entities");
        if (entities.length() == 0) throw new IOException("expression_empty_delivery");
        Set<String> seen = new HashSet<>();
        boolean current = true;
        for (int index = 0; index < entities.length(); index++) {
            JSONObject delivered = entities.getJSONObject(index);
            String id = AssetIds.requireServerId(delivered.getString("entity_id"));
            if (!seen.add(id)) throw new IOException("expression_duplicate_entity");
            JSONObject local = AccountResourceOriginals.find(
                    manifest.getJSONArray("entities"), id);
            if (local == null) { current = false; continue; }
            for (String field : new String[]{"kind", "appearance_id",
                    "parent_entity_id", "role"}) {
                if (!delivered.optString(field).equals(local.optString(field)))
                    throw new IOException("expression_original_conflict");
            }
            JSONObject expected = delivered.getJSONObject("files");
            JSONObject saved = local.getJSONObject("files");
            // File groups are matched by name and must be non-empty with equal counts; files
            // inside a group are compared by position.
            if (expected.length() == 0 || expected.length() != saved.length())
                throw new IOException("expression_original_conflict");
            java.util.Iterator<String> fields = expected.keys();
            while (fields.hasNext()) {
                String field = fields.next();
                JSONArray expectedFiles = expected.getJSONArray(field);
                JSONArray savedFiles = saved.getJSONArray(field);
                if (expectedFiles.length() == 0 ||
                        expectedFiles.length() != savedFiles.length())
                    throw new IOException("expression_original_conflict");
                for (int item = 0; item < expectedFiles.length(); item++) {
                    JSONObject wanted = expectedFiles.getJSONObject(item);
                    JSONObject file = savedFiles.getJSONObject(item);
                    if (!wanted.getString("byte_sha256").equals(
                            file.getString("byte_sha256")) ||
                            !wanted.getString("mime_type").equals(
                                    file.getString("mime_type")) ||
                            wanted.getLong("byte_length") != file.getLong("byte_size"))
                        throw new IOException("expression_original_conflict");
                }
            }
        }
        return current;
    }

    /**
     * Re-derives the owner scope, directory and pet id from the session, then projects semantic
     * indexes, restores missing display caches and refreshes private semantics. Exclusions are
     * read separately for the first and last steps, and the session is checked before and after.
     */
    public static void rebuild(Context context, File directory,
            CoverGenerationClient.Session client) throws Exception {
        AccountReadyResources.Scope owner = AccountReadyResources.capture(context,
                client.account);
        File ready = owner.normalize(directory);
        String petId = AssetIds.requireServerId(PetIdentity.of(ready));
        owner.requireOwned(ready, petId);
        client.requireCurrent();
        AccountResourceOriginals.projectSemanticIndexes(owner, ready, petId,
                AccountResourceOriginals.persistedExclusions(ready, petId));
        AccountResourceOriginals.restoreMissingDisplayCaches(context, ready, client.account);
        AccountResourceClient.refreshPrivateSemantics(owner, ready,
                AccountResourceOriginals.persistedExclusions(ready, petId));
        client.requireCurrent();
    }

    /**
     * The first sticker whose entity_id, or id, equals the image decides. A missing sticker list,
     * no matching sticker, an empty file name, or a missing or empty file returns true; a deleted
     * sticker or a non-empty file returns false.
     */
    private static boolean displayCacheMissing(File root, JSONObject cover, String imageId)
            throws Exception {
        JSONArray stickers = cover.optJSONArray("sticker_assets");
        if (stickers == null) return true;
        for (int index = 0; index < stickers.length(); index++) {
            JSONObject sticker = stickers.getJSONObject(index);
            if (!imageId.equals(sticker.optString("entity_id", sticker.optString("id"))))
                continue;
            if ("deleted".equals(sticker.optString("status"))) return false;
            String file = sticker.optString("file", sticker.optString("local_file"));
            if (file.isEmpty()) return true;
            File target = new File(root, file);
            String canonical = target.getCanonicalPath();
            // A path that fails the check against the canonical root, or that is not its own
            // canonical form, throws rather than being treated as missing.
            if (!h_2.appendAndIsPrefixOf(new StringBuilder().append(root.getCanonicalPath()), File.separator, canonical) ||
                    !target.getAbsoluteFile().equals(target.getCanonicalFile()))
                throw new IOException("expression_cache_path_conflict");
            return !target.isFile() || target.length() == 0;
        }
        return true;
    }

    /**
     * Holds in memory the keys of recoveries in progress; nothing is persisted, so the set lasts
     * only as long as the process.
     */
    public static final class RecoveryFlights {
        private final Set<String> active = new HashSet<>();

        // Each part is length-prefixed so different part splits cannot give the same key.
        public static String key(String base, String account, String petId, String root) {
            // For example, base "ab" and account "c" start the key with "2:ab1:c", while "a" and
            // "bc" give "1:a2:bc".
            StringBuilder key = new StringBuilder();
            for (String value : new String[]{base, account, petId, root}) {
                if (value == null || value.isEmpty())
                    throw new IllegalArgumentException("recovery_scope_missing");
                key.append(value.length()).append(':').append(value);
            }
            return key.toString();
        }

        /**
         * begin returns false when the key is already active; synchronization lets threads see
         * each other's keys.
         */
        public synchronized boolean begin(String key) { return active.add(key); }
        public synchronized void end(String key) { active.remove(key); }
    }
}
