/*
 * Builds and downloads frame sequences for replaying a gallery pet action. Frame lists start from
 * a source image path: frames picks sibling numbered images from a URL list, localPublicFrames
 * resolves frames on disk under a base directory, and publicFrames checks remote frame URLs into a
 * gap-free run starting at 0 or 1. prefetch downloads a list into a fresh cache directory on up to
 * six threads that share one Budget for the deadline, the total bytes and the first failure.
 * startPrefetchWorker reuses bytes from the process-wide SHARED_FRAMES cache when a URL is pinned.
 * On any failure prefetch deletes the directory and rethrows.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.pet.InteractionSequence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

final class GalleryLegacyReplay {
    /**
     * Process-wide cache shared by every prefetch: 16 MiB in total and at most 1 MiB per frame,
     * evicting the least recently used entry first.
     */
    private static final FrameBytes SHARED_FRAMES = new FrameBytes(16 * 1024 * 1024, 1024 * 1024);

    /**
     * Per-frame cap, checked against the declared Content-Length and against the bytes actually
     * read.
     */
    static final long MAX_FRAME_BYTES = 8L * 1024L * 1024L;
    /**
     * Total bytes one prefetch may take, enforced in Budget.consume.
     */
    static final long MAX_REPLAY_BYTES = 64L * 1024L * 1024L;
    /**
     * Default deadline for the four-argument copyFrame.
     */
    static final long MAX_REPLAY_NANOS = TimeUnit.SECONDS.toNanos(45);

    /**
     * Accepts a bare file name such as 12.png, frame_007.WEBP or frame-3.jpg, ignoring case; any
     * path containing a slash never matches.
     */
    public static boolean numberedFrame(String name) {
        return name != null && name.matches("(?i)(?:frame[_-]?)?[0-9]+\\.(?:png|webp|jpg|jpeg)");
    }

    /**
     * Collects each URL in uniqueUrls that sits directly in the source's folder and has a numbered
     * frame name, sorted by frame number. Example: with source actions/run/frame_1.png, the
     * siblings frame_10.png and frame_2.png come back as 1, 2, 10 rather than in string order. The
     * source must itself be in uniqueUrls, and fewer than two matches gives an empty list.
     */
    public static List<String> frames(String source, List<String> uniqueUrls) {
        List<String> replay = new ArrayList<>();
        if (!safeSource(source) || !uniqueUrls.contains(source)) return replay;
        // The folder keeps its trailing slash, so actions/run2/ fails startsWith and a deeper path
        // fails the slash check on the suffix.
        int slash = source.lastIndexOf('/') + 1;
        String folder = source.substring(0, slash);
        for (String candidate : uniqueUrls) {
            if (!safeSource(candidate) || !candidate.startsWith(folder)) continue;
            String suffix = candidate.substring(folder.length());
            if (suffix.indexOf('/') < 0 && numberedFrame(suffix)) replay.add(candidate);
        }
        // The string tie-break orders names that share a number, such as 1.png and frame_1.png.
        replay.sort(Comparator.comparing(GalleryLegacyReplay::parseFrameNumber).thenComparing(GalleryLegacyReplay::identity));
        return replay.size() > 1 ? replay : Collections.emptyList();
    }

    /**
     * Maps the publication's frames array to readable files under base, ordered by frame number.
     * It returns empty unless there are at least two entries and their count equals downloaded.
     * Each entry must also pass the folder, name, containment and duplicate-number checks, and a
     * single bad entry empties the whole result.
     */
    public static List<String> localPublicFrames(File base, JSONObject publication, int downloaded) throws IOException {
        JSONArray locals = publication.optJSONArray("frames");
        if (base == null || locals == null || downloaded < 2 || locals.length() != downloaded) return Collections.emptyList();
        String source = publication.optString("source", "");
        if (!safeSource(source)) return Collections.emptyList();
        int slash = source.lastIndexOf('/') + 1;
        String folder = source.substring(0, slash);
        File root = base.getCanonicalFile();
        TreeMap<BigInteger, String> ordered = new TreeMap<>();
        for (int i = 0; i < locals.length(); i += 1) {
            String metadata = locals.optString(i, "");
            if (!safeSource(metadata) || !metadata.startsWith(folder) || !numberedFrame(metadata.substring(folder.length()))) return Collections.emptyList();
            File candidate = new File(root, metadata).getAbsoluteFile();
            File canonical = candidate.getCanonicalFile();
            // The absolute and canonical forms must be equal, which rejects paths that pass
            // through a symbolic link or other alias; the target must also be a readable regular
            // file.
            if (!candidate.equals(canonical) || !androidx.activity.h_2.appendAndIsPrefixOf(new StringBuilder().append(root.getPath()), File.separator, canonical.getPath()) || !canonical.isFile() || !canonical.canRead()) return Collections.emptyList();
            // Two names with the same number, such as 1.png and frame_1.png, make put return the
            // earlier value and so empty the result.
            if (ordered.put(frameNumber(metadata), canonical.getAbsolutePath()) != null) return Collections.emptyList();
        }
        return new ArrayList<>(ordered.values());
    }

    /**
     * Exposes frameNumber as a method reference for the comparator in frames.
     */
    static BigInteger parseFrameNumber(String path) {
        return frameNumber(path);
    }

    static String identity(String value) {
        return value;
    }

    /**
     * Takes the last path segment, drops the extension and keeps only its digits, so
     * actions/run/frame_007.png gives 7. BigInteger means a long run of digits cannot overflow. A
     * name with no dot or no digit would throw, so each caller passes only names that already
     * matched numberedFrame.
     */
    private static BigInteger frameNumber(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String stem = name.substring(0, name.lastIndexOf('.'));
        return new BigInteger(stem.replaceAll("[^0-9]", ""));
    }

    /**
     * True only for an empty, non-null entry name, on a publication with no frame_urls key and a
     * safe source.
     */
    public static boolean packageFallback(JSONObject publication, String entryName) {
        return entryName != null && entryName.isEmpty() && !publication.has("frame_urls") && safeSource(publication.optString("source", ""));
    }

    /**
     * Turns frame_urls into absolute URLs by prefixing baseUrl. Each entry must be a string
     * accepted by GalleryLegacyPublicAssets.publicUrl and must be unique. It must point into the
     * source's folder with a numbered name, match the frames entry at the same index when frames
     * exists, and share one name prefix with the others. Example: frame_1, frame_2, frame_3
     * passes; 1, 2, 4 returns empty.
     */
    public static List<String> publicFrames(JSONObject publication, String petId, String key, String baseUrl) {
        ArrayList<String> replay = new ArrayList<>();
        JSONArray remote = publication.optJSONArray("frame_urls");
        // Between 1 and 2000 URLs are accepted.
        if (remote == null || remote.length() < 1 || remote.length() > 2000) return replay;
        String source = publication.optString("source", "");
        if (!safeSource(source)) return replay;
        int slash = source.lastIndexOf('/') + 1;
        String folder = source.substring(0, slash);
        java.util.HashSet<String> paths = new java.util.HashSet<>();
        TreeMap<BigInteger, String> ordered = new TreeMap<>();
        JSONArray published = publication.optJSONArray("frames");
        // When a frames key exists, it must be an array of the same length; otherwise the result
        // stays empty.
        if (!publication.has("frames") || (published != null && published.length() == remote.length())) {
            String group = null;
            for (int i = 0; i < remote.length(); i += 1) {
                Object raw = remote.opt(i);
                if (!(raw instanceof String)) return Collections.emptyList();
                String url = (String) raw;
                if (!GalleryLegacyPublicAssets.publicUrl(url, petId, key, "file") || !paths.add(url)) return Collections.emptyList();
                // Takes the text between the fixed file prefix and the first question mark as the
                // frame path.
                String path = url.substring(("/v1/gallery/pet/" + petId + "/file/").length(), url.indexOf('?'));
                if (!path.startsWith(folder) || !numberedFrame(path.substring(folder.length()))) return Collections.emptyList();
                if (published != null && !path.equals(published.opt(i))) return Collections.emptyList();
                String rest = path.substring(folder.length());
                // The group is the name before the first dot with its digits removed, so
                // frame_3.png gives frame_ and 3.png gives the empty string; mixing the two styles
                // empties the result.
                String currentGroup = rest.substring(0, rest.indexOf('.')).replaceAll("[0-9]", "");
                if (group != null && !group.equals(currentGroup)) return Collections.emptyList();
                group = currentGroup;
                if (ordered.put(frameNumber(path), baseUrl + url) != null) return Collections.emptyList();
                // The bare path is recorded as well, so the check below can find the source among
                // the frame paths.
                paths.add(path);
            }
            if (!paths.contains(source)) return replay;
            BigInteger expected = ordered.firstKey();
            // The lowest number must be 0 or 1, and each later key must be exactly one more than
            // the one before, so any gap empties the result.
            if (!expected.equals(BigInteger.ZERO) && !expected.equals(BigInteger.ONE)) return replay;
            for (Map.Entry<BigInteger, String> entry : ordered.entrySet()) {
                if (!entry.getKey().equals(expected)) return Collections.emptyList();
                replay.add(entry.getValue());
                expected = expected.add(BigInteger.ONE);
            }
        }
        return replay;
    }

    public static InteractionSequence sequence(List<String> urls) {
        return new InteractionSequence(urls, true, "", 1, 0, 0, new Random());
    }

    public static boolean safeSource(String source) {
        return source != null && !source.contains("..")
                && source.matches("(?:assets/[A-Za-z0-9_-]+/)?actions/[A-Za-z0-9_-]+/(?:frames/)?[A-Za-z0-9_.-]+\\.(?:png|webp|jpg|jpeg)");
    }

    /**
     * Returns the milliseconds left before deadline, clamped to 1..10000 for use as a socket
     * timeout, and throws once cancelled is set or the deadline has passed. Example: 25 s left
     * gives 10000; 0.4 ms left rounds to 0 and is raised to 1.
     */
    public static int remainingTimeout(long deadline, AtomicBoolean cancelled) throws IOException {
        long remaining = deadline - System.nanoTime();
        if (cancelled.get() || remaining <= 0) throw new IOException("public_replay_cancelled_or_deadline");
        return (int) Math.max(1, Math.min(10_000, TimeUnit.NANOSECONDS.toMillis(remaining)));
    }

    /**
     * Applies a fresh 45-second deadline and has no connection whose timeout it can adjust.
     */
    public static long copyFrame(InputStream input, OutputStream output, long byteLimit, final AtomicBoolean cancelled) throws IOException {
        return copyFrame(input, output, byteLimit, cancelled, System.nanoTime() + MAX_REPLAY_NANOS, null);
    }

    /**
     * Copies input to output in 8 KiB reads and returns the byte count. Cancellation and the
     * deadline are rechecked before and after every read and after every write. Before each read,
     * the connection's read timeout, if one is given, is cut to the time left, so a stalled read
     * ends by the deadline or within ten seconds. It throws past byteLimit or MAX_FRAME_BYTES, or
     * when the stream ends having read nothing.
     */
    public static long copyFrame(InputStream input, OutputStream output, long byteLimit, AtomicBoolean cancelled, long deadline, HttpURLConnection connection) throws IOException {
        byte[] buffer = new byte[8192];
        long bytes = 0;
        while (true) {
            int timeout = remainingTimeout(deadline, cancelled);
            if (connection != null) connection.setReadTimeout(timeout);
            int count = input.read(buffer);
            remainingTimeout(deadline, cancelled);
            if (count == -1) break;
            bytes += count;
            // The limits are checked before writing, so output never receives the chunk that
            // crosses them.
            if (cancelled.get() || bytes > MAX_FRAME_BYTES || bytes > byteLimit) throw new IOException("public_frame_limit_or_cancelled");
            output.write(buffer, 0, count);
            remainingTimeout(deadline, cancelled);
        }
        if (cancelled.get() || bytes == 0) throw new IOException("empty_or_cancelled_public_frame");
        return bytes;
    }

    /** Shared deadline, total byte budget and first failure for all workers of one prefetch. */
    static final class Budget {
        /**
         * Holds the first error reported; once it is set, check fails for every caller.
         */
        private final AtomicReference<IOException> failure;
        private final long deadline;
        private final AtomicBoolean cancelled;
        /**
         * Connections currently open; fail disconnects them so that blocked reads return.
         */
        private final Set<HttpURLConnection> active;
        /**
         * Bytes reserved so far; changed only inside the synchronized consume.
         */
        private long total;
        Budget(AtomicReference<IOException> failure, long deadline, AtomicBoolean cancelled, Set<HttpURLConnection> active) {
            this.failure = failure; this.deadline = deadline; this.cancelled = cancelled; this.active = active;
        }
        /**
         * Throws when a failure is recorded or the thread is interrupted. Otherwise it returns the
         * remainingTimeout value, which callers use as connect and read timeouts.
         */
        int check() throws IOException { if (failure.get() != null || Thread.currentThread().isInterrupted()) throw new IOException("public_replay_aborted"); return remainingTimeout(deadline, cancelled); }
        /**
         * Reserves bytes against MAX_REPLAY_BYTES. Comparing against MAX_REPLAY_BYTES - total
         * avoids overflowing total + bytes, and synchronization stops two workers from both
         * passing the check.
         */
        synchronized void consume(int bytes) throws IOException { check(); if (bytes > MAX_REPLAY_BYTES - total) throw new IOException("public_replay_total_limit"); total += bytes; }
        /**
         * Keeps the first error: compareAndSet succeeds only while failure is null, and the loop
         * ends as soon as any error is stored. Disconnecting every active connection lets stuck
         * workers reach check and stop.
         */
        void fail(IOException error) { while (!failure.compareAndSet(null, error) && failure.get() == null) {} for (HttpURLConnection item : active) item.disconnect(); }
    }

    /** One prefetch worker: claims positions with getAndIncrement, so each URL is fetched once. */
    static void startPrefetchWorker(AtomicInteger index, List<String> urls, Budget budget, String cacheKey,
            AtomicBoolean cancelled, File directory, String[] paths, Set<HttpURLConnection> active) {
        try {
            while (true) {
                // getAndIncrement hands each position to exactly one worker; a position past the
                // end stops this worker.
                int position = index.getAndIncrement();
                if (position >= urls.size()) return;
                budget.check();
                String url = urls.get(position);
                // A cache hit skips the network, but its bytes still count against the total
                // budget.
                byte[] shared = SHARED_FRAMES.get(cacheKey, url, cancelled);
                if (shared != null) {
                    budget.consume(shared.length);
                    // Files are named by position with six digits, such as 000012.png, whatever
                    // the image format, so paths lines up with urls.
                    File target = new File(directory, String.format(java.util.Locale.US, "%06d.png", position));
                    try (OutputStream output = new FileOutputStream(target)) { output.write(shared); budget.check(); }
                    paths[position] = target.getAbsolutePath();
                    continue;
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                active.add(connection);
                try {
                    // Redirects are not followed, so a 3xx response fails the 200 check below.
                    connection.setInstanceFollowRedirects(false);
                    // Each timeout is recomputed from the shared deadline just before it applies.
                    connection.setConnectTimeout(budget.check()); connection.setReadTimeout(budget.check()); connection.connect(); connection.setReadTimeout(budget.check());
                    if (connection.getResponseCode() != 200) throw new IOException("public_frame_unavailable");
                    budget.check();
                    // A declared length over the cap fails before any body is read; an absent
                    // length of -1 passes and is capped while reading.
                    if (connection.getContentLengthLong() > MAX_FRAME_BYTES) throw new IOException("public_frame_too_large");
                    File target = new File(directory, String.format(java.util.Locale.US, "%06d.png", position));
                    ByteArrayOutputStream cached = cacheKey == null ? null : new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        long bytes = 0;
                        while (true) {
                            connection.setReadTimeout(budget.check());
                            int count = input.read(buffer); budget.check(); if (count < 0) { if (bytes == 0) throw new IOException("empty_public_frame"); break; } bytes += count;
                            if (bytes > MAX_FRAME_BYTES) throw new IOException("public_frame_too_large");
                            budget.consume(count); output.write(buffer, 0, count);
                            // Once a frame exceeds the cache's per-item limit, the in-memory copy
                            // is dropped, while the file write goes on.
                            if (cached != null) { if (bytes > SHARED_FRAMES.itemLimit) cached = null; else cached.write(buffer, 0, count); }
                        }
                    }
                    budget.check();
                    // Only a complete frame is offered to the cache, and put still refuses URLs
                    // not pinned by a revision or content hash.
                    if (cached != null) SHARED_FRAMES.put(cacheKey, url, cached.toByteArray(), cancelled);
                    paths[position] = target.getAbsolutePath();
                } finally {
                    // The connection leaves the active set whether or not the frame succeeded.
                    active.remove(connection);
                    connection.disconnect();
                }
            }
        } catch (IOException | RuntimeException error) {
            // Any error is recorded in the budget, with runtime errors wrapped in IOException, and
            // this worker ends; the other workers stop at their next check.
            budget.fail(error instanceof IOException ? (IOException) error : new IOException(error));
        }
    }

    /**
     * Uses no shared cache.
     */
    public static List<String> prefetch(List<String> urls, File directory, AtomicBoolean cancelled) throws IOException {
        return prefetch(urls, directory, cancelled, null);
    }

    /**
     * Uses the 45-second maximum as the timeout.
     */
    public static List<String> prefetch(List<String> urls, File directory, AtomicBoolean cancelled, String cacheKey) throws IOException {
        return prefetch(urls, directory, cancelled, cacheKey, 45_000L);
    }

    /**
     * Uses four threads by default.
     */
    public static List<String> prefetch(List<String> urls, File directory, AtomicBoolean cancelled, String cacheKey, long timeoutMillis) throws IOException { return prefetch(urls, directory, cancelled, cacheKey, timeoutMillis, 4); }
    /**
     * Downloads urls into directory in parallel and returns the absolute file paths in URL order.
     * The timeout is clamped to 1..45000 ms and the thread count to 1..6, never more than the
     * number of URLs. Example: three URLs with four configured threads start three threads. An
     * empty list starts no thread and returns an empty list.
     */
    public static List<String> prefetch(List<String> urls, File directory, AtomicBoolean cancelled, String cacheKey, long timeoutMillis, int configuredThreads) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1, Math.min(45_000, timeoutMillis)));
        String[] paths = new String[urls.size()];
        AtomicInteger index = new AtomicInteger();
        AtomicReference<IOException> failure = new AtomicReference<>();
        ConcurrentHashMap.KeySetView<HttpURLConnection, Boolean> active = ConcurrentHashMap.newKeySet();
        Budget budget = new Budget(failure, deadline, cancelled, active);
        // Every thread runs this single instance, which is built over the shared index, paths and
        // budget.
        Runnable worker = new CustomPetActionRunnable(index, urls, budget, cacheKey, cancelled, directory, paths, active);
        List<Thread> threads = new ArrayList<>();
        boolean interrupted = false;
        try {
            budget.check();
            for (int i = 0; i < Math.min(Math.max(1, Math.min(6, configuredThreads)), urls.size()); i += 1) {
                // If a thread cannot start, the failure is recorded and no more threads are
                // started; threads already running stop at their next check.
                try { Thread thread = new Thread(worker, "ami-public-frame-" + i); threads.add(thread); thread.start(); }
                catch (RuntimeException error) { budget.fail(new IOException("public_frame_worker_start_failed", error)); break; }
            }
            for (Thread thread : threads) {
                // Joins in 100 ms steps so the deadline and cancellation apply while a worker
                // blocks. An interrupt is recorded as a failure and restored in finally instead of
                // abandoning the join. That way no worker is still writing when the directory is
                // deleted.
                while (thread.isAlive()) {
                    try { thread.join(100); if (thread.isAlive()) budget.check(); }
                    catch (InterruptedException error) { interrupted = true; budget.fail(new IOException("public_replay_interrupted", error)); }
                    catch (IOException error) { budget.fail(error); }
                }
            }
            // The first recorded failure is thrown only after every thread has ended.
            if (failure.get() != null) throw failure.get();
            budget.check();
            return Arrays.asList(paths);
        } catch (IOException | RuntimeException error) {
            // Any error removes the partial files and the directory before rethrowing.
            deleteCache(directory); throw error;
        } finally { if (interrupted) Thread.currentThread().interrupt(); }
    }

    /**
     * Deletes the regular files directly inside directory, then the directory itself. A
     * subdirectory makes that last delete fail, and delete results are not checked.
     */
    public static void deleteCache(File directory) {
        if (directory == null) return; File[] files = directory.listFiles();
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
        directory.delete();
    }

    /**
     * Makes a uniquely named empty directory under base by creating a temporary file and replacing
     * it with a directory of the same name.
     */
    public static File createReplayDirectory(File base) throws IOException {
        if (!base.isDirectory() && !base.mkdirs()) throw new IOException("Replay cache unavailable");
        File temporary = File.createTempFile("public_replay_", ".cache", base);
        if (!temporary.delete() || !temporary.mkdir()) throw new IOException("Replay cache allocation failed");
        return temporary;
    }

    /**
     * True only when alive, attached and running all hold and each pair matches: requested with
     * active, completed with latest, and cancelled with version.
     */
    public static boolean current(long requested, long active, long completed, long latest, long cancelled, long version, boolean alive, boolean attached, boolean running) {
        return alive && attached && running && requested == active && completed == latest && cancelled == version;
    }


    /**
     * LRU cache of frame bytes, bounded by a total byte budget and keyed by cacheKey plus URL;
     * every access is synchronized on the instance.
     */
    public static final class FrameBytes {
        private final long limit;
        private final int itemLimit;
        private long used;
        /**
         * Access order (true) makes iteration start at the least recently read or written entry,
         * which put evicts first.
         */
        private final LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>(16, .75f, true);
        public FrameBytes(long limit, int itemLimit) { this.limit = limit; this.itemLimit = itemLimit; }
        // Only gallery URLs pinned by a revision or a single content hash are cacheable.
        private String key(String cacheKey, String url) {
            // Returns cacheKey, a newline and the URL, or null when the URL is not cacheable. An
            // http or https URL with a host, and with no user info or fragment, qualifies in one
            // of two ways. Either the whole query is revision=N, with N positive and without a
            // leading zero, on a gallery file path already in normal form. Or the query has no
            // revision item and exactly one content_hash of 64 hex digits. Example: ?revision=03
            // fails both tests.
            if (cacheKey == null || cacheKey.isEmpty() || url == null) return null;
            try {
                URI uri = new URI(url);
                if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawFragment() != null) return null;
                String query = uri.getRawQuery();
                if (query == null) return null;
                if (query.matches("revision=[1-9][0-9]*")) {
                    String path = uri.getRawPath();
                    return path != null && path.matches("(?:/staging)?/v1/gallery/pet/[A-Za-z0-9_-]+/file/(?:[A-Za-z0-9_-]+/)*[A-Za-z0-9_-]+\\.(?:png|webp|jpg|jpeg)") && path.equals(uri.normalize().getRawPath()) ? cacheKey + "\n" + url : null;
                }
                for (String item : query.split("&")) if (item.startsWith("revision=")) return null;
                int hashes = 0;
                for (String item : query.split("&")) { if (item.startsWith("content_hash=")) { if (!item.matches("content_hash=[a-fA-F0-9]{64}")) return null; hashes += 1; } }
                return hashes == 1 ? cacheKey + "\n" + url : null;
            } catch (URISyntaxException ignored) { return null; }
        }
        public synchronized byte[] get(String cacheKey, String url, AtomicBoolean cancelled) {
            if (cancelled.get()) return null;
            String key = key(cacheKey, url);
            byte[] value = key == null ? null : entries.get(key);
            // Returns a copy, so callers cannot change the cached array.
            return value == null ? null : value.clone();
        }
        public synchronized void put(String cacheKey, String url, byte[] value, AtomicBoolean cancelled) {
            String key = key(cacheKey, url);
            // Nothing is stored after cancellation, and neither is a value that is empty or larger
            // than the item limit or the whole budget.
            if (key == null || cancelled.get() || value == null || value.length == 0 || value.length > itemLimit || value.length > limit) return;
            // Replacing a key first gives its old size back to the budget.
            byte[] previous = entries.remove(key);
            if (previous != null) used -= previous.length;
            // Evicts least recently used entries until the new value fits. Example: with a 16 MiB
            // limit, 15.5 MiB used and a 1 MiB value, entries go oldest first until used is at
            // most 15 MiB.
            while (used + value.length > limit && !entries.isEmpty()) { String oldest = entries.keySet().iterator().next(); used -= entries.remove(oldest).length; }
            // Stores a copy, so later changes to the caller's array do not reach the cache.
            entries.put(key, value.clone()); used += value.length;
        }
        public synchronized long used() { return used; }
    }
}
