/*
 * Lets thirteen different three-argument static calls across the account, gallery,
 * cover-generation and feedback code be queued with one Runnable class. The task holds three
 * untyped arguments and a selector. run() casts the arguments to the types the chosen method
 * expects and calls that method. The positional order of first, second and third must match the
 * casts in the chosen case, and a mismatch only shows up when run() executes, as a
 * ClassCastException.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetInfo;
import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

import org.json.JSONObject;

public final class MultiArgTask implements Runnable {
    public final int selector;
    /**
     * Typed as Object so one class serves every case; their meaning comes only from selector, e.g.
     * for 9 the first two are Strings and the third is a gallery callback.
     */
    public final Object first, second, third;

    /**
     * Selector is the last constructor parameter even though the fields list it first; pass the
     * three arguments in the target method's parameter order.
     */
    public MultiArgTask(Object first, Object second, Object third, int selector) {
        this.selector = selector;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // A null argument passes every cast and reaches the target method unchanged.
        switch (selector) {
            case 0: AccountPlaybackClient.notifyConflict
                    ((AccountPlaybackClient.Callback) first,
                            ((AccountPlaybackClient.Reply) second), ((JSONObject) third)); break;
            // The Exception array is shared by reference, so whatever the callee stores in it is
            // visible to the code that built the task.
            case 1: AccountReadyResources.Scope.runGuarded
                    ((AccountReadyResources.Scope) first, ((AccountResourceClient.Checked) second),
                            ((Exception[]) third)); break;
            case 2: GalleryRepository.executeStatusNow
                    ((GalleryRepository.StatusRequest) first, ((GalleryRepository$2) second),
                            ((GalleryRepository.Callback) third)); break;
            case 3: GalleryRepository$3.resumeWithSession((GalleryRepository$3) first,
                    ((CoverGenerationClient.Session) second), ((Runnable) third)); break;
            case 4: AccountProfileClient.loadCachedProfile(((AccountProfile[]) first),
                    ((Context) second), ((PetRecord) third)); break;
            case 5: AccountProfileClient.notifyConflict
                    ((AccountProfileClient.Callback) first, ((AccountProfileCache) second),
                            ((PetRecord) third)); break;
            case 6: AccountProfileClient.failOnMainThread
                    ((PetRecord) first, ((AccountProfileClient.Callback) second),
                            ((String) third)); break;
            case 7: AppSessionClient.issueSessionRequest(((PetInfo) first),
                    ((Context) second), ((UserSessionManager) third)); break;
            // Same shared-array arrangement as case 1, here for the cover-generation session.
            case 8: CoverGenerationClient.Session.runCheckedCapturing
                    ((CoverGenerationClient.Session) first,
                            ((CoverGenerationClient.Checked) second), ((Exception[]) third)); break;
            case 9: GalleryRepository.awaitCoverSync((String) first, (String) second,
                    ((GalleryRepository.Callback) third)); break;
            case 10: GalleryRepository.readPublicationNow((CoverGenerationClient.Session) first,
                    ((String) second), ((GalleryRepository.Callback) third)); break;
            case 11: LateCoverRecovery.recoverLateCovers((CoverGenerationClient.Session) first,
                    ((Context) second), ((Runnable) third)); break;
            // Selector 12 and any value above 11 or below 0 land here, so a mistyped selector
            // fails at these casts when the arguments are of other types.
            default: PetFeedbackClient.warmUp(((PetRecord) first), ((String[]) second),
                    ((UserSessionManager) third)); break;
        }
    }
}
