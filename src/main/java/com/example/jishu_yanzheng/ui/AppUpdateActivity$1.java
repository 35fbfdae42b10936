/*
 * Streams an update package into a side file and promotes it to the target only after its length
 * and hash match the host's announced values, posting every UI change to the host's UI thread; the
 * static helpers update the host's views and download state, and all except applyProgress return
 * early once the host is destroyed.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AccountResourceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * AppUpdateActivity's download callback. The body is written to "<target>.part" on OkHttp's
 * thread, with progress posted on each whole percent; a file of the announced size and SHA-256
 * becomes target and goes to the installer. Network and HTTP failures end in
 * showDownloadFailure, a file that fails its checks in showInstallError.
 */
class AppUpdateActivity$1 implements Callback {
    final AppUpdateActivity host;
    final File target;
    /**
     * Starting at -1 makes the first chunk post a progress update even at 0%; after that, only a
     * changed percent is posted.
     */
    private int lastPercent = -1;

    AppUpdateActivity$1(AppUpdateActivity host, File target) {
        this.host = host;
        this.target = target;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        host.runOnUiThread(new LifecycleRunnable(this, 0));
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Writing to a .part file keeps a half-downloaded or unverified package from ever sitting
        // at target.
        File part = new File(target.getPath() + ".part");
        long written = 0;
        try (Response r = response) {
            if (!r.isSuccessful() || r.body() == null) throw new IOException("http_" + r.code());
            try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    // The percent is capped at 100 in case the body exceeds the announced size,
                    // and Math.max(1, ...) avoids dividing by zero when sizeBytes is 0; for
                    // example, 3,000,000 of 12,000,000 bytes gives 25.
                    int percent = (int) Math.min(100, written * 100 / Math.max(1, host.sizeBytes));
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        host.runOnUiThread(new ScrollTaskRunnable(percent, 0, this));
                    }
                }
            }
        } catch (IOException e) {
            // The partial file is removed so no incomplete download is left on disk.
            part.delete();
            host.runOnUiThread(new LifecycleRunnable(this, 0));
            return;
        }
        try {
            // Size is checked before hashing, so a short download fails without reading the file
            // again; each exception message becomes the error text shown to the user.
            if (written != host.sizeBytes) throw new IOException("安装包大小不符");
            if (!AccountResourceClient.sha256(part).equalsIgnoreCase(host.sha256)) {
                throw new IOException("安装包校验失败");
            }
            // The old target is removed first so the rename is not blocked by an existing file.
            target.delete();
            if (!part.renameTo(target)) throw new IOException("安装包保存失败");
            host.runOnUiThread(new ActionDispatchRunnable(this, 0, target));
        } catch (IOException e) {
            part.delete();
            host.runOnUiThread(new ActionDispatchRunnable(this, 1, e));
        }
    }

    static void applyProgress(AppUpdateActivity$1 callback, int percent) {
        callback.host.progressBar.setProgress(percent);
        callback.host.tvProgress.setText("正在下载 " + percent + "%");
    }

    static void showDownloadFailure(AppUpdateActivity$1 callback) {
        if (callback.host.isDestroyed()) return;
        callback.host.resetDownload("下载失败，请检查网络后重试");
    }

    static void showInstallError(AppUpdateActivity$1 callback, Exception error) {
        if (callback.host.isDestroyed()) return;
        callback.host.resetDownload(error.getMessage() + "，请重新下载");
    }

    static void installDownloadedFile(AppUpdateActivity$1 callback, File apk) {
        if (callback.host.isDestroyed()) return;
        callback.host.verifiedApk = apk;
        callback.host.resetDownload("下载完成");
        callback.host.install(apk);
    }
}
