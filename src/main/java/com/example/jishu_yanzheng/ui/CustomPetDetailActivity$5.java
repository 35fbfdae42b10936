/*
 * Takes the public gallery record for a package and applies it only if the page still shows the
 * root, package id and signed-in account captured at request time. It records the shared identity
 * first. It then writes the imported public metadata and display title, caches the public cover,
 * and posts a UI task carrying the pet and the remember result. applyConfirmedPet checks the root
 * and session again on the UI side before it stores the pet, root and account and refreshes the
 * views.
 */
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
        final String packageId;
        final File requestedRoot;
        final PetRecord requestedAccount;
        final CustomPetDetailActivity host;

        public CustomPetDetailActivity$5(final CustomPetDetailActivity host, final File requestedRoot, final String packageId, final PetRecord requestedAccount) {
            super();
            this.host = host;
            this.requestedRoot = requestedRoot;
            this.packageId = packageId;
            this.requestedAccount = requestedAccount;
        }

        // 确认分享身份后补写导入元数据与封面，再回到主线程更新界面。
        @Override
        public void onSuccess(final GalleryPet galleryPet) {
            // Loading is cleared before any check, so a null or stale result still ends the
            // loading state.
            CustomPetDetailActivity.clearPublicPetLoading(this.host);
            // The root is compared by reference with ==, so a different File object for the same
            // path counts as a changed page.
            if (galleryPet != null && this.requestedRoot == CustomPetDetailActivity.getPetRoot(this.host) && this.packageId.equals(CustomPetDetailActivity.getPackageId(this.host)) && UserSessionManager.getInstance().matchesSession(this.requestedAccount)) {
                final boolean remembered;
                try {
                    // The boolean this returns is passed on and later decides whether
                    // onSharedIdentityConfirmed runs.
                    remembered = SharedPetIdentity.remember(CustomPetDetailActivity.getPetRoot(this.host), this.packageId, galleryPet.shareId, galleryPet.packageId);
                }
                catch (final Exception ex) {
                    Log.w("CustomPetDetailActivity", "Unable to confirm shared pet identity", ex);
                    // If remember throws, no metadata, title or cover is written and the UI is not
                    // updated.
                    return;
                }
                GalleryImportHelper.updateImportedPublicMetadata(this.host, CustomPetDetailActivity.getPetRoot(this.host), galleryPet.shareId, galleryPet.name, galleryPet.creatorName);
                GalleryImportHelper.updateImportedDisplayTitle(this.host, this.requestedRoot, galleryPet.shareId, galleryPet.displayTitle);
                GalleryImportHelper.cachePublicCover(this.host.getApplicationContext(), this.requestedRoot, galleryPet, this.requestedAccount);
                this.host.runOnUiThread(new MultiTaskRunnable2(this, this.requestedRoot, this.requestedAccount, galleryPet, remembered));
            }
        }

        public static void applyConfirmedPet(CustomPetDetailActivity$5 callback, File requestedRoot, PetRecord requestedAccount, GalleryPet galleryPet, boolean remembered) {
                    // This runs after the background writes, so the page is checked again: it must
                    // not be closing, must have the same root and must have the same session. The
                    // package id is not compared again at this point.
                    if (!CustomPetDetailActivity.isClosing(callback.host) && requestedRoot == CustomPetDetailActivity.getPetRoot(callback.host) && UserSessionManager.getInstance().matchesSession(requestedAccount)) {
                        CustomPetDetailActivity.setPublicPet(callback.host, galleryPet);
                        CustomPetDetailActivity.setPublicPetRoot(callback.host, requestedRoot);
                        CustomPetDetailActivity.setPublicPetAccount(callback.host, requestedAccount);
                        if (remembered) {
                            CustomPetDetailActivity.onSharedIdentityConfirmed(callback.host);
                        }
                        CustomPetDetailActivity.refreshDetailViews(callback.host);
                    }
        }

        @Override
        public void onFailure(final String s) {
            // A failure only clears loading; any public pet already stored stays as it was.
            CustomPetDetailActivity.clearPublicPetLoading(this.host);
        }
    }
