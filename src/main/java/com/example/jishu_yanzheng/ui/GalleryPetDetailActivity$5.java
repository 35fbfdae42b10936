/*
 * Loads and binds the public display preview on the gallery pet detail page. Metadata arrives on
 * the repository callback and is posted to the UI thread. onMetadataLoaded then either keeps the
 * bound preview or starts a background thread that downloads the assets document with a size cap,
 * parses it and checks it against the metadata. The result is bound on the UI thread under a new
 * render epoch. Each step re-checks requestCurrent. Failures split three ways: HTTP errors,
 * network errors before the body arrives, and all other errors, which show a tap-to-retry state.
 */
package com.example.jishu_yanzheng.ui;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.GalleryRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import okhttp3.Response;

class GalleryPetDetailActivity$5 implements GalleryRepository.Callback<GalleryPet> {
    final GalleryPetDetailActivity host;
    final BooleanSupplier requestCurrent;
    final long displayStarted;
    final GalleryDisplayPreview.Summary expected;
    final long page;
    final String account;
    final long accountGeneration;
    final PetRecord accountSnapshot;
    final int attempt;

    public GalleryPetDetailActivity$5(GalleryPetDetailActivity activity, BooleanSupplier requestCurrent, long displayStarted,
            GalleryDisplayPreview.Summary expected, long page, String account, long accountGeneration,
            PetRecord accountSnapshot, int attempt) {
        this.host = activity;
        this.requestCurrent = requestCurrent;
        this.displayStarted = displayStarted;
        this.expected = expected;
        this.page = page;
        this.account = account;
        this.accountGeneration = accountGeneration;
        this.accountSnapshot = accountSnapshot;
        this.attempt = attempt;
    }

    public static void deliverApiFailure(GalleryPetDetailActivity$5 callback, BooleanSupplier requestCurrent, GalleryRepository.ApiFailure failure) {
        callback.handleApiFailure(requestCurrent, failure);
    }

    public static void runIfCurrent(GalleryPetDetailActivity$5 callback, BooleanSupplier requestCurrent, int attempt) {
        callback.retryDisplayPreview(requestCurrent, attempt);
    }

    /**
     * Static bridges give the package's runnable classes access to the private steps below.
     */
    public static void launchDetailDeferred(GalleryPetDetailActivity$5 callback, GalleryPet pet, GalleryDisplayPreview.Summary expected,
            BooleanSupplier requestCurrent, long displayStarted, String account, long page, PetRecord accountSnapshot,
            long accountGeneration, int attempt) {
        callback.onMetadataLoaded(requestCurrent, displayStarted, pet, expected, page, account, accountGeneration, accountSnapshot, attempt);
    }

    public static void launchDetail(GalleryPetDetailActivity$5 callback, GalleryPet pet, GalleryDisplayPreview.Summary expected,
            BooleanSupplier requestCurrent, long page, String account, long accountGeneration, PetRecord accountSnapshot,
            long displayStarted, int attempt) {
        callback.loadDisplayAssets(pet, expected, requestCurrent, page, account, accountGeneration, accountSnapshot, displayStarted, attempt);
    }

    public static boolean isRequestCurrent(GalleryPetDetailActivity$5 callback, int renderEpoch, long page, String account,
            long accountGeneration, PetRecord accountSnapshot) {
        return callback.isCurrentDisplayRequest(renderEpoch, page, account, accountGeneration, accountSnapshot);
    }

    public static void applyDetailReady(GalleryPetDetailActivity$5 callback, BooleanSupplier requestCurrent) {
        callback.showPreviewUnavailable(requestCurrent);
    }

    @Override
    public void onSuccess(GalleryPet pet) {
        host.runOnUiThread(new DetailLaunchTask(this, requestCurrent, displayStarted, pet, expected, page, account, accountGeneration, accountSnapshot, attempt));
    }

    @Override
    public void onFailure(String error) {
        host.runOnUiThread(new ActionDispatchRunnable(this, 8, requestCurrent));
    }

    @Override
    public void onFailure(GalleryRepository.ApiFailure failure) {
        host.runOnUiThread(new ActionDispatchRunnable2(this, requestCurrent, failure, 3));
    }

    /**
     * The latency log assumes displayStarted is an uptimeMillis reading from when the display
     * request began.
     */
    private void onMetadataLoaded(BooleanSupplier requestCurrent, long displayStarted, GalleryPet pet, GalleryDisplayPreview.Summary expected, long page, String account, long accountGeneration, PetRecord accountSnapshot, int attempt) {
        if (!requestCurrent.getAsBoolean()) {
            return;
        }
        GalleryPetDetailActivity.logDetailLatencyStep(host, "display_metadata_ready elapsed_ms=" + (SystemClock.uptimeMillis() - displayStarted));
        // When the refresh policy keeps the current render, only the stored summary is updated and
        // the bound view is left untouched, so a live preview does not flicker during a refresh.
        if (GalleryDisplayRefreshPolicy.keep(pet.displayPreview, GalleryPetDetailActivity.getBoundDisplayPreview(host), GalleryPetDetailActivity.getDisplayView(host) != null && GalleryPetDetailActivity.getDisplayRenderCurrent(host) != null && GalleryPetDetailActivity.getDisplayRenderCurrent(host).getAsBoolean())) {
            GalleryPetDetailActivity.setDisplaySummary(host, pet.displayPreview);
            Log.d("AMI_DisplayRefresh", "preserved");
            return;
        }
        // The loading text is shown only when no preview view exists yet, so an existing preview
        // stays visible while its refresh downloads.
        if (GalleryPetDetailActivity.getDisplayView(host) == null) {
            GalleryPetDetailActivity.getAssetsState(host).setEnabled(false);
            GalleryPetDetailActivity.getAssetsState(host).setText("公开资源加载中");
        }
        // A pet without display metadata has nothing to download and goes straight to the
        // unavailable state.
        if (pet.displayPreview == null) {
            onFailure("公开预览暂不可用，点击重试");
            return;
        }
        // The download runs on its own named thread because execute() blocks until the response
        // arrives.
        new Thread(new DetailLaunchTask(this, pet, expected, requestCurrent, page, account, accountGeneration, accountSnapshot, displayStarted, attempt), "ami-gallery-display-assets").start();
    }

    private void loadDisplayAssets(GalleryPet pet, GalleryDisplayPreview.Summary expected, BooleanSupplier requestCurrent, long page, String account, long accountGeneration, PetRecord accountSnapshot, long displayStarted, int attempt) {
        // Set once the whole body has been read, so the catch block can tell a transport
        // IOException from a later parse or consistency IOException.
        boolean bytesReceived = false;
        try {
            Request resourceRequest = new Request.Builder().url(pet.displayPreview.assetsUrl).get().build();
            String wire;
            try (Response response = GalleryPetDetailActivity.getHttpClient().newCall(resourceRequest).execute()) {
                // A non-2xx status becomes an ApiFailure that carries the HTTP code, which
                // handleApiFailure later passes to the refresh policy.
                if (!response.isSuccessful()) {
                    throw new GalleryRepository.ApiFailure(response.code(), "http_error");
                }
                if (response.body() == null) {
                    throw new IllegalArgumentException("display_empty_body");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = response.body().byteStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The size is checked before each write, so a body of exactly 4194304
                        // bytes (4 MiB) is accepted and the read that would reach 4194305 bytes is
                        // rejected without being buffered.
                        if (bytes.size() + read > 4194304) {
                            throw new IllegalArgumentException("display_budget");
                        }
                        bytes.write(buffer, 0, read);
                    }
                }
                wire = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            // 资源已完整下载，此后的 IOException 不再按网络失败处理
            bytesReceived = true;
            GalleryDisplayPreview preview = GalleryDisplayPreview.parse(wire, "https://display.example", expected.shareId, expected.version);
            // Because && binds tighter than ||, the preview is rejected when the content hash
            // differs, or when the metadata says ready but its summary does not match the parsed
            // preview. The IOException is thrown after bytesReceived is set, so it lands on the
            // generic unavailable path.
            if (!pet.displayPreview.contentHash.equals(preview.contentHash) || pet.displayPreview.state.equals("ready") && !pet.displayPreview.matches(preview)) {
                throw new IOException("display_summary_changed");
            }
            // Checked again because the page may have moved on while the download ran.
            host.runOnUiThread(() -> {
                if (!requestCurrent.getAsBoolean()) {
                    return;
                }
                GalleryPetDetailActivity.setDisplaySummary(host, pet.displayPreview);
                // When the downloaded document equals the bound one and a current render exists,
                // the view is kept. Otherwise everything below tears it down and rebuilds it.
                if (!GalleryDisplayRefreshPolicy.keepWire(GalleryPetDetailActivity.getBoundDisplayWire(host), wire, GalleryPetDetailActivity.getDisplayView(host) != null && GalleryPetDetailActivity.getDisplayRenderCurrent(host) != null && GalleryPetDetailActivity.getDisplayRenderCurrent(host).getAsBoolean())) {
                    GalleryPetDetailActivity.closeDisplayPreviewAction(host);
                    Glide.with(host).clear(GalleryPetDetailActivity.getHeroPreview(host));
                    if (GalleryPetDetailActivity.getAssetsSkeletonRow(host) != null) {
                        GalleryPetDetailActivity.getAssetsSkeletonRow(host).setVisibility(View.GONE);
                    }
                    // Each epoch bump makes the previous render's current-check false, because
                    // isCurrentDisplayRequest requires renderEpoch to equal the host's epoch. The
                    // new task captures the fresh epoch together with the page and account values.
                    int renderEpoch = GalleryPetDetailActivity.getDisplayRenderEpoch(host) + 1;
                    GalleryPetDetailActivity.setDisplayRenderEpoch(host, renderEpoch);
                    GalleryPetDetailActivity.setDisplayRenderCurrent(host, new DisplayPreviewTask(this, renderEpoch, page, account, accountGeneration, accountSnapshot, 0));
                    GalleryPetDetailActivity.setBoundDisplayPreview(host, preview);
                    GalleryPetDetailActivity.setDisplayView(host, new GalleryDisplayPreviewAndroidView(host, GalleryPetDetailActivity.getDisplayRenderCurrent(host)));
                    GalleryPetDetailActivity.setDisplayDialogs(host, new DiscoveryDisplayPreviewDialogs(host, GalleryPetDetailActivity.getDisplayRenderCurrent(host)));
                    GalleryPetDetailActivity.getDisplayView(host).bind(preview, GalleryPetDetailActivity.getImageStrip(host), GalleryPetDetailActivity.getActionStrip(host), GalleryPetDetailActivity.getStaticStrip(host), GalleryPetDetailActivity.getDisplayDialogs(host).image, GalleryPetDetailActivity.getAssetsState(host), GalleryPetDetailActivity.getDynamicAssetsState(host), GalleryPetDetailActivity.getStaticAssetsState(host));
                    GalleryPetDetailActivity.getDisplayDialogs(host).wrap(GalleryPetDetailActivity.getImageStrip(host), GalleryPetDetailActivity.getActionStrip(host), GalleryPetDetailActivity.getStaticStrip(host));
                    GalleryPetDetailActivity.showLegacyCoverStep(host);
                    GalleryPetDetailActivity.setBoundDisplayWire(host, wire);
                    Log.d("AMI_DisplayRefresh", "replaced");
                    GalleryPetDetailActivity.logDetailLatencyStep(host, "display_wire_bound elapsed_ms=" + (SystemClock.uptimeMillis() - displayStarted));
                }
                // Runs whether or not the view was rebuilt. Attempt 0 waits 1000 ms, attempt 4
                // waits 5000 ms, and attempt 5 schedules nothing, so a preview that stays loading
                // gets at most five delayed reloads.
                if (preview.state.equals("loading") && attempt < 5) {
                    GalleryPetDetailActivity.getMainHandler(host).postDelayed(new DisplayRetryTask(this, requestCurrent, attempt), 1000 * (long)(attempt + 1));
                }
            });
        } catch (Exception e) {
            // Three outcomes. An HTTP error keeps its status. An IOException before the body is
            // complete becomes ApiFailure(0, "network_failure"). Everything else, such as an empty
            // body, the size cap, a parse error or a changed summary, shows the unavailable text.
            if (e instanceof GalleryRepository.ApiFailure) {
                onFailure((GalleryRepository.ApiFailure) e);
            } else if (!bytesReceived && e instanceof IOException) {
                onFailure(new GalleryRepository.ApiFailure(0, "network_failure"));
            } else {
                onFailure("公开预览暂不可用，点击重试");
            }
        }
    }

    /**
     * Every check must pass: the same render epoch and page epoch, a started page, an activity
     * that is neither finishing nor destroyed, and an unchanged display account.
     */
    private boolean isCurrentDisplayRequest(int renderEpoch, long page, String account, long accountGeneration, PetRecord accountSnapshot) {
        return renderEpoch == GalleryPetDetailActivity.getDisplayRenderEpoch(host)
                && page == GalleryPetDetailActivity.getPageEpoch(host)
                && GalleryPetDetailActivity.isPageStarted(host)
                && !host.isFinishing()
                && !host.isDestroyed()
                && GalleryPetDetailActivity.currentDisplayAccount(accountGeneration, accountSnapshot, host, account);
    }

    /**
     * Requests the next attempt only if the original request is still current, which stops retries
     * after a page or account change.
     */
    private void retryDisplayPreview(BooleanSupplier requestCurrent, int attempt) {
        if (requestCurrent.getAsBoolean()) {
            GalleryPetDetailActivity.loadDisplayPreviewAt(host, attempt + 1);
        }
    }

    /**
     * Enables the assets state as a retry tap target and closes any open preview action.
     */
    private void showPreviewUnavailable(BooleanSupplier requestCurrent) {
        if (!requestCurrent.getAsBoolean()) {
            return;
        }
        GalleryPetDetailActivity.closeDisplayPreviewAction(host);
        GalleryPetDetailActivity.getAssetsState(host).setEnabled(true);
        GalleryPetDetailActivity.getAssetsState(host).setVisibility(View.VISIBLE);
        GalleryPetDetailActivity.getAssetsState(host).setText("公开预览暂不可用，点击重试");
    }

    private void handleApiFailure(BooleanSupplier requestCurrent, GalleryRepository.ApiFailure failure) {
        if (!requestCurrent.getAsBoolean()) {
            return;
        }
        // The policy decides from the HTTP status and from whether a live render exists. If it
        // keeps the render, the old preview stays and only a refresh-retry hint appears. Otherwise
        // the failure goes through onFailure and ends in the unavailable state.
        if (GalleryDisplayRefreshPolicy.keepOnFailure(failure.httpStatus, GalleryPetDetailActivity.getDisplayView(host) != null && GalleryPetDetailActivity.getDisplayRenderCurrent(host) != null && GalleryPetDetailActivity.getDisplayRenderCurrent(host).getAsBoolean())) {
            GalleryPetDetailActivity.getAssetsState(host).setEnabled(true);
            GalleryPetDetailActivity.getAssetsState(host).setVisibility(View.VISIBLE);
            GalleryPetDetailActivity.getAssetsState(host).setText("刷新暂不可用，点击重试");
        } else {
            onFailure("公开预览暂不可用，点击重试");
        }
    }
}
