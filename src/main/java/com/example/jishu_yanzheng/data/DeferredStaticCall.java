/*
 * Packs one of ten static calls and its four arguments into a Runnable, so the call can be handed
 * off and run later. The constructor only stores the arguments. run() casts them to the parameter
 * types of the target chosen by kind and forwards them in stored order. A caller must therefore
 * place and type each argument for the kind it passes.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Set;

import okhttp3.Request;

import org.json.JSONObject;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;

public final class DeferredStaticCall implements Runnable {
    // Selects which static call run() forwards the stored arguments to
    public final int kind;
    /**
     * These are positional argument slots whose meaning depends on kind. For example, for kind 6
     * firstArg is a File and fourthArg an Exception[], while for kind 2 firstArg is a boolean[].
     */
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final Object fourthArg;

    /**
     * kind is the last constructor argument, after the four slots, even though it is assigned
     * first.
     */
    public DeferredStaticCall(Object firstArg, Object secondArg, Object thirdArg, Object fourthArg, int kind) {
        this.kind = kind;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    @Override
    public final void run() {
        // Any kind outside 0 to 8 falls to the default branch, so an unexpected value does not
        // fail here and instead calls readLikedCache. A slot holding the wrong type throws
        // ClassCastException only when run() executes, not at construction.
        switch (kind) {
            case 0:
                GalleryRepository.withdrawNow((Request) firstArg, (Request) secondArg, (GalleryRepository$3) thirdArg, (GalleryRepository.Callback) fourthArg);
                break;
            case 1:
                GalleryRepository$2.continueWithSession((GalleryRepository$2) firstArg, (UserSessionManager) secondArg, (PetRecord) thirdArg, (Runnable) fourthArg);
                break;
            case 2:
                AccountPlaybackClient.persistPendingValue((boolean[]) firstArg, (SharedPreferences) secondArg, (String) thirdArg, (JSONObject) fourthArg);
                break;
            case 3:
                AccountProfileClient.deliverResult((String) firstArg, (AccountProfileClient.Callback) secondArg, (AccountProfileCache) thirdArg, (PetRecord) fourthArg);
                break;
            case 4:
                AccountProfileClient.persistProfile((AccountProfileCache) firstArg, (PetRecord) secondArg, (AccountProfile) thirdArg, (File) fourthArg);
                break;
            case 5:
                AccountProfileClient.dispatchConflict((UserSessionManager) firstArg, (PetRecord) secondArg, (AccountProfileClient.Callback) thirdArg, (AccountProfileCache) fourthArg);
                break;
            case 6:
                AccountResourceOriginals.collectOriginals((File) firstArg, (Set) secondArg, (Context) thirdArg, (Exception[]) fourthArg);
                break;
            case 7:
                GalleryRepository.renameCreatorNow((String) firstArg, (Context) secondArg, (String) thirdArg, (GalleryRepository.Callback) fourthArg);
                break;
            case 8:
                GalleryRepository.fetchDisplayMetadataNow((String) firstArg, (String) secondArg, (String) thirdArg, (GalleryRepository.Callback) fourthArg);
                break;
            default:
                PetFeedbackClient.readLikedCache((PetRecord) firstArg, (boolean[]) secondArg, (Context) thirdArg, (String) fourthArg);
                break;
        }
    }
}
