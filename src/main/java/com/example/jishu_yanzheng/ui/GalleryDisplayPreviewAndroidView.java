/*
 * Builds and drives a gallery preview screen: bind() fills three LinearLayouts with tappable tiles
 * for preview rows and root images, and tracks which tiles are really on screen so that only those
 * fetch thumbnails. Requests for a bitmap are grouped under a version-qualified key, queued in
 * GalleryPreviewWork, and handed one at a time to a single-thread loader that downloads into a
 * bounded disk cache, decodes a downsampled bitmap and posts the result back to the main thread.
 * Each main-thread step checks an epoch from work.reset() plus a playback token, so results for an
 * older bind, a closed view or a superseded click are dropped and recycled. Decoded bitmaps sit in
 * an access-ordered cache capped by bytes and count, and frames of a playing sequence are pinned
 * against eviction; close() shuts the loader down, and its terminated hook deletes cached files
 * and releases the disk lease.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.h_2;

import com.example.jishu_yanzheng.config.UserSessionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class GalleryDisplayPreviewAndroidView implements AutoCloseable {
    /**
     * Shifts by 20 give MiB: a 32 MiB bitmap cap and a 64 MiB disk budget; the next line gives 8
     * MiB per downloaded file and a 1 MiB cap per decoded bitmap.
     */
    private static final long BITMAP_LIMIT = 32L << 20, DISK_LIMIT = 64L << 20;
    private static final long FILE_LIMIT = 8L << 20, DECODE_RESERVE = 1L << 20;
    public static final class CachedFile {
        final File directory; final String path; final long bytes;
        public CachedFile(File d, String p, long s) { this.directory = d; path = p; bytes = s; }
    }
    public static final class Request {
        final ImageView target; final TextView state; final long epoch; final int token; final Runnable done;
        public Request(ImageView t, TextView s, long e, int k, Runnable r) { target = t; state = s; epoch = e; token = k; done = r; }
    }
    public static final class Slot {
        final ImageView image; final View card; final String url; final TextView label; final GalleryDisplayPreview.Row row; boolean failed;
        public Slot(ImageView i, View c, String u, TextView l, GalleryDisplayPreview.Row r) { image = i; card = c; url = u; label = l; row = r; }
    }
    private final Context context; private final BooleanSupplier currentPage; private final String frameScope;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker with a queue of one and AbortPolicy, so execute() throws
     * RejectedExecutionException rather than blocking when a task is running and another is
     * queued; pump() handles that case.
     */
    private final ThreadPoolExecutor loader = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.AbortPolicy()) {
        // Runs once the executor has shut down and no task is left, so no load() can still touch
        // files; the lease is released only when nothing is left on disk or reserved, and a failed
        // release marks the disk blocked.
        @Override protected void terminated() {
            clearFiles();
            if (diskLease != null && files.isEmpty() && disk.used() == 0 && disk.reserved() == 0
                    && !GalleryPreviewDisk.releaseLease(diskLease)) diskBlocked = true;
        }
    };
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Not final: each bind swaps in a fresh flag after setting the old one, and pump() hands the
     * current instance to the worker, so a load started by an earlier bind still sees its own flag
     * set.
     */
    private AtomicBoolean bindCancelled = new AtomicBoolean();
    private final GalleryPreviewWork work = new GalleryPreviewWork();
    private final GalleryPreviewWork.Budget disk = new GalleryPreviewWork.Budget(DISK_LIMIT);
    /**
     * Access order is true, so iteration starts at the least recently used file; file() evicts
     * from that end.
     */
    private final LinkedHashMap<String, CachedFile> files = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * diskBlocked is written on the loader thread and read by diagnostics() on the main thread,
     * hence volatile; once set, file() refuses every later download.
     */
    private File diskLease; private volatile boolean diskBlocked;
    /**
     * Also access-ordered, so evictBitmaps() removes the least recently used unpinned bitmap
     * first.
     */
    private final LinkedHashMap<String, Bitmap> bitmaps = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Which cache key each ImageView currently draws; visible() compares against it to skip
     * reloading, and removeBitmap() uses it to blank views before recycling.
     */
    private final Map<ImageView, String> displayed = new LinkedHashMap<>();
    private final Map<String, List<Request>> requests = new LinkedHashMap<>();
    private final Set<String> pinnedFrames = new HashSet<>();
    private final List<Slot> slots = new ArrayList<>();
    private GalleryPreviewSequence sequence; private ImageView sequenceHero; private TextView sequenceState;
    private int sequenceToken; private long sequenceEpoch; private long bitmapBytes;
    private volatile long peakDiskBytes; private long peakBitmapBytes;
    private final Runnable tick = new GalleryViewRunnable(this, 1);
    private boolean workerBusy;
    private String version; private Object selectedScope;
    private View observed; private int playback;
    private String reportedViewport;
    private final ViewTreeObserver.OnScrollChangedListener scroll = this::visible;
    private final ViewTreeObserver.OnGlobalLayoutListener layout = this::visible;

    /**
     * frameScope is computed once here from the session's user id and generation and is passed to
     * every prefetch this instance makes.
     */
    public GalleryDisplayPreviewAndroidView(Context context, BooleanSupplier currentPage) {
        this.context = context; this.currentPage = currentPage;
        frameScope = "https://gallery.example\n"
                + UserSessionManager.getInstance().getUserId() + "\n"
                + UserSessionManager.getInstance().getGeneration();
    }

    public void bind(GalleryDisplayPreview preview, LinearLayout rootImages, LinearLayout actions,
              LinearLayout expressions, ImageView hero,
              TextView state, TextView actionStatus, TextView expressionStatus) {
        mainThread();
        // A closed view or one no longer on the current page ignores the bind completely, leaving
        // its old views as they are.
        if (closed.get() || !currentPage.getAsBoolean()) return;
        // Cancel the previous bind's load; its late results are dropped by the epoch checks.
        bindCancelled.set(true); bindCancelled = new AtomicBoolean();
        stopSequence();
        // reset() yields a new epoch and playback++ outdates every pending click, so any request
        // or completion from before this point fails fresh() or current().
        long epoch = work.reset(); playback++; requests.clear(); slots.clear();
        detach(); clearBitmaps(); version = preview.version; selectedScope = null;
        reportedViewport = null;
        rootImages.removeAllViews(); actions.removeAllViews(); expressions.removeAllViews();
        hero.setImageDrawable(null);
        state.setVisibility(View.VISIBLE);
        state.setText(preview.state.equals("ready")
                ? "公开预览 · 形象 " + GalleryDisplayPreview.countLabel(preview.contents.images)
                : preview.loadingLabel());
        actionStatus.setText("动作 " + GalleryDisplayPreview.countLabel(preview.contents.actions));
        expressionStatus.setText("表情 " + GalleryDisplayPreview.countLabel(preview.contents.expressions));
        // When not ready only the status texts are set; no tiles, listeners or loads are created.
        if (!preview.state.equals("ready")) return;
        // The first appearance row that is not excluded and has a scope becomes the initial filter
        // scope.
        for (GalleryDisplayPreview.Row r : preview.rows) {
            if (r.kind.equals("appearance") && !r.status.equals("excluded") && r.scope != null) {
                selectedScope = r.scope; break;
            }
        }
        for (GalleryDisplayPreview.Row r : preview.rows) {
            if (r.status.equals("excluded")) continue;
            // Any kind other than appearance or action goes to the expressions layout.
            LinearLayout parent = r.kind.equals("appearance") ? rootImages
                    : r.kind.equals("action") ? actions : expressions;
            LinearLayout card = new LinearLayout(context); card.setOrientation(LinearLayout.VERTICAL);
            ImageView image = image(); card.addView(image, new LinearLayout.LayoutParams(tileSize(), tileSize()));
            TextView label = new TextView(context);
            boolean dynamic = r.kind.equals("expression") && !GalleryDisplayPreviewRenderer.staticExpression(r);
            label.setText((r.references.isEmpty() ? r.kind : r.references.get(0))
                    + (r.playable ? "" : " · 资源待确认") + (r.scope == null ? " · 未知归属分组" : "")
                    + (dynamic ? " · 动画预览未验证" : ""));
            card.addView(label); parent.addView(card);
            // Non-playable rows get a null url, so visible() never loads a thumbnail for them.
            Slot item = new Slot(image, card, r.playable ? r.thumbUrl : null, label, r); slots.add(item);
            card.setOnClickListener(v -> {
                if (!fresh(epoch)) return;
                // Taking a new token before starting makes any still-running playback or hero
                // request from an earlier tap stale; clearing failed lets the tile retry its
                // thumbnail.
                int token = ++playback; stopSequence(); item.failed = false;
                if (r.kind.equals("appearance")) { selectedScope = r.scope; filter(); }
                if (r.playable) {
                    hero.setImageDrawable(null); displayed.remove(hero);
                    try {
                        // The sink routes a single image to the hero with this tap's token, and a
                        // frame list to showFrames(); the supplier passed in ties the renderer to
                        // this bind's epoch.
                        GalleryDisplayPreviewRenderer.show(preview, r, preview.version,
                                new ConditionalBooleanSupplier(this, epoch, 0), new GalleryDisplayPreviewRenderer.Sink() {
                                    public void image(String url, String reference) {
                                        request(url, hero, state, token, true, null);
                                    }
                                    public void frames(List<String> urls, List<Integer> holds) {
                                        showFrames(urls, holds, hero, state, token, epoch);
                                    }
                                    public void unavailable(String type, String code) {
                                        state.setText("动画或资源预览尚未验证");
                                    }
                                });
                    } catch (IOException e) { if (fresh(epoch)) state.setText("公开版本已变化，请刷新"); }
                    visible();
                }
            });
        }
        // The LinkedHashSet drops duplicate root image urls and keeps their first order.
        for (String url : new LinkedHashSet<>(preview.rootImages)) {
            ImageView image = image(); image.setContentDescription("原包静态预览，不增加形象计数");
            rootImages.addView(image, new LinearLayout.LayoutParams(tileSize(), tileSize()));
            TextView label = new TextView(context); label.setText("原包静态图"); rootImages.addView(label);
            // Root images have no row, so filter() never hides them, and the image itself acts as
            // the card for visibility checks.
            Slot item = new Slot(image, image, url, label, null); slots.add(item);
            image.setOnClickListener(v -> {
                if (!fresh(epoch)) return;
                stopSequence(); item.failed = false;
                request(url, hero, state, ++playback, true, null); visible();
            });
        }
        // Remembered so detach() can remove both listeners on the next bind or on close.
        observed = rootImages;
        rootImages.getViewTreeObserver().addOnScrollChangedListener(scroll);
        rootImages.getViewTreeObserver().addOnGlobalLayoutListener(layout);
        filter(); visible();
    }

    @Override public void close() {
        mainThread();
        // compareAndSet makes close idempotent; only the first call cleans up.
        if (!closed.compareAndSet(false, true)) return;
        bindCancelled.set(true);
        stopSequence(); work.reset(); playback++; requests.clear(); slots.clear();
        // shutdown() lets a running load finish; its result is recycled by complete() because
        // fresh() now fails, and terminated() then deletes the files.
        detach(); clearBitmaps(); loader.shutdown();
    }

    public long[] diagnostics() {
        // Order: disk used, disk reserved, bitmap bytes, peak disk, peak bitmap, disk blocked as 0
        // or 1, pending work, worker busy as 0 or 1, pinned frame count.
        mainThread(); return new long[] {disk.used(), disk.reserved(), bitmapBytes,
                peakDiskBytes, peakBitmapBytes, diskBlocked ? 1 : 0, work.pending(),
                workerBusy ? 1 : 0, pinnedFrames.size()};
    }
    private void mainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("preview_main_thread");
    }
    private boolean fresh(long epoch) { return !closed.get() && work.current(epoch) && currentPage.getAsBoolean(); }
    /**
     * A negative token marks a thumbnail request that no click owns; any other token must match
     * the latest playback.
     */
    private boolean current(Request r) { return fresh(r.epoch) && (r.token < 0 || r.token == playback); }
    private void filter() {
        for (Slot s : slots) if (s.row != null && !s.row.kind.equals("appearance"))
            s.card.setVisibility(GalleryDisplayPreviewRenderer.inScope(s.row, selectedScope)
                    ? View.VISIBLE : View.GONE);
        visible();
    }
    private void visible() {
        // Called on scroll and layout too, so it does nothing once the bind is stale or the page
        // is gone.
        if (!fresh(work.epoch())) return;
        Rect dom = new Rect();
        HashSet<ImageView> active = new HashSet<>();
        // A tile counts as active only if it has a url, has not failed, its card is visible and
        // the image has a non-empty on-screen rectangle.
        for (Slot s : slots) if (s.url != null && !s.failed && s.card.getVisibility() == View.VISIBLE
                && s.image.isShown() && s.image.getGlobalVisibleRect(dom)
                && dom.width() > 0 && dom.height() > 0) active.add(s.image);
        for (Iterator<Map.Entry<String, List<Request>>> it = requests.entrySet().iterator(); it.hasNext();) {
            List<Request> list = it.next().getValue();
            // GalleryRequestFilter is given the active set, and emptied key lists are removed so
            // the next line can drop their queued work.
            list.removeIf(new GalleryRequestFilter(this, active, 0));
            if (list.isEmpty()) it.remove();
        }
        work.retainWaiting(requests.keySet());
        // Thumbnails use token -1 so they survive clicks, and are re-requested only when the view
        // does not already show that key.
        for (Slot s : slots) if (active.contains(s.image) && !key(s.url).equals(displayed.get(s.image)))
            request(s.url, s.image, s.label, -1, true, null);
        reportVisibleReady();
    }
    private void request(String url, ImageView target, TextView text, int token, boolean urgent, Runnable done) {
        long epoch = work.epoch(); if (!fresh(epoch)) return;
        String key = key(url); Request r = new Request(target, text, epoch, token, done);
        // A cached bitmap is shown at once, with no queueing and no worker.
        Bitmap cached = bitmaps.get(key); if (cached != null) { show(key, cached, r); return; }
        List<Request> waiters = requests.get(key);
        if (waiters == null) { waiters = new ArrayList<>(); requests.put(key, waiters); }
        // A target waits for at most one bitmap: an earlier request for the same view under this
        // key is replaced.
        waiters.removeIf(new FilterPredicate(target, 0)); waiters.add(r);
        // When the work queue refuses the key, every waiter for it is dropped and the requesting
        // view's text reports the bound.
        if (!work.offer(key, urgent)) { requests.remove(key); text.setText("预览资源超过有界显示范围"); return; }
        pump();
    }
    private void pump() {
        // At most one load is in flight; each completion calls pump() again to start the next key.
        if (workerBusy || !fresh(work.epoch())) return;
        String key = work.take(); if (key == null) return;
        long epoch = work.epoch(); AtomicBoolean cancelled = bindCancelled;
        // Room for one worst-case decode is freed before the worker starts, so a 1 MiB result
        // always fits under the 32 MiB cap; the peak includes that reserve.
        evictBitmaps(DECODE_RESERVE); peakBitmapBytes = Math.max(peakBitmapBytes, bitmapBytes + DECODE_RESERVE);
        workerBusy = true;
        try {
            loader.execute(new ImportPackageRunnable(this, key, epoch, cancelled));
        } catch (RejectedExecutionException ignored) {
            // On rejection the key is finished and, if still fresh, re-offered as urgent with a
            // follow-up posted 50 ms later instead of being lost.
            workerBusy = false; work.finish(epoch, key);
            if (fresh(epoch)) { work.offer(key, true); main.postDelayed(new GalleryViewRunnable(this, 3), 50); }
        }
    }
    /**
     * Runs on the loader thread; it always posts exactly one complete() for the key, whether it
     * succeeds, fails or is cancelled.
     */
    private void load(String key, long epoch, AtomicBoolean cancelled) {
        long started = SystemClock.uptimeMillis();
        Bitmap bitmap = null; String error = null;
        try {
            if (closed.get() || cancelled.get()) throw new IOException("cancelled");
            String path = file(key, cancelled);
            if (closed.get() || cancelled.get()) throw new IOException("cancelled");
            BitmapFactory.Options info = new BitmapFactory.Options(); info.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, info);
            // The bounds pass rejects empty images and anything above 16,777,216 pixels, e.g.
            // anything larger than 4096 by 4096, before any pixels are decoded.
            if (info.outWidth <= 0 || info.outHeight <= 0 || (long) info.outWidth * info.outHeight > 16_777_216L)
                throw new IOException("bitmap_bounds");
            BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inSampleSize = 1;
            // Doubles the sample size until both rounded-up dimensions are at most 512: for 3000
            // by 2000 it goes 1, 2, 4, 8, giving 375 by 250.
            while (((info.outWidth + opts.inSampleSize - 1) / opts.inSampleSize) > 512
                    || ((info.outHeight + opts.inSampleSize - 1) / opts.inSampleSize) > 512) opts.inSampleSize *= 2;
            bitmap = BitmapFactory.decodeFile(path, opts);
            // A 512 by 512 ARGB_8888 result is exactly 1,048,576 bytes, which still passes since
            // only sizes above the reserve fail.
            if (bitmap == null || bitmap.getAllocationByteCount() > DECODE_RESERVE)
                throw new IOException("bitmap_decode_budget");
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            // An oversized bitmap is kept here and recycled by complete() on the main thread.
            error = "公开预览加载失败";
        } finally {
            // Cancellation recycles the result here and deletes the downloaded files from the
            // worker thread, before the main thread sees anything.
            if (closed.get() || cancelled.get()) { if (bitmap != null) bitmap.recycle(); bitmap = null; clearFiles(); }
            Log.d("PetLatency", "display_resource_ready elapsed_ms="
                    + (SystemClock.uptimeMillis() - started) + " success=" + (error == null)
                    + " cancelled=" + (closed.get() || cancelled.get()));
            Bitmap result = bitmap; String failure = error;
            // Result and error are copied into effectively final locals so the lambda can capture
            // them.
            main.post(() -> complete(key, epoch, result, failure));
        }
    }
    private void complete(String key, long epoch, Bitmap bitmap, String error) {
        mainThread();
        boolean wanted = false;
        // Cleared first so each exit path's pump() can start the next key.
        workerBusy = false;
        // finish() failing means the work queue no longer expects this key for that epoch;
        // together with a stale epoch, the bitmap is recycled and never cached.
        if (!work.finish(epoch, key) || !fresh(epoch)) {
            if (bitmap != null) bitmap.recycle();
            pump(); return;
        }
        List<Request> waiters = requests.remove(key);
        // Only current requests count; a result no one still wants is not cached.
        if (waiters != null) for (Request r : waiters) if (current(r)) wanted = true;
        if (!wanted) { if (bitmap != null) bitmap.recycle(); pump(); return; }
        if (bitmap != null && error == null) {
            // Evicts before inserting so bytes stay under the cap; evictBitmaps throws if only
            // pinned frames are left to evict.
            evictBitmaps(bitmap.getAllocationByteCount());
            bitmaps.put(key, bitmap); bitmapBytes += bitmap.getAllocationByteCount();
            for (Request r : waiters) if (current(r)) show(key, bitmap, r);
        } else {
            if (bitmap != null) bitmap.recycle();
            // Once the first current playback request fails, playback++ makes later playback
            // waiters in this loop stale, so only thumbnail waiters still get the error text.
            for (Request r : waiters) if (current(r)) {
                r.state.setText(error == null ? "公开预览待确认" : error);
                // A failed frame of a played sequence ends that playback.
                if (r.token >= 0) { stopSequence(); playback++; }
                // Failed tiles are skipped by visible() until a tap clears the flag, which stops
                // retry loops on scroll.
                for (Slot s : slots) if (s.image == r.target) s.failed = true;
            }
        }
        pump();
        // A follow-up is posted after the pump so it runs once the current main-thread work ends.
        main.post(new GalleryViewRunnable(this, 2));
    }
    /**
     * Runs only on the loader thread; returns the path of the downloaded file for the key, reusing
     * an earlier download when present.
     */
    private String file(String key, AtomicBoolean cancelled) throws IOException {
        if (diskBlocked) throw new IOException("disk_cleanup_unresolved");
        File root = new File(context.getCacheDir().getCanonicalFile(), "public_display_preview_v4");
        if (diskLease == null) diskLease = GalleryPreviewDisk.acquireLease(root);
        CachedFile ready = files.get(key); if (ready != null) return ready.path;
        // Evicts least recently used files until fewer than 128 remain and an 8 MiB reservation
        // succeeds; an empty map with no room fails the load.
        while (files.size() >= 128 || !disk.reserve(FILE_LIMIT)) {
            if (files.isEmpty()) throw new IOException("disk_budget");
            String k = files.keySet().iterator().next();
            CachedFile f = files.get(k);
            // A file that cannot be deleted stays charged, so the disk is blocked rather than let
            // the budget count space that is not free.
            if (!GalleryPreviewDisk.deleteCharged(f.directory, f.bytes, disk)) {
                diskBlocked = true; throw new IOException("disk_cleanup_unresolved");
            }
            files.remove(k);
        }
        peakDiskBytes = Math.max(peakDiskBytes, disk.used() + disk.reserved());
        File d = null;
        try {
            if (closed.get() || cancelled.get()) throw new IOException("cancelled");
            d = GalleryLegacyReplay.createReplayDirectory(root);
            // Keys are "<version>\n<url>"; only the url is fetched.
            List<String> out = GalleryLegacyReplay.prefetch(Collections.singletonList(
                    key.substring(key.indexOf('\n') + 1)), d, cancelled, frameScope);
            // Only the first path of the single-url prefetch is used.
            long size = new File(out.get(0)).length();
            if (size > FILE_LIMIT || closed.get() || cancelled.get()) throw new IOException("cancelled_or_budget");
            // Turns the 8 MiB reservation into a charge of the real size.
            disk.settle(FILE_LIMIT, size);
            files.put(key, new CachedFile(d, out.get(0), size)); return out.get(0);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            // A directory that cannot be deleted keeps a full 8 MiB charge and stays in files
            // under a recovery key with no path, so clearFiles() and eviction retry it later.
            if (d != null && !GalleryPreviewDisk.deleteOwned(d)) {
                disk.settle(FILE_LIMIT, FILE_LIMIT); diskBlocked = true;
                files.put("recovery:" + d.getName(), new CachedFile(d, null, FILE_LIMIT));
            } else disk.settle(FILE_LIMIT, 0);
            throw e;
        }
    }
    private void show(String key, Bitmap bitmap, Request r) {
        // The same staleness rule as current(); a sequence prefetch has a null target and only
        // runs its done callback.
        if (!fresh(r.epoch) || (r.token >= 0 && r.token != playback)) return;
        if (r.target != null) {
            r.target.setImageBitmap(bitmap);
            displayed.put(r.target, key);
        }
        reportVisibleReady();
        if (r.done != null) r.done.run();
    }
    /**
     * Reports only when every on-screen tile already draws its current thumbnail; it returns at
     * the first visible tile still waiting.
     */
    private void reportVisibleReady() {
        Rect dom = new Rect(); StringBuilder visible = new StringBuilder(); int count = 0; int index = 0;
        for (Slot slot : slots) {
            int current = index++;
            if (slot.url == null || slot.card.getVisibility() != View.VISIBLE || !slot.image.isShown()
                    || !slot.image.getGlobalVisibleRect(dom) || dom.width() <= 0 || dom.height() <= 0) continue;
            count++; if (!key(slot.url).equals(displayed.get(slot.image))) return;
            // The viewport is the list of visible slot indices, e.g. "0,2,3," when slots 0, 2 and
            // 3 are on screen.
            visible.append(current).append(',');
        }
        String viewport = visible.toString();
        // An unchanged viewport is not reported twice, and an empty screen is never reported.
        if (count == 0 || viewport.equals(reportedViewport)) return;
        reportedViewport = viewport;
        long epoch = work.epoch();
        int bound = count;
        // Posted so logVisibleReady() can check that the viewport still matches and the epoch is
        // still fresh before logging.
        main.post(new PreviewTaskRunnable(this, epoch, viewport, bound));
    }
    private void showFrames(List<String> urls, List<Integer> holds, ImageView target,
                            TextView text, int token, long epoch) {
        // Any earlier sequence is stopped first, so its pinned frames are released before new ones
        // are pinned.
        stopSequence(); sequence = new GalleryPreviewSequence(urls, holds); sequenceHero = target;
        sequenceState = text; sequenceToken = token; sequenceEpoch = epoch; refillWindow(); main.post(tick);
    }
    /**
     * Pins exactly the keys in the sequence's current window, frees bitmaps that left it, and
     * requests any window frame not yet decoded.
     */
    private void refillWindow() {
        GalleryPreviewSequence p = sequence; if (p == null) return;
        HashSet<String> needed = new HashSet<>();
        for (int i : p.window()) needed.add(key(p.urls.get(i)));
        HashSet<String> old = new HashSet<>(pinnedFrames); pinnedFrames.clear();
        pinnedFrames.addAll(needed);
        for (String k : old) if (!needed.contains(k)) removeBitmap(k);
        // Frame requests carry no target and use the sequence token, so a new tap makes them
        // stale; the done runnable runs each time a frame arrives.
        for (int i : p.window()) { String u = p.urls.get(i); if (!bitmaps.containsKey(key(u))) request(u, null, sequenceState, sequenceToken, true, new GalleryViewRunnable(this, 0)); }
    }
    private void tick() {
        // Removing pending callbacks first means a tick is never queued twice.
        main.removeCallbacks(tick); GalleryPreviewSequence p = sequence;
        // A stale epoch or a newer playback ends the sequence and frees its pinned frames.
        if (p == null || !fresh(sequenceEpoch) || sequenceToken != playback) { stopSequence(); return; }
        String nextUrl = p.urls.get(p.nextIndex()); boolean ready = bitmaps.containsKey(key(nextUrl));
        // advance() is told whether the next frame is decoded, and the shown frame changes only
        // when it returns true.
        if (p.advance(SystemClock.uptimeMillis(), ready)) {
            String current = p.urls.get(p.index());
            show(key(current), bitmaps.get(key(current)), new Request(sequenceHero, sequenceState,
                    sequenceEpoch, sequenceToken, null));
            sequenceState.setText("公开动作预览");
            refillWindow();
        }
        // While buffering, no tick is scheduled here, so the loop stays paused until tick is
        // posted again.
        if (p.buffering()) sequenceState.setText("动作缓冲中，保持帧顺序");
        else main.postAtTime(tick, p.deadline());
    }
    private void evictBitmaps(long incoming) {
        // Loops until the incoming bytes fit in 32 MiB and fewer than 128 bitmaps are cached, e.g.
        // 31.5 MiB used plus 1 MiB incoming evicts at least one bitmap.
        while ((bitmapBytes + incoming > BITMAP_LIMIT || bitmaps.size() >= 128) && !bitmaps.isEmpty()) {
            String k = null; for (String c : bitmaps.keySet()) if (!pinnedFrames.contains(c)) { k = c; break; }
            // Throws when only pinned frames remain, rather than evicting a frame the running
            // sequence needs.
            if (k == null) throw new IllegalStateException("preview_pinned_budget"); removeBitmap(k);
        }
    }
    private void removeBitmap(String key) {
        Bitmap v = bitmaps.remove(key); if (v == null) return;
        Iterator<Map.Entry<ImageView, String>> iterator = displayed.entrySet().iterator();
        while (iterator.hasNext()) { Map.Entry<ImageView, String> e = iterator.next();
            // Views drawing this key are blanked before the bitmap is recycled, so none of them
            // draws a recycled bitmap.
            if (key.equals(e.getValue())) { e.getKey().setImageDrawable(null); iterator.remove(); } }
        bitmapBytes -= v.getAllocationByteCount(); v.recycle();
    }
    /**
     * Same order as removeBitmap: blank every view first, then recycle every bitmap.
     */
    private void clearBitmaps() { pinnedFrames.clear(); for (ImageView v : displayed.keySet()) v.setImageDrawable(null);
        displayed.clear(); for (Bitmap b : bitmaps.values()) b.recycle(); bitmaps.clear(); bitmapBytes = 0; }
    private void clearFiles() {
        for (Iterator<CachedFile> i = files.values().iterator(); i.hasNext();) {
            // Entries that fail to delete stay in the map so later cleanup can retry them, and
            // they block the disk.
            CachedFile f = i.next(); if (GalleryPreviewDisk.deleteCharged(f.directory, f.bytes, disk)) i.remove();
            else diskBlocked = true;
        }
    }
    private void stopSequence() { main.removeCallbacks(tick); if (sequence != null) sequence.cancel(); sequence = null;
        // Pinned frames serve only the running sequence, so they are removed from the cache too,
        // not just unpinned.
        for (String k : new HashSet<>(pinnedFrames)) removeBitmap(k); pinnedFrames.clear(); sequenceHero = null; sequenceState = null; }
    /**
     * The isAlive check matters because removing listeners from a dead ViewTreeObserver throws
     * IllegalStateException.
     */
    private void detach() { if (observed != null && observed.getViewTreeObserver().isAlive()) {
        observed.getViewTreeObserver().removeOnScrollChangedListener(scroll); observed.getViewTreeObserver().removeOnGlobalLayoutListener(layout); }
        observed = null; }
    private ImageView image() { ImageView v = new ImageView(context); v.setScaleType(ImageView.ScaleType.FIT_CENTER); return v; }
    /**
     * 104 dp in pixels, e.g. 286 at density 2.75 after truncation.
     */
    private int tileSize() { return (int) (104 * context.getResources().getDisplayMetrics().density); }
    /**
     * Prefixing the version means a new preview version never reuses bitmaps or files cached for
     * an older one.
     */
    private String key(String url) { return version + '\n' + url; }

    // The steps the view's dispatchers (GalleryViewRunnable, GalleryPreviewTask, GalleryRequestFilter,
    // FilterPredicate, ConditionalBooleanSupplier, ImportPackageRunnable, PreviewTaskRunnable) name.
    static void postTick(GalleryDisplayPreviewAndroidView view) { view.main.post(view.tick); }
    /**
     * Each static bridge runs its method directly and does no thread check of its own.
     */
    static void runTick(GalleryDisplayPreviewAndroidView view) { view.tick(); }
    static void refreshVisible(GalleryDisplayPreviewAndroidView view) { view.visible(); }
    static void runPump(GalleryDisplayPreviewAndroidView view) { view.pump(); }
    static void completeLoad(GalleryDisplayPreviewAndroidView view, String key, long epoch, Bitmap bitmap, String error) {
        view.complete(key, epoch, bitmap, error);
    }
    static boolean isRetired(GalleryDisplayPreviewAndroidView view, HashSet<ImageView> active, Request r) {
        // Since && binds tighter than ||, a request is retired when stale, when a playback request
        // is superseded, or when a thumbnail's view is no longer active.
        return !view.fresh(r.epoch) || r.token >= 0 && r.token != view.playback || r.token < 0 && !active.contains(r.target);
    }
    /**
     * Compares by identity, so only the very same ImageView matches.
     */
    static boolean isRequestTarget(ImageView target, Request request) { return request.target == target; }
    static boolean isFresh(GalleryDisplayPreviewAndroidView view, long epoch) { return view.fresh(epoch); }
    /**
     * Runs load() on the calling thread; it must not be the main thread, since load() blocks on
     * download and decode.
     */
    static void loadAsync(GalleryDisplayPreviewAndroidView view, String key, long epoch, AtomicBoolean cancelled) {
        view.load(key, epoch, cancelled);
    }
    static void logVisibleReady(GalleryDisplayPreviewAndroidView view, long epoch, String viewport, int count) {
        // Logs only if no newer bind happened and the viewport did not change while the post was
        // queued.
        if (view.fresh(epoch) && viewport.equals(view.reportedViewport))
            Log.d("PetLatency", h_2.builderAroundInt(count, "display_visible_thumbnails_bound count=", " t=")
                    .append(SystemClock.uptimeMillis()).toString());
    }
}
