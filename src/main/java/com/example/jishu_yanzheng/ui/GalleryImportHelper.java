/*
 * Every import goes through install, which runs on a named worker thread except in
 * importFileWithFlag. It copies the package into a workspace under files/.gallery_import, unpacks
 * it, finds the folder holding pet.json, validates it, writes share records into that folder and
 * renames it into place. For console imports it then registers the copy with PetSettings while the
 * requesting account is current. A finally block removes the workspace in every case. Worker
 * results return through MAIN, and the class lock keeps a cover write and a deletion of the same
 * copy from interleaving.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AiCoverStore;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.data.PetProvenance;
import com.example.jishu_yanzheng.data.SharedPetIdentity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Imports public pet packages: unpacks a downloaded package in a private workspace, validates it
 * (GalleryPackageValidation), moves it to files/custom_pets and records where it came from
 * (share manifest, provenance, imported_package_dirs). Console imports join the account's shelf;
 * temporary imports only make the pet playable once. Results reach the listener on the main
 * thread.
 */
final class GalleryImportHelper {
    private static final String TAG = "GalleryImportHelper";
    /**
     * Results computed on worker threads are posted through this main-looper handler, so listeners
     * run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Used only for cover downloads. Redirects are not followed, so a 3xx response is not
     * successful and cachePublicCover throws HTTP_ followed by that code.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build();
    /** Images of a package are decoded only up to 4096 x 4096. */
    private static final long MAX_PIXELS = 4096L * 4096L;
    /**
     * 8L << 20 is 8 x 1,048,576 = 8,388,608 bytes. It caps both the streamed cover download and
     * the later re-read in storePublicCoverResult.
     */
    private static final long MAX_COVER_BYTES = 8L << 20;

    private GalleryImportHelper() {}

    /**
     * ok is false on failure, and petDir can then be null. message is user-facing text, empty
     * after a successful temporary start.
     */
    interface Listener {
        void onImportResult(boolean ok, File petDir, String message);
    }

    /**
     * Rejects an image by throwing; checkImages does not catch, so one bad image aborts the whole
     * validation.
     */
    interface ImageDecoder {
        void validate(File image);
    }

    // ---- import entry points ----

    /** Adds the public package to the console of the account that asked. */
    static void importToConsoleWithAccount(Context context, File packageZip, String name, String shareId,
            String packageId, PetRecord account, Listener listener) {
        // The application context keeps the worker thread from holding on to the calling activity.
        newImportThread(new GalleryImportTask(context.getApplicationContext(), packageZip, name, shareId,
                packageId, account, listener, 2)).start();
    }

    /** Import thread of importToConsoleWithAccount. */
    static void importToConsoleWithAccountDeferred(Context context, File packageZip, String name, String shareId,
            String packageId, PetRecord account, Listener listener) {
        // dir stays null when install throws, so the posted ok flag is false and message carries
        // the text from failureMessage.
        File dir = null;
        String message;
        try {
            dir = install(context, packageZip, name, shareId, packageId, account, true);
            message = "已加入控制台";
        } catch (Exception error) {
            Log.w(TAG, "gallery import failed", error);
            message = failureMessage(error);
        }
        MAIN.post(new MultiTaskRunnable2(account, dir != null, listener, dir, message));
    }

    /** Unpacks the public package only to play it, without adding it to the console. */
    static void importTemporaryForAccount(Context context, File packageZip, String name, String shareId,
            String packageId, PetRecord account, Listener listener) {
        // The separate thread name keeps one-time starts apart from console imports in thread
        // dumps and logs.
        newSecondaryImportThread(new GalleryImportTask(context.getApplicationContext(), packageZip, name, shareId,
                packageId, account, listener, 3)).start();
    }

    /** Import thread of importTemporaryForAccount. */
    static void importTemporaryNow(Context context, File packageZip, String name, String shareId,
            String packageId, PetRecord account, Listener listener) {
        File dir = null;
        String message;
        try {
            // console is false: the target lies under gallery_start and PetSettings is never
            // touched.
            dir = install(context, packageZip, name, shareId, packageId, account, false);
            // Empty on success: a temporary start is reported by ok and the folder alone.
            message = "";
        } catch (Exception error) {
            Log.w(TAG, "gallery start failed", error);
            message = failureMessage(error);
        }
        MAIN.post(new MultiTaskRunnable2(account, dir != null, listener, dir, message));
    }

    /** Imports a package file the user picked (no gallery identity) into the console. */
    static void importFile(Context context, File packageZip, Listener listener) {
        Context app = context.getApplicationContext();
        // This result goes through notifyListener and carries no account, unlike the account-bound
        // entry points.
        newImportThread(() -> {
            File dir = null;
            String message;
            try {
                // With empty name, shareId and packageId, petId comes from PetIdentity.of on the
                // unpacked root and no share manifest or provenance is written. The display name
                // falls back to the package's own manifests. The session snapshot taken here must
                // still match when install checks it.
                dir = install(app, packageZip, "", "", "", UserSessionManager.getInstance().getSessionSnapshot(), true);
                message = "已导入到控制台";
            } catch (Exception error) {
                Log.w(TAG, "package import failed", error);
                message = failureMessage(error);
            }
            notifyListener(dir != null, listener, dir, message);
        }).start();
    }

    /** Same import on the calling thread; result[0] tells whether it worked. */
    static void importFileWithFlag(Context context, File packageZip, boolean[] result) {
        // Runs install on the calling thread. result needs at least one element, and the failure
        // detail only reaches the log.
        try {
            install(context.getApplicationContext(), packageZip, "", "", "",
                    UserSessionManager.getInstance().getSessionSnapshot(), true);
            result[0] = true;
        } catch (Exception error) {
            Log.w(TAG, "package import failed", error);
            result[0] = false;
        }
    }

    /** Deletes the imported copy of a public pet from the account's console. */
    static void removeImportedForAccount(PetRecord account, String packageId, File dir, Context context, Listener listener) {
        // The single-element arrays let the runIfCurrent lambda report back. If the lambda does
        // not run, the defaults stand: nothing is removed and the message reports an account
        // switch.
        boolean[] removed = {false};
        String[] message = {"账号已切换，请重新操作"};
        UserSessionManager.getInstance().runIfCurrent(account, () -> {
            PetProvenance provenance = PetProvenance.read(dir);
            // Only copies whose provenance says imported may be removed. When packageId is given,
            // it must also equal the identity resolved from the folder.
            if (provenance == null || !provenance.isImported()
                    || !packageId.isEmpty() && !packageId.equals(PetIdentity.resolve(dir, packageId))) {
                message[0] = "只能移除从公开展示加入的副本";
                return;
            }
            PetSettings settings = PetSettings.getInstance(context);
            ArrayList<String> order = settings.loadCustomPetDirs();
            // The same path test decides both which saved order entries are dropped and whether
            // the active custom pet is this copy.
            order.removeIf(new FilterPredicate(dir.getAbsolutePath(), 1));
            settings.saveCustomPetOrder(order);
            if (new FilterPredicate(dir.getAbsolutePath(), 1).test(settings.getCustomPetPackageDir())) {
                // The custom pet is switched off when it points at the folder that is about to be
                // deleted.
                settings.setCustomPetEnabled(false);
            }
            SharedPreferences prefs = androidx.work.a0_2.firstPetPrefs(context);
            // A fresh HashSet is edited because a set returned by getStringSet must not be
            // modified in place. The set is written back only if the resolved key was present.
            Set<String> imported = new HashSet<>(prefs.getStringSet("imported_package_dirs", new HashSet<>()));
            if (imported.remove(PetIdentity.resolve(dir, packageId))) {
                prefs.edit().putStringSet("imported_package_dirs", imported).apply();
            }
            removed[0] = true;
            message[0] = "已从控制台移除";
        });
        // Under the class lock, so a cover still being cached (storePublicCoverResult) cannot recreate the copy.
        synchronized (GalleryImportHelper.class) {
            // Files are deleted only after the settings no longer reference the folder, and only
            // when the checks above passed.
            if (removed[0]) deleteTree(dir);
        }
        MAIN.post(new MultiTaskRunnable2(account, removed[0], listener, dir, message[0]));
    }

    /**
     * A null listener makes the result fire-and-forget.
     */
    static void dispatchListenerResult(boolean ok, Listener listener, File dir, String message) {
        if (listener != null) listener.onImportResult(ok, dir, message);
    }

    /** From any thread: the listener hears the result on the main thread. */
    static void notifyListener(boolean ok, Listener listener, File dir, String message) {
        MAIN.post(new GalleryImportRunnable(ok, listener, dir, message, 0));
    }

    /** Main thread: a result counts only while the account that asked is still signed in. */
    static void notifyAccountListener(PetRecord account, boolean ok, Listener listener, File dir, String message) {
        // A result computed for one account is never delivered as success after a switch. ok is
        // forced false and the account-switched text replaces the message.
        if (!UserSessionManager.getInstance().matchesSession(account)) {
            dispatchListenerResult(false, listener, dir, "账号已切换，请重新操作");
            return;
        }
        dispatchListenerResult(ok, listener, dir, message);
    }

    static Thread newImportThread(Runnable task) {
        return new Thread(task, "ami-gallery-import");
    }

    static Thread newSecondaryImportThread(Runnable task) {
        return new Thread(task, "ami-gallery-start");
    }

    // ---- install ----

    /**
     * Unpacks and validates the package and moves it to its place: files/custom_pets for the
     * console, files/gallery_start for a one-time start. An existing copy of the same pet is kept
     * and returned. Everything that touches the account's console runs only while that account is
     * current.
     */
    private static File install(Context context, File packageZip, String name, String shareId, String packageId,
            PetRecord account, boolean console) throws Exception {
        // The session is checked here, again by the unpack callback, and once more around the
        // settings update. Sign-out before or during unpacking raises login_changed. Sign-out
        // before the settings step leaves added false, which raises console_insert_failed.
        if (account == null || !UserSessionManager.getInstance().matchesSession(account)) {
            throw new IOException("login_changed");
        }
        if (packageZip == null || !packageZip.isFile()) throw new IOException("public_package_missing");
        // Canonical files dir, so the workspace paths passed to PrivateShareRestoreSafety are
        // already resolved.
        File parent = new File(context.getFilesDir().getCanonicalFile(), ".gallery_import");
        File workspace = PrivateShareRestoreSafety.workspace(parent);
        try {
            File zip = new File(workspace, "package.zip");
            // Unpacking works on this workspace copy, not on the caller's file. copy stops with
            // public_package_too_large once GalleryResourceStore.MAX_PACKAGE_BYTES is passed.
            copy(packageZip, zip);
            File unpacked = PrivateShareRestoreSafety.unpack(zip, workspace, () -> {
                if (!UserSessionManager.getInstance().matchesSession(account)) throw new IOException("login_changed");
            });
            // The archive is no longer needed once unpacked, so it does not sit in the workspace
            // through validation.
            zip.delete();
            File root = packageRoot(unpacked);
            // A gallery-supplied packageId takes precedence over the identity computed from the
            // package contents.
            String petId = packageId.isEmpty() ? PetIdentity.of(root) : packageId;
            ImageDecoder decoder = new StorageGuardAdapter();
            // Any throw here aborts before anything leaves the workspace, and the finally block
            // then removes the unpacked files.
            GalleryPackageValidation.validate(root, petId, new PetIdValidator(),
                    new GalleryImportCheck(decoder, 0), new GalleryImportCheck(decoder, 1));
            // The folder name is derived from petId, which lets the isDirectory check below find
            // an earlier import of the same pet.
            File target = new File(new File(context.getFilesDir(), console ? "custom_pets" : "gallery_start"),
                    AssetIds.importedPetDirName(petId));
            // Share records are written into root while it is still in the workspace, so the
            // rename carries them along.
            if (!shareId.isEmpty()) {
                SharedPetIdentity.remember(root, petId, shareId, petId);
                writeShareManifest(root, shareId, petId, name);
                // The copy's origin is this import, whatever record the creator's package carried.
                PetProvenance.fileFor(root).delete();
                // The creator id comes from the co-create manifest. It is empty when that file is
                // absent or readJson yields an empty object.
                PetProvenance.writeOnce(root, PetProvenance.PROVENANCE_IMPORTED_GALLERY,
                        readJson(new File(root, PetIdentity.CO_CREATE_MANIFEST)).optString("creator_user_id", ""), petId);
            }
            // An unnamed import (an .ami file) takes the sharer's name from its share manifest, else pet.json's.
            String displayName = androidx.work.a0_2.petDisplayName(name.isEmpty()
                    ? readJson(new File(root, PetIdentity.SHARE_MANIFEST)).optString("pet_name",
                            readJson(new File(root, PetIdentity.LEGACY_PET_JSON)).optString("name", "")) : name);
            // When the folder exists, the fresh unpack is not moved; it and the share records just
            // written to it are removed with the workspace.
            if (target.isDirectory()) {
                // The same pet is already here; it keeps its files.
                if (!petId.equals(PetIdentity.of(target))) throw new IOException("duplicate_local_pet_identity");
            } else {
                File folder = target.getParentFile();
                // Either a missing parent that mkdirs cannot create or a failed rename raises
                // package_install_failed.
                if (!folder.isDirectory() && !folder.mkdirs() || !root.renameTo(target)) {
                    throw new IOException("package_install_failed");
                }
            }
            // A publication plays as published (ImportedPublicationPlayback).
            LocalInteractionPlayback.applyPublication(context, account.name, target);
            if (console) {
                // added is only true if the folder is in the custom pet list after the update. A
                // skipped lambda also leaves it false, and the import fails with
                // console_insert_failed.
                boolean[] added = {false};
                UserSessionManager.getInstance().runIfCurrent(account, () -> {
                    PetSettings settings = PetSettings.getInstance(context);
                    settings.promoteCustomPetDir(target.getAbsolutePath());
                    settings.setCustomPetDisplayName(target.getAbsolutePath(), displayName);
                    if (!shareId.isEmpty()) {
                        SharedPreferences prefs = androidx.work.a0_2.firstPetPrefs(context);
                        Set<String> imported = new HashSet<>(prefs.getStringSet("imported_package_dirs", new HashSet<>()));
                        // Stored in the same PetIdentity.resolve form that
                        // removeImportedForAccount looks up when it removes the entry.
                        imported.add(PetIdentity.resolve(target, petId));
                        prefs.edit().putStringSet("imported_package_dirs", imported).apply();
                    }
                    added[0] = settings.containsCustomPetDir(target.getAbsolutePath());
                });
                if (!added[0]) throw new IOException("console_insert_failed");
            }
            return target;
        } finally {
            try {
                // Runs on success too. By then root has been renamed out of the workspace, so only
                // leftovers are removed, and a cleanup failure is logged rather than thrown.
                PrivateShareRestoreSafety.cleanup(parent, workspace);
            } catch (IOException error) {
                Log.w(TAG, "import workspace cleanup failed", error);
            }
        }
    }

    /** The folder that holds pet.json: the archive root, or its only folder. */
    private static File packageRoot(File unpacked) throws IOException {
        // Example: pet.json at the archive top gives unpacked itself. A single folder cat/ holding
        // pet.json gives cat. Two top-level folders, or a file next to cat, give missing_pet_json.
        if (new File(unpacked, PetIdentity.LEGACY_PET_JSON).isFile()) return unpacked;
        File[] children = unpacked.listFiles();
        if (children != null && children.length == 1 && children[0].isDirectory()
                && new File(children[0], PetIdentity.LEGACY_PET_JSON).isFile()) {
            return children[0];
        }
        throw new IOException("compatibility:missing_pet_json");
    }

    /**
     * Existing keys from the package's manifest are kept and only these are overwritten. pet_name
     * is set only when non-empty, so an unnamed import keeps any name already there.
     */
    private static void writeShareManifest(File root, String shareId, String petId, String name) throws IOException {
        File file = new File(root, PetIdentity.SHARE_MANIFEST);
        JSONObject manifest = readJson(file);
        try {
            manifest.put("format", "ami_gallery_pet");
            manifest.put("version", 1);
            manifest.put("share_id", shareId);
            manifest.put("pet_id", petId);
            manifest.put("origin_package_id", petId);
            if (!name.isEmpty()) manifest.put("pet_name", name);
            manifest.put("imported_at", System.currentTimeMillis());
        } catch (Exception error) {
            throw new IOException("share_manifest_write_failed", error);
        }
        if (!PetIdentity.writeJson(file, manifest)) throw new IOException("share_manifest_write_failed");
    }

    /**
     * A null message becomes empty text. Keyword checks come first, then GalleryResourceErrors
     * decides, and an unrecognised message is shown after the generic prefix.
     */
    private static String failureMessage(Exception error) {
        String text = error.getMessage() == null ? "" : error.getMessage();
        if (text.contains("login_changed")) return "账号已切换，请重新操作";
        if (text.contains("duplicate_local_pet_identity")) return "控制台里已有同一只桌宠";
        switch (GalleryResourceErrors.classify(text)) {
            case PERMANENT_COMPATIBILITY: return "这只桌宠的资源包无法在当前版本使用";
            case RETRYABLE: return "加入失败，请稍后重试";
            default: return "加入失败：" + text;
        }
    }

    // ---- package checks (GalleryImportCheck; unchecked failures only) ----

    /** A published package: its publication record and every image it holds must be usable. */
    static void checkImportedPetPackage(ImageDecoder decoder, File dir) {
        // RuntimeExceptions pass through unchanged. Checked ones become IllegalStateException, so
        // the method throws only unchecked exceptions.
        try {
            String record = ImportedPublicationPlayback.readRecord(dir);
            if (record == null) throw new IOException("compatibility:invalid_publication");
            new ImportedPublicationPlayback(dir, record);
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("compatibility:invalid_publication", error);
        }
        // Images are optional here (required is false), but every image present must still pass
        // the decoder.
        checkImages(decoder, dir, false);
    }

    /** A package from before publications: pet.json and at least one decodable image. */
    static void checkLegacyPackage(ImageDecoder decoder, File dir) {
        // A missing or unreadable pet.json reads as an empty object and fails here as well.
        if (!readJson(new File(dir, PetIdentity.LEGACY_PET_JSON)).has("name")) {
            throw new IllegalStateException("compatibility:invalid_pet_json");
        }
        checkImages(decoder, dir, true);
    }

    private static void checkImages(ImageDecoder decoder, File dir, boolean required) {
        List<File> images = new ArrayList<>();
        collectImages(dir, images, 0);
        if (required && images.isEmpty()) throw new IllegalStateException("compatibility:missing_images");
        for (File image : images) decoder.validate(image);
    }

    private static void collectImages(File dir, List<File> out, int depth) {
        // Files come from the kind-3 filter and subfolders from the kind-0 filter. The root is
        // depth 0, so images up to eight folder levels down are collected and nothing deeper is
        // scanned.
        File[] files = dir.listFiles(new FileFilterDispatcher(3));
        if (files != null) for (File file : files) out.add(file);
        File[] folders = depth < 8 ? dir.listFiles(new FileFilterDispatcher(0)) : null;
        if (folders != null) for (File folder : folders) collectImages(folder, out, depth + 1);
    }

    static boolean isLegacyImageFile(File file) {
        // Locale.US lower-casing makes the test case-insensitive without locale surprises. cat.PNG
        // matches, while a file named only .png does not, because the pattern needs a character
        // before the dot.
        return file.isFile() && file.getName().toLowerCase(java.util.Locale.US).matches(".+\\.(png|webp|jpg|jpeg)");
    }

    /** Throws (unchecked) unless the file decodes as an image of at most 4096 x 4096. */
    static void requireDecodableImage(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Bounds-only decoding reads the image header without allocating pixels. A file that
        // cannot be decoded leaves a width or height below 1.
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
            throw new IllegalStateException("compatibility:undecodable_image " + file.getName());
        }
        // The long multiply avoids int overflow. 4096 x 4096 = 16,777,216 passes exactly, while
        // 5000 x 4000 = 20,000,000 is rejected.
        if ((long) bounds.outWidth * bounds.outHeight > MAX_PIXELS) {
            throw new IllegalStateException("image_dimensions_too_large");
        }
    }

    // ---- public metadata of imported copies ----

    /** Keeps the imported copy's public name and creator in step with the gallery. */
    static void updateImportedPublicMetadata(Context context, File root, String shareId, String name, String creatorName) {
        // null for a pet that is not an imported copy of this share, so nothing is written.
        JSONObject manifest = importedManifest(root, shareId);
        if (manifest == null) return;
        try {
            manifest.put("pet_name", name);
            manifest.put("creator_name", creatorName);
        } catch (Exception ignored) {
            return;
        }
        PetIdentity.writeJson(new File(root, PetIdentity.SHARE_MANIFEST), manifest);
    }

    /** Writes the public display title on the import worker. */
    static void updateImportedDisplayTitle(Context context, File root, String shareId, String displayTitle) {
        // The manifest rewrite is file I/O, so it is handed to a worker thread.
        newImportThread(new DeferredActionRunnable(context, root, shareId, displayTitle, 15)).start();
    }

    static void refreshImportedDisplayTitle(Context context, File root, String shareId, String displayTitle) {
        JSONObject manifest = importedManifest(root, shareId);
        // A null title, or one equal to the stored title, skips the write. optString returns empty
        // for a missing key, so an empty title counts as unchanged when none is stored.
        if (manifest == null || displayTitle == null || displayTitle.equals(manifest.optString("display_title"))) return;
        try {
            manifest.put("display_title", displayTitle);
        } catch (Exception ignored) {
            return;
        }
        PetIdentity.writeJson(new File(root, PetIdentity.SHARE_MANIFEST), manifest);
    }

    /** The share manifest of an imported copy of this share, or null for any other pet. */
    private static JSONObject importedManifest(File root, String shareId) {
        if (root == null || shareId == null || shareId.isEmpty()) return null;
        JSONObject manifest = readJson(new File(root, PetIdentity.SHARE_MANIFEST));
        // Both the gallery format tag and the share id must match. A user's own pet, or a copy of
        // another share, yields null.
        return "ami_gallery_pet".equals(manifest.optString("format")) && shareId.equals(manifest.optString("share_id"))
                ? manifest : null;
    }

    /** Downloads the public cover next to the imported copy (public_cover.png). */
    static void cachePublicCover(Context context, File root, GalleryPet pet, PetRecord account) {
        // The webp thumbnail is preferred, with the preview URL as the fallback. If both are
        // empty, nothing is downloaded.
        String url = pet.coverThumbnailWebp.isEmpty() ? pet.previewUrl : pet.coverThumbnailWebp;
        // Checked before any thread starts, so pets that are not imported copies cost nothing.
        if (importedManifest(root, pet.shareId) == null || url.isEmpty()) return;
        Context app = context.getApplicationContext();
        newImportThread(() -> {
            File temporary = null;
            try {
                // Outside the copy: only storePublicCoverResult writes into it, under the class lock.
                temporary = File.createTempFile(".public-cover-", ".tmp", app.getCacheDir());
                try (Response response = HTTP.newCall(new Request.Builder().url(url).get().build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) throw new IOException("HTTP_" + response.code());
                    try (InputStream input = response.body().byteStream();
                         FileOutputStream output = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[16_384];
                        long total = 0;
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            total += read;
                            // The running total is checked before each write, so the download
                            // stops as soon as it passes 8 MiB.
                            if (total > MAX_COVER_BYTES) throw new IOException("public_cover_too_large");
                            output.write(buffer, 0, read);
                        }
                    }
                }
                // Only a file that decodes within the pixel limit reaches the store step.
                requireDecodableImage(temporary);
                // Runs synchronously on this worker. The finally block deletes the temporary file
                // only after the store has read it.
                new DeferredActionTask2(url, account, app, root, pet, temporary.getAbsolutePath()).run();
            } catch (Exception error) {
                Log.w(TAG, "public cover not cached", error);
            } finally {
                if (temporary != null) temporary.delete();
            }
        }).start();
    }

    /**
     * Moves a downloaded cover into the imported copy, while the account that asked is current
     * and the copy still belongs to the share; records its URL and revision in the share manifest.
     */
    static synchronized void storePublicCoverResult(String url, Object account, Context context, File root, GalleryPet pet,
            String temporaryPath) {
        // The session check applies only to a PetRecord account. A null or other object skips it.
        if (account instanceof PetRecord && !UserSessionManager.getInstance().matchesSession((PetRecord) account)) return;
        JSONObject manifest = importedManifest(root, pet.shareId);
        // Read again under the lock, so a copy removed or reassigned since the download started is
        // left alone.
        if (manifest == null) return;
        try {
            // Read back with the same cap, so the file copied in cannot exceed 8 MiB.
            byte[] bytes = readBytes(new File(temporaryPath), MAX_COVER_BYTES);
            // The image is written before the manifest points to it, so the manifest never names a
            // cover that is not there yet.
            AiCoverStore.atomicWrite(new File(root, "public_cover.png"), bytes);
            manifest.put("public_cover", "public_cover.png");
            manifest.put("public_cover_url", url);
            manifest.put("public_cover_revision", pet.coverRevision);
            PetIdentity.writeJson(new File(root, PetIdentity.SHARE_MANIFEST), manifest);
        } catch (Exception error) {
            Log.w(TAG, "public cover not stored", error);
        }
    }

    /**
     * Adds the public resources of a newer package (unpacked at source) to an imported copy; media
     * the user deleted stay deleted (ImportedPublicResources.merge).
     */
    static void backfillImportedResources(PetRecord account, Context context, File dir, String packageId, File source,
            String shareId) {
        try {
            // A session switch or a folder that is no longer this share's copy returns silently
            // without merging.
            if (!UserSessionManager.getInstance().matchesSession(account) || importedManifest(dir, shareId) == null) return;
            ImportedPublicResources.merge(source, dir, packageId);
        } catch (Exception error) {
            Log.w(TAG, "public resources not merged", error);
        }
    }

    // ---- files ----

    private static JSONObject readJson(File file) {
        JSONObject json = PetIdentity.readJson(file);
        // An empty object lets callers use optString and has defaults when the file is missing or
        // unreadable.
        return json == null ? new JSONObject() : json;
    }

    private static byte[] readBytes(File file, long limit) throws IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16_384];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Checked before writing: with an 8 MiB limit, the read that would take the buffer
                // past 8,388,608 bytes throws instead.
                if (out.size() + read > limit) throw new IOException("file_too_large");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream input = new FileInputStream(from); FileOutputStream output = new FileOutputStream(to)) {
            byte[] buffer = new byte[16_384];
            long total = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                // The cap aborts the copy midway. The partial file stays in the workspace until
                // install's cleanup removes it.
                if (total > GalleryResourceStore.MAX_PACKAGE_BYTES) throw new IOException("public_package_too_large");
                output.write(buffer, 0, read);
            }
        }
    }

    static void deleteTree(File file) {
        // Children go first because File.delete only removes empty directories. A failed delete is
        // ignored and the walk continues.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
