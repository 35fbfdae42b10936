package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.jishu_yanzheng.data.GalleryPet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Download and resource store for the packages of public pets. One entry per share, so the detail
 * screen and the discover list share a download; observers hear every change on the main thread,
 * progress comes from the download thread. Finished packages stay in the cache as
 * gallery_packages/&lt;share&gt;.zip and are found again after a restart.
 */
final class GalleryResourceStore {
    static final String BASE = "https://gallery.example";
    /** A public package is at most 64 MiB. */
    static final long MAX_PACKAGE_BYTES = 64L << 20;
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build();
    private static GalleryResourceStore instance;

    interface Listener {
        void changed(Snapshot snapshot);
    }

    interface Progress {
        void update(long current, long total);
    }

    /** What one entry looks like at one moment; state is idle, downloading, ready or failed. */
    static final class Snapshot {
        final String key;
        final String state;
        final long current;
        final long total;
        /** The package zip once ready, else null. */
        final File file;
        final String error;

        Snapshot(String key, String state, long current, long total, File file, String error) {
            this.key = key;
            this.state = state;
            this.current = current;
            this.total = total;
            this.file = file;
            this.error = error;
        }

        boolean ready() {
            return "ready".equals(state) && file != null && file.isFile();
        }

        boolean failed() {
            return "failed".equals(state);
        }

        boolean downloading() {
            return "downloading".equals(state);
        }

        /** 0..100, or -1 while the size is unknown. */
        int percent() {
            return total > 0 ? (int) Math.min(100, current * 100 / total) : -1;
        }
    }

    static final class Entry {
        final String key;
        String state = "idle";
        long current;
        long total;
        File file;
        String error = "";

        Entry(String key) {
            this.key = key;
        }

        synchronized Snapshot snapshot() {
            return new Snapshot(key, state, current, total, file, error);
        }
    }

    static final class Observer {
        final String key;
        final Listener listener;
        boolean active = true;

        Observer(String key, Listener listener) {
            this.key = key;
            this.listener = listener;
        }

        static void notifySnapshot(Observer observer, Snapshot snapshot) {
            if (observer.active && observer.key.equals(snapshot.key)) observer.listener.changed(snapshot);
        }
    }

    /** Closing it stops the deliveries to its listener. */
    static final class Subscription implements AutoCloseable {
        final GalleryResourceStore store;
        final Observer observer;

        Subscription(GalleryResourceStore store, Observer observer) {
            this.store = store;
            this.observer = observer;
        }

        @Override
        public void close() {
            observer.active = false;
            store.observers.remove(observer);
        }
    }

    final File root;
    final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    final List<Observer> observers = new ArrayList<>();
    private final ExecutorService downloads = Executors.newFixedThreadPool(2,
            task -> new Thread(task, "ami-gallery-package"));

    private GalleryResourceStore(Context context) {
        root = new File(context.getApplicationContext().getCacheDir(), "gallery_packages");
    }

    static synchronized GalleryResourceStore get(Context context) {
        if (instance == null) {
            instance = new GalleryResourceStore(context);
            // Packages downloaded before a restart are ready again without a download.
            instance.downloads.execute(new LifecycleRunnable(instance, 6));
        }
        return instance;
    }

    /** Main thread: the listener gets the current snapshot at once and every later change. */
    Subscription subscribe(String key, Listener listener) {
        Observer observer = new Observer(key, listener);
        observers.add(observer);
        // The snapshot is read when the post runs, so a download started right after subscribing
        // is already seen as such.
        main.post(() -> Observer.notifySnapshot(observer, snapshot(key)));
        return new Subscription(this, observer);
    }

    synchronized Snapshot snapshot(String key) {
        Entry entry = entries.get(key);
        return entry == null ? new Snapshot(key, "idle", 0, 0, null, "") : entry.snapshot();
    }

    /**
     * Starts the download of the pet's public package unless it is ready or on its way. Modern
     * publications name their package by revision; legacy items by the catalog's package URL.
     */
    void requestPet(GalleryPet pet) {
        String key = pet.shareId;
        Entry entry;
        synchronized (this) {
            entry = entries.get(key);
            if (entry == null) entries.put(key, entry = new Entry(key));
            if (entry.snapshot().ready() || entry.snapshot().downloading()) {
                main.post(new ActionDispatchRunnable(this, 9, entry));
                return;
            }
            synchronized (entry) {
                entry.state = "downloading";
                entry.current = 0;
                entry.total = 0;
                entry.error = "";
            }
        }
        main.post(new ActionDispatchRunnable(this, 9, entry));
        Entry target = entry;
        downloads.execute(() -> download(target, pet));
    }

    /** Drops a package, for example after it was imported or found unusable. */
    synchronized void remove(String key) {
        Entry entry = entries.remove(key);
        if (entry != null && entry.file != null) entry.file.delete();
    }

    private void download(Entry entry, GalleryPet pet) {
        File part = new File(root, entry.key + ".part");
        String phase = "checking";
        try {
            if (!entry.key.matches("[A-Za-z0-9_-]{1,80}")) throw new IOException("invalid_public_share");
            String[] source = packageSource(pet);
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("package_storage_unavailable");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            phase = "downloading";
            try (Response response = HTTP.newCall(new Request.Builder().url(source[0]).get().build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException(GalleryResourceErrors.httpError(response.code(),
                            response.body() == null ? null : response.body().byteStream()));
                }
                long total = response.body().contentLength();
                if (total > MAX_PACKAGE_BYTES) throw new IOException("public_package_too_large");
                Progress progress = new CallbackRouter(this, 0, entry);
                try (InputStream input = response.body().byteStream();
                     OutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16_384];
                    long copied = 0;
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        copied += read;
                        if (copied > MAX_PACKAGE_BYTES) throw new IOException("public_package_too_large");
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        progress.update(copied, total);
                    }
                    if (copied == 0) throw new IOException("empty_public_package");
                }
            }
            // A legacy archive names its SHA-256; a package that differs is not used.
            if (!source[1].isEmpty() && !source[1].equals(hex(digest.digest()))) {
                throw new IOException("public_package_hash_mismatch");
            }
            File file = new File(root, entry.key + ".zip");
            if (file.exists() && !file.delete() || !part.renameTo(file)) throw new IOException("package_storage_unavailable");
            synchronized (entry) {
                entry.file = file;
                entry.state = "ready";
            }
        } catch (Exception error) {
            part.delete();
            Log.w("GalleryResourceStore", "public package download failed", error);
            synchronized (entry) {
                entry.state = "failed";
                entry.error = phase + ":" + (error.getMessage() == null ? "public_package_unavailable" : error.getMessage());
            }
        }
        main.post(new ActionDispatchRunnable(this, 9, entry));
    }

    /** [url, expected sha256 or ""] of the pet's public package. */
    static String[] packageSource(GalleryPet pet) throws Exception {
        if (pet.publicationRevision > 0) {
            return new String[] {GalleryPublicResourcePolicy.modernPackage(BASE, pet.shareId, pet.publicationRevision), ""};
        }
        String url = GalleryPublicCatalogClient.countsUrl(BASE, pet.shareId);
        String body;
        try (Response response = HTTP.newCall(new Request.Builder().url(url).header("Cache-Control", "no-cache").get().build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("public_catalog_unavailable");
            body = response.body().string();
        }
        JSONObject catalog = GalleryPublicResourcePolicy.parseCatalogResponse(body);
        long revision = catalog.optLong("publication_revision", 0L);
        if (revision > 0) return new String[] {GalleryPublicResourcePolicy.modernPackage(BASE, pet.shareId, revision), ""};
        GalleryPublicResourcePolicy.Legacy legacy = GalleryPublicResourcePolicy.legacy(catalog, BASE, pet.shareId);
        if (legacy.packageUrl.isEmpty()) throw new IOException("compatibility:public_package_unavailable");
        return new String[] {legacy.packageUrl, legacy.archiveSha256};
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(java.util.Locale.US, "%02x", b));
        return out.toString();
    }

    /** Main thread: hands the entry's snapshot to every observer of its key. */
    static void storeEntry(GalleryResourceStore store, Entry entry) {
        Snapshot snapshot = entry.snapshot();
        for (Observer observer : new ArrayList<>(store.observers)) {
            new ActionDispatchRunnable(observer, 10, snapshot).run();
        }
    }

    /** Finds the packages already in the cache; an interrupted download (.part) is dropped. */
    static void reloadResources(GalleryResourceStore store) {
        File[] files = store.root.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".part")) {
                file.delete();
            } else if (name.endsWith(".zip") && file.length() > 0) {
                synchronized (store) {
                    String key = name.substring(0, name.length() - 4);
                    if (store.entries.containsKey(key)) continue;
                    Entry entry = new Entry(key);
                    entry.state = "ready";
                    entry.file = file;
                    entry.current = entry.total = file.length();
                    store.entries.put(key, entry);
                }
            }
        }
    }

    /** Download thread: records the progress; observers hear of it at most once per percent. */
    static void updateEntryProgress(GalleryResourceStore store, Entry entry, long current, long total) {
        boolean changed;
        synchronized (entry) {
            long before = entry.total > 0 ? entry.current * 100 / entry.total : entry.current >> 20;
            entry.current = current;
            entry.total = Math.max(total, 0);
            changed = (entry.total > 0 ? current * 100 / entry.total : current >> 20) != before;
        }
        if (changed) store.main.post(new ActionDispatchRunnable(store, 9, entry));
    }

    /** Whether the entry's package is this file. */
    static boolean entryMatchesFile(File file, Entry entry) {
        return entry.file != null && entry.file.getAbsoluteFile().equals(file.getAbsoluteFile());
    }

    /** Forgets every entry whose package is this file (it was moved or deleted). */
    synchronized void forgetFile(File file) {
        entries.values().removeIf(new FilterPredicate(file, 2));
    }
}
