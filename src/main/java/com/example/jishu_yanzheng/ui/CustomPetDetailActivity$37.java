/*
 * Checks a package's remote status before a silent refresh and acts only while the host page is
 * still alive. An invalid session posts a DetailActionRunnable2 to the UI thread. A remote value
 * of "public" reads the page's publication state and queues an ActionDispatchRunnable2 on the
 * background executor. The static helpers take the callback and act on its host: one asks for a
 * new login, one flags a publish as in flight, and one posts a UI task and then calls
 * GalleryRepository.publish with a nested callback that carries the package id and the captured
 * state.
 */
package com.example.jishu_yanzheng.ui;

import android.util.Log;

import com.example.jishu_yanzheng.data.GalleryRepository;

import java.util.concurrent.Executor;

    // 静默刷新前先确认远端状态；仅在仍为公开时才重新发布。
    class CustomPetDetailActivity$37 implements GalleryRepository.Callback<GalleryRepository.Status> {
        final String packageId;
        /**
         * The constructor gives host and activity the same instance, and the methods here read
         * only host.
         */
        final CustomPetDetailActivity host;
        final CustomPetDetailActivity activity;

        public CustomPetDetailActivity$37(final CustomPetDetailActivity host, final String packageId) {
            super();
            this.host = host;
            this.activity = host;
            this.packageId = packageId;
        }

        // 会话失效时只提示重新登录。
        @Override
        public void onSuccess(final GalleryRepository.Status status) {
            if (!CustomPetDetailActivity.isUiAlive(this.host)) {
                return;
            }
            if (status != null && status.sessionInvalid()) {
                this.host.runOnUiThread(new DetailActionRunnable2(this, 1));
                return;
            }
            // A null status or any value other than "public" leaves the page unchanged, so nothing
            // is republished.
            if (status != null && "public".equals(status.value)) {
                // The state is read here, before the executor hop, so the queued task carries the
                // value seen when this status arrived.
                final String state = CustomPetDetailActivity.getPublicationState(this.host);
                final Executor executor = CustomPetDetailActivity.backgroundExecutor();
                final String packageId = this.packageId;
                executor.execute(new ActionDispatchRunnable2(this, packageId, state, 2));
            }
        }

        public static void promptRelogin(final CustomPetDetailActivity$37 callback) {
                    if (!CustomPetDetailActivity.isUiAlive(callback.host)) {
                        return;
                    }
                    SessionExpiryHelper.confirmAndGoLogin(callback.host, "bmob_token_invalid");
        }

        /**
         * If the UI is gone, this returns with nothing changed; otherwise it sets the in-flight
         * flag and then shows "publishing" with true as the second argument.
         */
        public static void markPublishing(final CustomPetDetailActivity$37 callback) {
                        if (!CustomPetDetailActivity.isUiAlive(callback.host)) {
                            return;
                        }
                        CustomPetDetailActivity.setPublishInFlight(callback.host, true);
                        CustomPetDetailActivity.applyPublicationState(callback.host, "publishing", true);
        }

        /**
         * Posts a UI task first, then starts the publish off the helper's own arguments; the
         * result goes to CustomPetDetailActivity$37$1, which receives the same package id and
         * state.
         */
        public static void deliverTextResult(final CustomPetDetailActivity$37 callback, final String packageId, final String state) {
                    if (!CustomPetDetailActivity.isUiAlive(callback.host)) {
                        return;
                    }
                    callback.host.runOnUiThread(new DetailActionRunnable2(callback, 0));
                    final CustomPetDetailActivity activity = callback.host;
                    GalleryRepository.publish(activity, packageId, CustomPetDetailActivity.getPublishName(activity),
                            CustomPetDetailActivity.buildPublishMetadata(activity,
                                    CustomPetDetailActivity.getPublishSource(activity)),
                            new CustomPetDetailActivity$37$1(callback, packageId, state));
        }

        @Override
        public void onFailure(final String s) {
            if (!CustomPetDetailActivity.isUiAlive(this.host)) {
                return;
            }
            // A failed status check is only logged: no state change and no retry are scheduled
            // here.
            Log.w("CustomPetDetailActivity", "gallery silent refresh status check failed: " + s);
        }
    }
