/*
 * Applies the answer of a management-permission lookup for the open gallery pet to its host
 * activity. The constructor captures the request id, page epoch, pet key and account that were
 * current when the lookup started, and isCurrent compares each with the host's live state so that
 * any mismatch drops the result. The repository callbacks hand the outcome to the UI thread
 * through dispatch runnables. A status sets the known and allowed flags, a failure clears both,
 * and either path then clears the in-flight flag and recomputes the add button.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.GalleryRepository;

class GalleryPetDetailActivity$10 implements GalleryRepository.Callback<GalleryRepository.Status> {
    final GalleryPetDetailActivity host;
    final long request;
    final long page;
    final String pet;
    final PetRecord account;

    public GalleryPetDetailActivity$10(GalleryPetDetailActivity activity, long request, long page, String pet, PetRecord account) {
        this.host = activity;
        this.request = request;
        this.page = page;
        this.pet = pet;
        this.account = account;
    }

    /**
     * Static bridges give the package's dispatch runnables access to the private handlers.
     */
    public static void applyStatus(GalleryPetDetailActivity$10 callback, GalleryRepository.Status value) {
        callback.applyStatus(value);
    }

    public static void deliverOnUi(GalleryPetDetailActivity$10 callback) {
        callback.applyFailure();
    }

    @Override
    public void onSuccess(GalleryRepository.Status value) {
        host.runOnUiThread(new ActionDispatchRunnable(this, 6, value));
    }

    @Override
    public void onFailure(String error) {
        host.runOnUiThread(new LifecycleRunnable(this, 4));
    }

    // 页面、宠物或账号已变化时丢弃过期结果
    private boolean isCurrent() {
        // Every condition must hold; a newer lookup, a new page epoch, a stopped or closing
        // activity, another pet key or a changed session each make the reply stale.
        return request == GalleryPetDetailActivity.getManagementRequest(host)
                && page == GalleryPetDetailActivity.getPageEpoch(host)
                && GalleryPetDetailActivity.isPageStarted(host)
                && !host.isFinishing()
                && !host.isDestroyed()
                && pet.equals(GalleryPetDetailActivity.galleryPackageKeyOf(host))
                && UserSessionManager.getInstance().matchesSession(account);
    }

    private void applyStatus(GalleryRepository.Status value) {
        if (!isCurrent()) return;
        // Cleared only after the freshness check, so a stale reply cannot clear the flag that a
        // newer lookup still owns.
        GalleryPetDetailActivity.clearManagementInFlight(host);
        // A null status yields known=false and allowed=false, the same as a failure.
        GalleryPetDetailActivity.setManagementKnown(host, value != null && value.ownershipKnown);
        GalleryPetDetailActivity.setManagementAllowed(host, value != null && value.canPublish);
        GalleryPetDetailActivity.updateAddButtonStep(host);
    }

    private void applyFailure() {
        if (!isCurrent()) return;
        GalleryPetDetailActivity.clearManagementInFlight(host);
        GalleryPetDetailActivity.setManagementKnown(host, false);
        GalleryPetDetailActivity.setManagementAllowed(host, false);
        GalleryPetDetailActivity.updateAddButtonStep(host);
    }
}
