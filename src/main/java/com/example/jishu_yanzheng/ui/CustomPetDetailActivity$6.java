package com.example.jishu_yanzheng.ui;

import android.util.Log;
import android.widget.Toast;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.GalleryRepository;

import java.io.File;

    // 权限查询结果仅在请求编号、根目录、宠物与账号仍为当前时生效；旧回调不会覆盖当前状态。
    class CustomPetDetailActivity$6 implements GalleryRepository.Callback<GalleryRepository.Status> {
        final PetRecord val$account;
        final File val$requestedRoot;
        final String val$requestedPackageId;
        final long val$request;
        final CustomPetDetailActivity this$0;

        public CustomPetDetailActivity$6(final CustomPetDetailActivity this$0, final long val$request, final File val$requestedRoot, final String val$requestedPackageId, final PetRecord val$account) {
            super();
            this.this$0 = this$0;
            this.val$request = val$request;
            this.val$requestedRoot = val$requestedRoot;
            this.val$requestedPackageId = val$requestedPackageId;
            this.val$account = val$account;
        }

        @Override
        public void onSuccess(final GalleryRepository.Status status) {
            // The request's own values are captured, so the UI-thread check compares them with the
            // page as it is when it runs.
            final long request = this.val$request;
            final File root = this.val$requestedRoot;
            final String packageId = this.val$requestedPackageId;
            final PetRecord account = this.val$account;
            this.this$0.runOnUiThread(new DeferredActionTask(this, request, root, packageId, account, status));
        }

        @Override
        public void onFailure(final String s) {
            final long request = this.val$request;
            final File root = this.val$requestedRoot;
            final String packageId = this.val$requestedPackageId;
            final PetRecord account = this.val$account;
            this.this$0.runOnUiThread(new DeferredFileActionTask(this, request, root, packageId, account));
        }

        public static void applyPermissionStatus(CustomPetDetailActivity$6 callback, long request, File root, String packageId, PetRecord account, GalleryRepository.Status status) {
            callback.applyStatus(request, root, packageId, account, status);
        }

        public static void retryStatusFailure(CustomPetDetailActivity$6 callback, long request, File root, String packageId, PetRecord account) {
            callback.applyFailure(request, root, packageId, account);
        }

        private void applyFailure(final long request, final File root, final String packageId, final PetRecord account) {
            // On failure a null account skips the session match. Request id, root and pet must
            // still be current.
            if (CustomPetDetailActivity.isUiAlive(this.this$0) && request == CustomPetDetailActivity.getPermissionRequestId(this.this$0)
                    && root == CustomPetDetailActivity.getPetRoot(this.this$0) && packageId.equals(CustomPetDetailActivity.getPackageId(this.this$0))
                    && (account == null || UserSessionManager.getInstance().matchesSession(account))) {
                CustomPetDetailActivity.clearPermissionPending(this.this$0);
                // The current state is applied again unchanged.
                CustomPetDetailActivity.applyPublicationState(this.this$0, CustomPetDetailActivity.getPublicationState(this.this$0), false);
                if ("publishing".equals(CustomPetDetailActivity.getPublicationState(this.this$0))
                        || "withdrawing".equals(CustomPetDetailActivity.getPublicationState(this.this$0))) {
                    // Only transitional states keep polling after a failed check, every 10000 ms.
                    CustomPetDetailActivity.schedulePublicationRefresh(this.this$0, 10000L);
                }
            }
        }

        private void applyStatus(final long request, final File root, final String packageId, final PetRecord account,
                final GalleryRepository.Status status) {
            if (!CustomPetDetailActivity.isUiAlive(this.this$0) || request != CustomPetDetailActivity.getPermissionRequestId(this.this$0)
                    || root != CustomPetDetailActivity.getPetRoot(this.this$0) || !packageId.equals(CustomPetDetailActivity.getPackageId(this.this$0))
                    || !UserSessionManager.getInstance().matchesSession(account)) {
                return;
            }
            // Pending is cleared before the session check, so an invalid session still ends this
            // request.
            CustomPetDetailActivity.clearPermissionPending(this.this$0);
            if (status != null && status.sessionInvalid()) {
                SessionExpiryHelper.confirmAndGoLogin(this.this$0, "bmob_token_invalid");
                return;
            }
            // A null status is treated the same as "auth_unavailable".
            final boolean authUnavailable = status == null || "auth_unavailable".equals(status.permissionReason);
            final boolean sameResourceScope = PublicationPermissionUpdate.sameResourceScope(
                    CustomPetDetailActivity.getPermissionScopePetId(this.this$0),
                    CustomPetDetailActivity.getPermissionScopeBaseUrl(this.this$0), packageId, "https://pet-gallery.example");
            final boolean confirmed = CustomPetDetailActivity.hasConfirmedPermission(this.this$0);
            // When keepConfirmed holds, the flags confirmed earlier for the same scope survive
            // this response. Otherwise all three are replaced, and confirmation is false whenever
            // auth was unavailable.
            if (!PublicationPermissionUpdate.keepConfirmed(sameResourceScope, confirmed, status != null,
                    status == null ? "" : status.permissionReason)) {
                CustomPetDetailActivity.setCanPublish(this.this$0, status != null && status.canPublish);
                CustomPetDetailActivity.setOwnershipKnown(this.this$0, status != null && status.ownershipKnown);
                CustomPetDetailActivity.setPermissionConfirmed(this.this$0, !authUnavailable);
            }
            // Without auth the shown state stays as it was, and another check runs after 10000 ms.
            // The review reason and tokens are left untouched.
            if (authUnavailable) {
                CustomPetDetailActivity.applyPublicationState(this.this$0, CustomPetDetailActivity.getPublicationState(this.this$0), false);
                CustomPetDetailActivity.schedulePublicationRefresh(this.this$0, 10000L);
                return;
            }
            CustomPetDetailActivity.setReviewReason(this.this$0, status.reviewReason);
            Log.i("PET_DETAIL_SCOPE",
                    "permission pet=" + packageId + " request=" + request + " can_publish=" + CustomPetDetailActivity.canPublish(this.this$0)
                    + " ownership_known=" + CustomPetDetailActivity.isOwnershipKnown(this.this$0) + " reason=" + status.permissionReason);
            // Tokens are cleared only for a known owner denied as "not_creator". Unknown ownership
            // never clears them. A null root passes "" as the name.
            if (status.ownershipKnown && !status.canPublish && "not_creator".equals(status.permissionReason)) {
                GalleryRepository.clearUnauthorizedManagementTokens(this.this$0, packageId,
                        CustomPetDetailActivity.getAccountUserId(this.this$0),
                        CustomPetDetailActivity.getPetRoot(this.this$0) != null ? CustomPetDetailActivity.getPetRoot(this.this$0).getName() : "");
            }
            String state = status.effectiveValue();
            final String pendingOperation = CustomPetDetailActivity.getPendingOperation(this.this$0);
            // While a publish request is still pending locally, a remote "private" is shown as
            // "publishing".
            if ("publishing".equals(pendingOperation) && "private".equals(state) && CustomPetDetailActivity.hasPendingPublishRequest(this.this$0)) {
                state = "publishing";
            }
            // A withdrawal resolves to "private" unless the server still reports "public" or
            // "pending". In that case the operation takes that state and a toast is shown.
            if ("withdrawing".equals(pendingOperation)) {
                if (!"public".equals(state) && !"pending".equals(state)) {
                    CustomPetDetailActivity.resolvePendingOperation(this.this$0, "private");
                } else {
                    CustomPetDetailActivity.resolvePendingOperation(this.this$0, state);
                    Toast.makeText(this.this$0,
                            "\u4e0a\u6b21\u53d6\u6d88\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u65b0\u53d6\u6d88", Toast.LENGTH_LONG).show();
                }
            }
            CustomPetDetailActivity.applyPublicationState(this.this$0, state, false);
            // Settled states stop the status poll, and "public" also asks the discover list to
            // refresh. Transitional states check again after 2000 ms.
            if (!"publishing".equals(state) && !"withdrawing".equals(state)) {
                CustomPetDetailActivity.getMainHandler(this.this$0).removeCallbacks(CustomPetDetailActivity.getStatusPollRunnable(this.this$0));
                if ("public".equals(state)) {
                    MainActivity.requestDiscoverRefresh();
                }
            } else {
                CustomPetDetailActivity.schedulePublicationRefresh(this.this$0, 2000L);
            }
        }
    }
