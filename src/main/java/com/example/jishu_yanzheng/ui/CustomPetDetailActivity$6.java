/*
 * Applies the result of a publication-permission lookup to the detail page. Both callbacks copy
 * the request id, root, package id and account and post to the UI thread. There, applyStatus and
 * applyFailure drop the result unless the UI is alive, the request id equals the host's current
 * permission request id, the root is the same object, the package id matches and the session
 * matches. A success updates the permission flags, review reason and publication state, then
 * either stops the status poll or schedules another refresh. A failure keeps the current state and
 * retries after 10000 ms while publishing or withdrawing.
 */
package com.example.jishu_yanzheng.ui;

import android.util.Log;
import android.widget.Toast;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.GalleryRepository;

import java.io.File;

    // 权限查询结果仅在请求编号、根目录、宠物与账号仍为当前时生效；旧回调不会覆盖当前状态。
    class CustomPetDetailActivity$6 implements GalleryRepository.Callback<GalleryRepository.Status> {
        final PetRecord account;
        final File requestedRoot;
        final String requestedPackageId;
        /**
         * Only a callback whose request equals getPermissionRequestId at apply time has any
         * effect; any other value is ignored.
         */
        final long request;
        final CustomPetDetailActivity host;

        public CustomPetDetailActivity$6(final CustomPetDetailActivity host, final long request, final File requestedRoot, final String requestedPackageId, final PetRecord account) {
            super();
            this.host = host;
            this.request = request;
            this.requestedRoot = requestedRoot;
            this.requestedPackageId = requestedPackageId;
            this.account = account;
        }

        @Override
        public void onSuccess(final GalleryRepository.Status status) {
            final long request = this.request;
            final File root = this.requestedRoot;
            final String packageId = this.requestedPackageId;
            final PetRecord account = this.account;
            // The result is handed to the UI thread before any host state or view is touched.
            this.host.runOnUiThread(new DeferredActionTask(this, request, root, packageId, account, status));
        }

        @Override
        public void onFailure(final String s) {
            final long request = this.request;
            final File root = this.requestedRoot;
            final String packageId = this.requestedPackageId;
            final PetRecord account = this.account;
            this.host.runOnUiThread(new DeferredFileActionTask(this, request, root, packageId, account));
        }

        public static void applyPermissionStatus(CustomPetDetailActivity$6 callback, long request, File root, String packageId, PetRecord account, GalleryRepository.Status status) {
            callback.applyStatus(request, root, packageId, account, status);
        }

        public static void retryStatusFailure(CustomPetDetailActivity$6 callback, long request, File root, String packageId, PetRecord account) {
            callback.applyFailure(request, root, packageId, account);
        }

        private void applyFailure(final long request, final File root, final String packageId, final PetRecord account) {
            // Unlike applyStatus, a null account passes this check without any session comparison.
            if (CustomPetDetailActivity.isUiAlive(this.host) && request == CustomPetDetailActivity.getPermissionRequestId(this.host)
                    && root == CustomPetDetailActivity.getPetRoot(this.host) && packageId.equals(CustomPetDetailActivity.getPackageId(this.host))
                    && (account == null || UserSessionManager.getInstance().matchesSession(account))) {
                CustomPetDetailActivity.clearPermissionPending(this.host);
                // Re-applies the current publication state unchanged, with false as the second
                // argument, after the pending permission flag is cleared.
                CustomPetDetailActivity.applyPublicationState(this.host, CustomPetDetailActivity.getPublicationState(this.host), false);
                if ("publishing".equals(CustomPetDetailActivity.getPublicationState(this.host))
                        || "withdrawing".equals(CustomPetDetailActivity.getPublicationState(this.host))) {
                    // Only the two transitional states are retried, after 10000 ms; a settled
                    // state is left alone after a failed lookup.
                    CustomPetDetailActivity.schedulePublicationRefresh(this.host, 10000L);
                }
            }
        }

        private void applyStatus(final long request, final File root, final String packageId, final PetRecord account,
                final GalleryRepository.Status status) {
            if (!CustomPetDetailActivity.isUiAlive(this.host) || request != CustomPetDetailActivity.getPermissionRequestId(this.host)
                    || root != CustomPetDetailActivity.getPetRoot(this.host) || !packageId.equals(CustomPetDetailActivity.getPackageId(this.host))
                    || !UserSessionManager.getInstance().matchesSession(account)) {
                return;
            }
            CustomPetDetailActivity.clearPermissionPending(this.host);
            // An invalid session sends the user to login and returns before any permission flag or
            // state is changed.
            if (status != null && status.sessionInvalid()) {
                SessionExpiryHelper.confirmAndGoLogin(this.host, "bmob_token_invalid");
                return;
            }
            // A null status is handled the same as the "auth_unavailable" reason.
            final boolean authUnavailable = status == null || "auth_unavailable".equals(status.permissionReason);
            final boolean sameResourceScope = PublicationPermissionUpdate.sameResourceScope(
                    CustomPetDetailActivity.getPermissionScopePetId(this.host),
                    CustomPetDetailActivity.getPermissionScopeBaseUrl(this.host), packageId, "https://pet-gallery.example");
            final boolean confirmed = CustomPetDetailActivity.hasConfirmedPermission(this.host);
            // When keepConfirmed returns false, the three flags are overwritten from the status.
            // For example, a null status gives canPublish false, ownershipKnown false and
            // confirmed false. When it returns true, the earlier confirmed values are kept.
            if (!PublicationPermissionUpdate.keepConfirmed(sameResourceScope, confirmed, status != null,
                    status == null ? "" : status.permissionReason)) {
                CustomPetDetailActivity.setCanPublish(this.host, status != null && status.canPublish);
                CustomPetDetailActivity.setOwnershipKnown(this.host, status != null && status.ownershipKnown);
                CustomPetDetailActivity.setPermissionConfirmed(this.host, !authUnavailable);
            }
            // When auth is unavailable, the shown state is kept and a retry is scheduled after
            // 10000 ms. The review reason and every later step are skipped, so status is non-null
            // below this return.
            if (authUnavailable) {
                CustomPetDetailActivity.applyPublicationState(this.host, CustomPetDetailActivity.getPublicationState(this.host), false);
                CustomPetDetailActivity.schedulePublicationRefresh(this.host, 10000L);
                return;
            }
            CustomPetDetailActivity.setReviewReason(this.host, status.reviewReason);
            Log.i("PET_DETAIL_SCOPE",
                    "permission pet=" + packageId + " request=" + request + " can_publish=" + CustomPetDetailActivity.canPublish(this.host)
                    + " ownership_known=" + CustomPetDetailActivity.isOwnershipKnown(this.host) + " reason=" + status.permissionReason);
            // Tokens are cleared only when ownership is known, publishing is not allowed and the
            // reason is "not_creator". The root name is passed as an empty string when the page
            // has no root.
            if (status.ownershipKnown && !status.canPublish && "not_creator".equals(status.permissionReason)) {
                GalleryRepository.clearUnauthorizedManagementTokens(this.host, packageId,
                        CustomPetDetailActivity.getAccountUserId(this.host),
                        CustomPetDetailActivity.getPetRoot(this.host) != null ? CustomPetDetailActivity.getPetRoot(this.host).getName() : "");
            }
            String state = status.effectiveValue();
            final String pendingOperation = CustomPetDetailActivity.getPendingOperation(this.host);
            // Example: the pending operation is "publishing", the server says "private" and a
            // publish request is still pending. The page keeps showing "publishing" instead of
            // private.
            if ("publishing".equals(pendingOperation) && "private".equals(state) && CustomPetDetailActivity.hasPendingPublishRequest(this.host)) {
                state = "publishing";
            }
            // While withdrawing, any server state other than "public" or "pending" resolves the
            // operation as "private". Either of those two resolves it with the server state and
            // shows a long toast.
            if ("withdrawing".equals(pendingOperation)) {
                if (!"public".equals(state) && !"pending".equals(state)) {
                    CustomPetDetailActivity.resolvePendingOperation(this.host, "private");
                } else {
                    CustomPetDetailActivity.resolvePendingOperation(this.host, state);
                    Toast.makeText(this.host,
                            "\u4e0a\u6b21\u53d6\u6d88\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u65b0\u53d6\u6d88", Toast.LENGTH_LONG).show();
                }
            }
            CustomPetDetailActivity.applyPublicationState(this.host, state, false);
            // A settled state stops the status poll runnable, and "public" also requests a
            // discover refresh. A transitional state polls again after 2000 ms, a shorter delay
            // than the 10000 ms used after a failure or unavailable auth.
            if (!"publishing".equals(state) && !"withdrawing".equals(state)) {
                CustomPetDetailActivity.getMainHandler(this.host).removeCallbacks(CustomPetDetailActivity.getStatusPollRunnable(this.host));
                if ("public".equals(state)) {
                    MainActivity.requestDiscoverRefresh();
                }
            } else {
                CustomPetDetailActivity.schedulePublicationRefresh(this.host, 2000L);
            }
        }
    }
