/*
 * Keeps pending tracking records and delivery receipts in one JSON file so they outlive the
 * process. The constructor loads the file, accepting either a snapshot object or a bare array of
 * records, and throws IOException on oversized or malformed content. addEntry and recordReceipt
 * change a map, then call persist and undo the change if writing fails, so memory and disk stay in
 * step. persist writes through a .tmp file and moves the previous file to .bak.
 */
package com.example.jishu_yanzheng.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OutboxStore {
    public static final Gson gson = new Gson();
    /**
     * Pending records by record key, in insertion order; capped at 500 on load and on add.
     */
    public final LinkedHashMap<String, PendingRecord> entries = new LinkedHashMap<>();
    /**
     * Receipt key mapped to the time it was recorded, in the caller's millisecond clock; capped at
     * 10,000.
     */
    public final LinkedHashMap<String, Long> receipts = new LinkedHashMap<>();
    public final File file;

    public OutboxStore(File file) throws IOException {
        this.file = file;
        File backup = new File(file.getPath() + ".bak");
        // A .bak with no main file means persist stopped after moving the old file aside, so the
        // backup is restored before loading.
        if (!file.exists() && backup.exists()) {
            if (!backup.renameTo(file)) {
                throw new IOException("outbox_restore_failed");
            }
        }
        if (!file.exists()) {
            return;
        }
        // 文件上限 4 MiB
        if (file.length() > 4194304L) {
            throw new IOException("outbox_too_large");
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement root = new JsonParser().parse(reader);
            // A top-level array is the bare-record form and carries no receipts; anything else is
            // read as an OutboxSnapshot.
            boolean wrapped = root.isJsonArray();
            OutboxSnapshot snapshot = wrapped ? null : gson.fromJson(root, OutboxSnapshot.class);
            PendingRecord[] decoded = snapshot == null ? gson.fromJson(root, PendingRecord[].class) : snapshot.entries;
            if (snapshot != null && snapshot.entriesByKey != null) {
                receipts.putAll(snapshot.entriesByKey);
            }
            if (decoded != null) {
                for (PendingRecord record : decoded) {
                    // One incomplete record fails the whole load rather than being skipped.
                    if (record == null || record.key == null || record.description == null || record.details == null) {
                        throw new IOException("outbox_invalid_entry");
                    }
                    entries.put(record.key, record);
                }
            }
            if (entries.size() > 500) {
                throw new IOException("outbox_too_many_entries");
            }
            if (receipts.size() > 10000) {
                throw new IOException("outbox_too_many_receipts");
            }
        } catch (RuntimeException exception) {
            // Gson and parser runtime errors become IOException, so callers handle a single
            // exception type.
            throw new IOException("outbox_invalid_json", exception);
        }
    }

    public synchronized boolean recordReceipt(String key, long now) throws IOException {
        // Receipts older than 7 days are pruned first, which frees room under the cap. With now
        // 700,000,000 and recordedAt 90,000,000 the gap is 610,000,000, above 604,800,000, so that
        // receipt goes.
        Iterator<java.util.Map.Entry<String, Long>> iterator = receipts.entrySet().iterator();
        while (iterator.hasNext()) {
            Long recordedAt = iterator.next().getValue();
            // 回执保留 7 天
            if (recordedAt != null && now - recordedAt > 604800000L) {
                iterator.remove();
            }
        }
        // false means a duplicate key or a full table; true means the key was new and is now
        // written to disk.
        if (receipts.containsKey(key) || receipts.size() >= 10000) {
            return false;
        }
        receipts.put(key, now);
        try {
            persist();
            return true;
        } catch (IOException exception) {
            receipts.remove(key);
            throw exception;
        }
    }

    public synchronized boolean addEntry(PendingRecord record) throws IOException {
        // An existing key counts as success without rewriting the file, so adding the same record
        // again has no effect.
        if (entries.containsKey(record.key)) {
            return true;
        }
        // false tells the caller the outbox already holds 500 records.
        if (entries.size() >= 500) {
            return false;
        }
        entries.put(record.key, record);
        try {
            persist();
            return true;
        } catch (IOException exception) {
            entries.remove(record.key);
            throw exception;
        }
    }

    /**
     * addEntry and recordReceipt call this while holding the instance lock; persist takes no lock
     * of its own.
     */
    public void persist() throws IOException {
        OutboxSnapshot snapshot = new OutboxSnapshot();
        snapshot.entries = entries.values().toArray(new PendingRecord[0]);
        snapshot.entriesByKey = receipts;
        byte[] data = gson.toJson(snapshot).getBytes(StandardCharsets.UTF_8);
        // Same 4 MiB limit the constructor enforces, so any file written here can be loaded again.
        if (data.length > 4194304) {
            throw new IOException("outbox_capacity_reached");
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("outbox_mkdir_failed");
        }
        File temporary = new File(file.getPath() + ".tmp");
        File backup = new File(file.getPath() + ".bak");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(data);
            // Forces the bytes to storage before the rename, so the file that takes the main name
            // is complete.
            output.getFD().sync();
        }
        if (backup.exists() && !backup.delete()) {
            throw new IOException("outbox_backup_cleanup_failed");
        }
        // The old file moves to .bak before .tmp takes the main name; if that second rename fails,
        // the .bak is moved back.
        if (file.exists() && !file.renameTo(backup)) {
            throw new IOException("outbox_backup_failed");
        }
        if (!temporary.renameTo(file)) {
            if (backup.exists()) {
                backup.renameTo(file);
            }
            throw new IOException("outbox_commit_failed");
        }
        // The backup is deleted only once the new file is in place.
        backup.delete();
    }
}
