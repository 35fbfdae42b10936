package com.example.jishu_yanzheng.ui;

import android.util.Log;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.data.SharedPetIdentity;

import java.io.File;

    // 公开信息回写必须仍属于请求时的同一个 pet/account/root；任一不符即整体放弃。
    class CustomPetDetailActivity$5 implements GalleryRepository.Callback<GalleryPet> {
        final String val$packageId;
        final File val$requestedRoot;
        final PetRecord val$requestedAccount;
        final CustomPetDetailActivity this$0;

        public CustomPetDetailActivity$5(final CustomPetDetailActivity this$0, final File val$requestedRoot, final String val$packageId, final PetRecord val$requestedAccount) {
            super();
            this.this$0 = this$0;
            this.val$requestedRoot = val$requestedRoot;
            this.val$packageId = val$packageId;
            this.val$requestedAccount = val$requestedAccount;
        }

        // 确认分享身份后补写导入元数据与封面，再回到主线程更新界面。
        @Override
        public void onSuccess(final GalleryPet galleryPet) {
            // The loading flag is cleared on every success, including results thrown away below.
            CustomPetDetailActivity.clearPublicPetLoading(this.this$0);
            // Roots are compared by reference, so another File with the same path counts as a
            // different page. A null result, or a changed root, pet or session, drops the whole
            // result.
            if (galleryPet != null && this.val$requestedRoot == CustomPetDetailActivity.getPetRoot(this.this$0) && this.val$packageId.equals(CustomPetDetailActivity.getPackageId(this.this$0)) && UserSessionManager.getInstance().matchesSession(this.val$requestedAccount)) {
                final boolean remembered;
                try {
                    // If the shared identity cannot be recorded, no metadata, title, cover or view
                    // update follows.
                    remembered = SharedPetIdentity.remember(CustomPetDetailActivity.getPetRoot(this.this$0), this.val$packageId, galleryPet.shareId, galleryPet.packageId);
                }
                catch (final Exception ex) {
                    Log.w("CustomPetDetailActivity", "Unable to confirm shared pet identity", ex);
                    return;
                }
                // These writes happen before anything is posted to the UI thread.
                GalleryImportHelper.updateImportedPublicMetadata(this.this$0, CustomPetDetailActivity.getPetRoot(this.this$0), galleryPet.shareId, galleryPet.name, galleryPet.creatorName);
                GalleryImportHelper.updateImportedDisplayTitle(this.this$0, this.val$requestedRoot, galleryPet.shareId, galleryPet.displayTitle);
                GalleryImportHelper.cachePublicCover(this.this$0.getApplicationContext(), this.val$requestedRoot, galleryPet, this.val$requestedAccount);
                this.this$0.runOnUiThread(new MultiTaskRunnable2(this, this.val$requestedRoot, this.val$requestedAccount, galleryPet, remembered));
            }
        }

        public static void applyConfirmedPet(CustomPetDetailActivity$5 callback, File requestedRoot, PetRecord requestedAccount, GalleryPet galleryPet, boolean remembered) {
                    // This is checked again because the page may close, switch root or change
                    // account before this runs. The package id is not checked again here.
                    if (!CustomPetDetailActivity.isClosing(callback.this$0) && requestedRoot == CustomPetDetailActivity.getPetRoot(callback.this$0) && UserSessionManager.getInstance().matchesSession(requestedAccount)) {
                        CustomPetDetailActivity.setPublicPet(callback.this$0, galleryPet);
                        CustomPetDetailActivity.setPublicPetRoot(callback.this$0, requestedRoot);
                        CustomPetDetailActivity.setPublicPetAccount(callback.this$0, requestedAccount);
                        // Confirmation fires only when remember returned true.
                        if (remembered) {
                            CustomPetDetailActivity.onSharedIdentityConfirmed(callback.this$0);
                        }
                        CustomPetDetailActivity.refreshDetailViews(callback.this$0);
                    }
        }

        @Override
        public void onFailure(final String s) {
            CustomPetDetailActivity.clearPublicPetLoading(this.this$0);
        }
    }
