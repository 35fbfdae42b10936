/*
 * Plays a PetAction frame by frame into one ImageView. The work is split between the main thread
 * and one background decode thread, which share a Session under a single lock. play and stop run
 * on the main thread; play replaces the active session and starts the worker if none is running.
 * The worker decodes the frame at session.index into session.ready. advance, posted to the main
 * Handler with the session as its token, shows that frame, moves the index on and schedules itself
 * after that frame's duration. Finishing a non-looping action, or a failed decode, stops playback
 * and then calls the matching callback outside the lock.
 */
package com.example.jishu_yanzheng.pet;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

import com.example.jishu_yanzheng.utils.PetLogger;

import java.io.InputStream;

public class FrameAnimPlayer {

    public interface Callback {
        void onFinished();
    }

    public interface FailureCallback {
        boolean onFailed();
    }

    /**
     * Frames whose ARGB_8888 size exceeds this limit of 16 MiB are not decoded or handed over
     * ahead of time; the worker holds them back until the display side is waiting for them.
     */
    static final long CACHE_LIMIT_BYTES = 16L * 1024L * 1024L;

    /**
     * Per-play state shared by both threads and guarded by the player's lock. ready holds the
     * decoded frame not yet shown. waiting means advance found no frame, so the worker must post
     * the next advance itself; it starts true so the first decoded frame is shown at once.
     */
    public static final class Session {
        final PetAction action;
        final String name;
        final long startedAt = SystemClock.uptimeMillis();
        boolean firstLogged;
        int index;
        Bitmap ready;
        Throwable failure;
        boolean lastShown;
        boolean waiting = true;
        long cachedBytes;
        long decodeMs;

        public Session(PetAction action) {
            this.action = action;
            // The name is the parent folder of the first frame, so pets/idle/001.png gives idle; a
            // bare file name gives UnknownAction.
            String[] parts = action.getImagePaths()[0].split("/");
            this.name = parts.length > 1 ? parts[parts.length - 2] : "UnknownAction";
        }
    }

    private final ImageView targetImage;
    private final AssetManager assetManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private Session active;
    private Thread worker;
    private Callback callback;
    private FailureCallback failureCallback;

    public FrameAnimPlayer(ImageView imageView) {
        targetImage = imageView;
        assetManager = imageView.getContext().getAssets();
    }

    public void setCallback(Callback callback) { this.callback = callback; }

    public void setFailureCallback(FailureCallback cb) { this.failureCallback = cb; }

    /**
     * Must run on the main thread. A null or frameless action is ignored without stopping the
     * current one. The theoretical total only feeds the log line.
     */
    public void play(PetAction action) {
        requireMainThread();
        if (action == null || action.getImagePaths().length == 0) return;
        stop();
        Session session = new Session(action);
        long totalTheoretical = 0;
        for (int i = 0; i < action.getImagePaths().length; i++) totalTheoretical += action.getFrameDurationMs(i);
        PetLogger.debug("🎬 [动画引擎]", "开始播放: [" + session.name + "] | 帧数: " + action.getImagePaths().length
                + " | 帧间隔: " + action.getIntervalMs() + "ms | 理论耗时: " + totalTheoretical + "ms | 循环: " + action.isLoop());
        synchronized (lock) {
            active = session;
            // The worker exits by itself once no session is active, so a new thread is started
            // only after the previous one has cleared this field.
            if (worker == null) {
                worker = new Thread(this::decodeLoop, "FrameAnimDecode");
                worker.start();
            }
            // Wakes a worker parked in decodeLoop so it picks up the new session.
            lock.notifyAll();
        }
    }

    /**
     * Removes every pending advance posted for the old session, which is their token, and drops
     * its undisplayed frame; the notify lets the worker see that active is null and exit.
     */
    public void stop() {
        requireMainThread();
        synchronized (lock) {
            Session old = active;
            if (old != null) {
                handler.removeCallbacksAndMessages(old);
                old.ready = null;
                old.cachedBytes = 0L;
                active = null;
            }
            lock.notifyAll();
        }
    }

    private void schedule(Session session, long whenMs) {
        handler.postAtTime(() -> advance(session), session, whenMs);
    }

    /**
     * Runs on the main thread. The identity check discards advances for a replaced or stopped
     * session. Callbacks are captured under the lock and fired after it is released, so they may
     * call play or stop again.
     */
    private void advance(Session session) {
        Callback finishCallback = null;
        FailureCallback failureCb = null;
        synchronized (lock) {
            if (active != session) return;
            // lastShown is set once the last frame of a non-looping action has been displayed, so
            // this call comes one frame duration later and ends playback.
            if (session.lastShown) {
                stop();
                finishCallback = callback;
            } else if (session.failure != null) {
                PetLogger.perfWarning("图片加载失败: " + session.action.getImagePaths()[session.index]
                        + " | " + session.failure.getClass().getSimpleName());
                stop();
                failureCb = failureCallback;
            } else {
                Bitmap bmp = session.ready;
                // The worker has not delivered yet, so the session is marked waiting and
                // decodeLoop schedules this method as soon as the frame is ready.
                if (bmp == null) {
                    session.waiting = true;
                    lock.notifyAll();
                    return;
                }
                session.ready = null;
                session.cachedBytes = 0L;
                session.waiting = false;
                // The delay uses the duration of the frame about to be shown, read before the
                // index moves on.
                int delay = Math.max(0, session.action.getFrameDurationMs(session.index));
                targetImage.setImageBitmap(bmp);
                if (!session.firstLogged) {
                    session.firstLogged = true;
                    Log.d("PetLatency", "first_frame_set action=" + session.name
                            + " play_to_set_ms=" + (SystemClock.uptimeMillis() - session.startedAt)
                            + " decode_ms=" + session.decodeMs);
                }
                session.index += 1;
                // Example with 3 frames: after index 2 is shown the index becomes 3, which wraps
                // to 0 when looping and otherwise marks the end.
                if (session.index == session.action.getImagePaths().length) {
                    if (session.action.isLoop()) session.index = 0;
                    else session.lastShown = true;
                }
                schedule(session, SystemClock.uptimeMillis() + delay);
                lock.notifyAll();
            }
        }
        if (finishCallback != null) finishCallback.onFinished();
        if (failureCb != null) failureCb.onFailed();
    }

    /**
     * Worker loop: it sleeps while the active session already has a frame ready, has finished or
     * has failed, then decodes the frame at the index read under the lock. Decoding runs without
     * the lock, so a session change during it is detected afterwards and the result is dropped by
     * continue.
     */
    private void decodeLoop() {
        while (true) {
            try {
                Session session;
                int index;
                synchronized (lock) {
                    while (active != null && (active.ready != null || active.lastShown || active.failure != null)) {
                        lock.wait();
                    }
                    session = active;
                    if (session == null) { worker = null; return; }
                    index = session.index;
                }
                long decodeStart = SystemClock.uptimeMillis();
                Bitmap decoded = null;
                Throwable error = null;
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    bounds.inScaled = false;
                    decode(session.action, index, bounds);
                    // The bounds pass only reads the header. Width times height times 4 bytes
                    // predicts the ARGB_8888 size, so 2048 by 2048 gives exactly 16 MiB and is
                    // still allowed, while negative products are clamped to zero.
                    long bytes = Math.max(0L, (long) bounds.outWidth * bounds.outHeight * 4L);
                    // Frames over the limit wait here until the display side is waiting or the
                    // session changes.
                    synchronized (lock) {
                        while (active == session && bytes > CACHE_LIMIT_BYTES && !session.waiting) lock.wait();
                        if (active != session) continue;
                    }
                    decoded = decodeFrame(session.action, index);
                    // A null bitmap is turned into an error so advance reports it through the
                    // failure path.
                    if (decoded == null) error = new IllegalStateException("Bitmap decode returned null");
                } catch (Exception | OutOfMemoryError failure) {
                    error = failure;
                }
                synchronized (lock) {
                    if (active != session) continue;
                    // The same rule is applied to the real allocation size, which can differ from
                    // the bounds estimate.
                    if (decoded != null && decoded.getAllocationByteCount() > CACHE_LIMIT_BYTES) {
                        while (active == session && !session.waiting) lock.wait();
                        if (active != session) continue;
                    }
                    // Publishes the frame or the error; cachedBytes counts only bitmaps within the
                    // limit.
                    session.ready = decoded;
                    session.cachedBytes = decoded != null && decoded.getAllocationByteCount() <= CACHE_LIMIT_BYTES
                            ? decoded.getAllocationByteCount() : 0L;
                    session.failure = error;
                    session.decodeMs = SystemClock.uptimeMillis() - decodeStart;
                    // If advance already ran and found nothing, no other code will post the next
                    // step, so it is scheduled immediately.
                    if (session.waiting) schedule(session, SystemClock.uptimeMillis());
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag and clears worker so a later play starts a new
                // thread.
                Thread.currentThread().interrupt();
                synchronized (lock) { worker = null; }
                return;
            }
        }
    }

    public Bitmap decodeFrame(PetAction action, int index) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return decode(action, index, options);
    }

    /**
     * FILE paths are read from the file system and every other source type is opened as an asset.
     * With inJustDecodeBounds set, the call only fills outWidth and outHeight.
     */
    private Bitmap decode(PetAction action, int index, BitmapFactory.Options options) throws Exception {
        String path = action.getImagePaths()[index];
        if (action.getSourceType() == PetAction.SourceType.FILE) {
            return BitmapFactory.decodeFile(path, options);
        }
        try (InputStream input = assetManager.open(path)) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    public long cachedBytesForTest() {
        synchronized (lock) { return active == null ? 0L : active.cachedBytes; }
    }

    public boolean hasWorkerForTest() {
        synchronized (lock) { return worker != null; }
    }

    /**
     * Guards play and stop, whose handler tokens and view access assume the main looper.
     */
    private static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("FrameAnimPlayer must be controlled on the main thread");
        }
    }
}
