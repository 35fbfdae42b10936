/*
 * Persists one StickerDraft per owner and pet under root/sticker_drafts/<hash of owner>/<hash of
 * pet>. The draft goes into draft.json through AtomicFile, beside copies of the display and
 * reference images. Every stored name passes through file, which keeps it directly inside that
 * directory. useReference loads any existing draft, derives a fresh one, copies both images under
 * the new draft id and then saves. Hashing and copying both stop at 32 MiB.
 */
package com.example.jishu_yanzheng.data;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class StickerDraftStore {
    private final String owner, pet;
    public final File directory;

    /**
     * Creates the directory tree when it is absent, and fails if it cannot be made.
     */
    public StickerDraftStore(File root, String owner, String pet) throws Exception {
        if (owner == null || owner.isEmpty() || pet == null || pet.isEmpty()) throw new IOException("identity");
        this.owner = owner;
        this.pet = pet;
        directory = new File(new File(new File(root, "sticker_drafts"), key(owner)), key(pet));
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("storage");
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, so raw owner and pet ids never
     * appear in paths.
     */
    public static String key(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    public void delete() throws Exception {
        if (!directory.isDirectory()) return;
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) {
            if (file.isDirectory()) deleteTree(file);
            else file.delete();
        }
        directory.delete();
    }

    private static void deleteTree(File directory) {
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) {
            if (file.isDirectory()) deleteTree(file);
            else file.delete();
        }
        directory.delete();
    }

    /**
     * Names containing a separator, or equal to "..", are rejected. The canonical check then
     * requires the resolved file's parent to be the directory itself. For example, "a/b" fails at
     * once, and a link resolving elsewhere fails the second test.
     */
    public File file(String name) throws IOException {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..")) {
            throw new IOException("path");
        }
        File file = new File(directory, name);
        if (!file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) throw new IOException("path");
        return file;
    }

    /**
     * Returns null only when neither draft.json nor its backup exists, since AtomicFile can read
     * from the backup. The two file calls only validate the stored names. An empty reference or
     * display therefore throws IOException("path").
     */
    public StickerDraft load() throws Exception {
        AtomicFile atomic = new AtomicFile(file("draft.json"));
        if (!atomic.getBaseFile().exists() && !file("draft.json.bak").exists()) return null;
        JSONObject object = new JSONObject(new String(atomic.readFully(), StandardCharsets.UTF_8));
        StickerDraft draft = StickerDraft.read(object);
        if (!owner.equals(draft.owner) || !pet.equals(draft.pet) || draft.draftId.isEmpty()) throw new IOException("identity");
        file(draft.reference);
        file(draft.display);
        return draft;
    }

    /**
     * The draft is serialized before startWrite, so a JSON failure never touches the file. A
     * failed write is rolled back through failWrite.
     */
    public void save(StickerDraft draft) throws Exception {
        if (!owner.equals(draft.owner) || !pet.equals(draft.pet)) throw new IOException("identity");
        AtomicFile atomic = new AtomicFile(file("draft.json"));
        FileOutputStream out = null;
        try {
            byte[] bytes = draft.json().toString().getBytes(StandardCharsets.UTF_8);
            out = atomic.startWrite();
            out.write(bytes);
            atomic.finishWrite(out);
        } catch (Exception error) {
            if (out != null) atomic.failWrite(out);
            throw error;
        }
    }

    /**
     * Size is checked before reading and counted again while reading, so a file that grows past 32
     * MiB still fails.
     */
    public static String contentHash(File file) throws Exception {
        if (file == null || !file.isFile() || file.length() == 0 || file.length() > 32L * 1024L * 1024L) {
            throw new IOException("reference");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                if (total > 32L * 1024L * 1024L) throw new IOException("reference");
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder out = new StringBuilder();
        for (byte item : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    public boolean matchesReference(StickerDraft draft, File display, File reference) throws Exception {
        return contentHash(file(draft.display)).equals(contentHash(display))
                && contentHash(file(draft.reference)).equals(contentHash(reference));
    }

    /**
     * The extension comes only from the file name. For example, prefix "d_display" with "Cat.JPEG"
     * gives "d_display.jpg", and any name not ending in .webp, .jpg or .jpeg is stored as .png.
     */
    public String copyReference(File picked, String prefix) throws Exception {
        if (picked == null || !picked.isFile() || picked.length() == 0
                || picked.length() > 32L * 1024L * 1024L) throw new IOException("reference");
        String name = picked.getName().toLowerCase(Locale.ROOT);
        String extension = name.endsWith(".webp") ? ".webp"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? ".jpg" : ".png";
        String stored = prefix + extension;
        AtomicFile atomic = new AtomicFile(file(stored));
        FileOutputStream out = null;
        try (InputStream input = new FileInputStream(picked)) {
            out = atomic.startWrite();
            copy(input, out);
            atomic.finishWrite(out);
            return stored;
        } catch (Exception error) {
            if (out != null) atomic.failWrite(out);
            throw error;
        }
    }

    /**
     * forNewReference throws while any attempt is pending or unstored. The images are copied under
     * the new draft id before the draft is saved.
     */
    public StickerDraft useReference(File display, File reference) throws Exception {
        StickerDraft existing = load();
        StickerDraft draft = existing == null ? new StickerDraft() : existing.forNewReference();
        draft.owner = owner;
        draft.pet = pet;
        draft.display = copyReference(display, draft.draftId + "_display");
        draft.reference = copyReference(reference, draft.draftId + "_reference");
        save(draft);
        return draft;
    }

    /**
     * Throws "too_large" once more than 32 MiB has passed, after part of the data has already been
     * written to output.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            if (total > 32L * 1024L * 1024L) throw new IOException("too_large");
            output.write(buffer, 0, read);
        }
    }
}
