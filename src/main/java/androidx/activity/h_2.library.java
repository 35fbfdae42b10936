// Copies of library code, kept out of the build: they cannot compile without inventing that
// library's internals. The real libraries hold this code, and no app code calls these members.

package androidx.activity;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

abstract class h_2 {
    /**
     * Releases the argument according to the first type it matches. An AutoCloseable is closed; an
     * ExecutorService is shut down and awaited; a TypedArray is recycled; a MediaMetadataRetriever
     * or MediaDrm is released. Any other type throws IllegalArgumentException.
     */
    public static void s(outbox.OutboxStore outboxStore) throws Exception {
        if (outboxStore instanceof AutoCloseable) {
            ((AutoCloseable) outboxStore).close();
            return;
        }
        if (outboxStore instanceof ExecutorService) {
            ExecutorService es = (ExecutorService) outboxStore;
            // The shared common pool is left running and returns at once, since other code uses
            // it.
            if (es == ForkJoinPool.commonPool()) return;
            boolean isTerminated = es.isTerminated();
            if (isTerminated) return;
            es.shutdown();
            boolean interrupted = false;
            // Waits in one-day steps until the executor terminates. The first interrupt escalates
            // to shutdownNow and later ones are ignored. The thread's interrupt flag is restored
            // after the loop so callers still see it.
            while (!isTerminated) {
                try {
                    isTerminated = es.awaitTermination((long)1, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    if (interrupted) continue;
                    es.shutdownNow();
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        if (outboxStore instanceof TypedArray) {
            ((TypedArray) outboxStore).recycle();
        } else if (outboxStore instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) outboxStore).release();
        } else if ((Object) outboxStore instanceof MediaDrm) {
            ((MediaDrm) (Object) outboxStore).release();
        } else {
            throw new IllegalArgumentException();
        }
    }
}
