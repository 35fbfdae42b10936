/*
 * Fetches a share's legacy public catalog and turns it into GalleryPublicContents for the count
 * display. needsCounts tells callers whether a fetch is worth making. readCounts queues the
 * request on one background thread, checks the current flag before starting, reads at most 4 MiB
 * of body and passes it through parseContents. parseContents rejects a catalog that has become a
 * published native one or names another share. Failures reach the callback only as short codes.
 */
package com.example.jishu_yanzheng.ui;

import android.util.Log;

import com.example.jishu_yanzheng.data.GalleryPublicContents;
import com.example.jishu_yanzheng.data.GalleryRepository;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class GalleryPublicCatalogClient {
    /**
     * Redirects are not followed, so a 3xx response counts as unsuccessful and no other location
     * is fetched; the whole call is capped at 25 seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .callTimeout(25, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();
    /**
     * One worker thread with room for four queued tasks; a further request while those are pending
     * is rejected and reported as deferred.
     */
    private static final ThreadPoolExecutor COUNTS =
            new ThreadPoolExecutor(
                    1, 1, 0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(4),
                    new ThreadFactoryDispatcher(0));

    public GalleryPublicCatalogClient() {
    }

    /**
     * Missing contents, or any category not yet complete, means the counts must be read again.
     */
    public static boolean needsCounts(GalleryPublicContents contents) {
        return contents == null
                || contents.images.state != GalleryPublicContents.State.COMPLETE
                || contents.actions.state != GalleryPublicContents.State.COMPLETE
                || contents.expressions.state != GalleryPublicContents.State.COMPLETE;
    }

    /**
     * Reads the legacy catalog on a dedicated single-thread executor and
     * reports either the parsed contents or a bare failure code.
     */
    public static void readCounts(
            String shareId,
            BooleanSupplier current,
            GalleryRepository.Callback<GalleryPublicContents> callback) {
        // A full queue rejects the task; report it on the caller's thread.
        try {
            COUNTS.execute(() -> {
                // A request superseded while it waited in the queue is dropped before any network
                // work.
                if (!current.getAsBoolean()) {
                    callback.onFailure("public_catalog_superseded");
                    return;
                }
                long started = System.nanoTime();
                Log.i("DiscoveryLatency", "legacy_counts_http_start");
                try {
                    String url = countsUrl("https://gallery.example", shareId);
                    Request request =
                            new Request.Builder()
                                    .url(url)
                                    .header("Cache-Control", "no-cache")
                                    .get()
                                    .build();
                    try (Response response = HTTP.newCall(request).execute()) {
                        // Non-2xx codes, including redirects, raise ApiFailure, which the catch
                        // below turns into a plain unavailable code.
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new GalleryRepository.ApiFailure(
                                    response.code(), "public_catalog_unavailable");
                        }
                        ByteArrayOutputStream budget = new ByteArrayOutputStream();
                        int total = 0;
                        try (InputStream input = response.body().byteStream()) {
                            byte[] buffer = new byte[8192];
                            for (int count; (count = input.read(buffer)) != -1; ) {
                                total += count;
                                // The limit is checked before each copy, so a body of exactly
                                // 4194304 bytes is kept while one more byte fails.
                                if (total > 4 * 1024 * 1024) {
                                    throw new IllegalArgumentException("public_catalog_budget");
                                }
                                budget.write(buffer, 0, count);
                            }
                        }
                        String body =
                                new String(budget.toByteArray(), StandardCharsets.UTF_8);
                        callback.onSuccess(parseContents(body, shareId));
                    }
                } catch (Exception exception) {
                    // Any failure, including parse errors and the size limit, reports unavailable
                    // if the request is still current, otherwise superseded.
                    deliverCatalogResult(current, callback, "public_catalog_unavailable");
                } finally {
                    Log.i(
                            "DiscoveryLatency",
                            "legacy_counts_http_end elapsed_ms="
                                    + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
                }
            });
        } catch (RejectedExecutionException exception) {
            // The rejection is thrown at once, so this failure is delivered on the thread that
            // called readCounts.
            callback.onFailure("public_catalog_deferred");
        }
    }

    /**
     * Daemon threads do not keep the process alive while a read is still running.
     */
    static Thread newCatalogThread(Runnable task) {
        Thread thread = new Thread(task, "ami-gallery-public-counts");
        thread.setDaemon(true);
        return thread;
    }

    /** A failed read reports its code, or that it was superseded while it ran. */
    static void deliverCatalogResult(BooleanSupplier current, GalleryRepository.Callback callback, String code) {
        callback.onFailure(current.getAsBoolean() ? code : "public_catalog_superseded");
    }

    /** Builds an absolute URL from the trusted configured origin and share id. */
    public static String countsUrl(String trustedOrigin, String shareId) {
        // Share ids are limited to 1 to 80 letters, digits, underscores or hyphens, so they cannot
        // add path or query parts to the URL.
        if (shareId == null || !shareId.matches("[A-Za-z0-9_-]{1,80}")) {
            throw new IllegalArgumentException("invalid_public_share");
        }
        // Trailing slashes are stripped so that the origin and the path join with exactly one
        // slash.
        String origin = trustedOrigin.replaceAll("/+$", "");
        return origin + "/v1/gallery/pet/"
                + shareId + "/assets?public_read_schema_version=1&public_catalog_schema=2";
    }

    /**
     * Uses the same fixed origin that readCounts requests from.
     */
    public static GalleryPublicContents parseContents(String body, String shareId) throws Exception {
        return parseContents(body, shareId, "https://gallery.example");
    }

    public static GalleryPublicContents parseContents(
            String body, String shareId, String trustedOrigin) throws Exception {
        JSONObject catalog = GalleryPublicResourcePolicy.parseCatalogResponse(body);
        // Only the legacy document is accepted; publication fields or a
        // nonzero revision are rejected.
        if (catalog.has("publication")
                || catalog.optLong("publication_revision", 0) != 0) {
            throw new IllegalArgumentException("legacy_catalog_changed_to_native");
        }
        // The legacy catalog must carry a display hash.
        if (!GalleryPublicResourcePolicy.legacy(catalog, trustedOrigin, shareId)
                .displayHash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("legacy_catalog_hash_required");
        }
        // A catalog without share_id is accepted; one that has it must name the requested share.
        if (catalog.has("share_id") && !shareId.equals(catalog.getString("share_id"))) {
            throw new IllegalArgumentException("legacy_catalog_share_changed");
        }
        return GalleryPublicContents.fromJson(catalog);
    }
}
