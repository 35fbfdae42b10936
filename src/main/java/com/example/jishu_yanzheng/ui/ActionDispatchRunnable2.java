/*
 * Defers one of twenty-seven fixed calls until a handler or executor runs it, by storing a kind
 * code and up to three untyped arguments that are cast back to concrete types only inside run. The
 * caller picks the kind, so the objects stored in target, first and second must match the types
 * the chosen branch expects. If they do not, the mismatch surfaces as a ClassCastException on the
 * thread that runs the task, not when the instance is built. Every field is final, so each
 * instance performs exactly one call no matter how often it is posted.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.data.SessionCheckRepository;
import com.example.jishu_yanzheng.data.StickerDraft;
import com.example.jishu_yanzheng.data.StickerDraftStore;
import com.example.jishu_yanzheng.utils.UpdateInfo;

import java.io.File;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import okhttp3.Response;

/**
 * A single Runnable class serves every deferred callback listed in the switch, so adding a branch
 * means adding a case here and making sure callers pass objects of the new types.
 */
public final class ActionDispatchRunnable2 implements Runnable {
    /**
     * Case selector fixed at construction: 0 through 26 pick named branches, and every other
     * value, including negatives, falls through to the default branch.
     */
    public final int kind;
    /**
     * Typed as Object because its runtime class depends on kind: an activity, an inner callback, a
     * view, a Context, a BiConsumer, a BooleanSupplier or a session, depending on the branch.
     */
    public final Object target;
    public final Object first;
    public final Object second;

    /**
     * The constructor takes kind last while the fields list it first; values are stored as given,
     * with no check that they suit the kind.
     */
    public ActionDispatchRunnable2(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Each branch casts the stored objects and forwards them in order. For example, kind 5
        // casts target to LoginActivity$2, first to an okhttp Response and second to a String
        // before calling handleLoginResponse.
        switch (kind) {
            case 0:
                CustomPetDetailActivity.applyPublicationOptions((CustomPetDetailActivity) target, (PetInteractionPreviewSheet.PublicationOptions) first, (boolean[]) second);
                break;
            case 1:
                CustomPetDetailActivity$29.deliverResourceRef((CustomPetDetailActivity$29) target, (BooleanSupplier) first, (InlinePlaybackEditor.ResourceRef) second);
                break;
            case 2:
                CustomPetDetailActivity$37.deliverTextResult((CustomPetDetailActivity$37) target, (String) first, (String) second);
                break;
            case 3:
                GalleryPetDetailActivity$5.deliverApiFailure((GalleryPetDetailActivity$5) target, (BooleanSupplier) first, (GalleryRepository.ApiFailure) second);
                break;
            case 4:
                GalleryPublicCatalogClient.deliverCatalogResult((BooleanSupplier) target, (GalleryRepository.Callback) first, (String) second);
                break;
            case 5:
                LoginActivity$2.handleLoginResponse((LoginActivity$2) target, (Response) first, (String) second);
                break;
            case 6:
                MainActivity.onShareLinkResult((MainActivity) target, (MainActivity.ShareLinkInfo) first, (Exception) second);
                break;
            case 7:
                CustomPetActivity.onFileResult((CustomPetActivity) target, (File) first, (String) second);
                break;
            case 8:
                CustomPetDetailActivity.detachImageListeners((ImageView) target, (ViewTreeObserver.OnDrawListener[]) first, (View.OnAttachStateChangeListener[]) second);
                break;
            case 9:
                CustomPetDetailActivity.showBitmap((CustomPetDetailActivity) target, (Bitmap) first, (ImageView) second);
                break;
            case 10:
                CustomPetDetailActivity.applyTextPair((CustomPetDetailActivity) target, (String) first, (String) second);
                break;
            case 11:
                CustomPetDetailActivity.onPetRecordResult((CustomPetDetailActivity) target, (PetRecord) first, (String) second);
                break;
            case 12:
                CustomPetDetailActivity.onDetailFileResult((CustomPetDetailActivity) target, (File) first, (String) second);
                break;
            case 13:
                CustomPetDetailActivity.updateDialogText((CustomPetDetailActivity) target, (AlertDialog) first, (TextView) second);
                break;
            case 14:
                CustomPetDetailActivity.onFilesReady((CustomPetDetailActivity) target, (File) first, (File) second);
                break;
            case 15:
                CustomPetDetailActivity.onSessionRecordReady((CustomPetDetailActivity) target, (UserSessionManager) first, (PetRecord) second);
                break;
            case 16:
                // Argument order differs here: the activity held in target is passed last, after
                // the draft and its store.
                CustomPetDetailActivity.applyStickerDraft((StickerDraft) first, (StickerDraftStore) second, (CustomPetDetailActivity) target);
                break;
            case 17:
                // Kinds 17 and 18 use target as a plain Context rather than an activity, so any
                // Context can be stored there.
                GalleryImportHelper.importFile((Context) target, (File) first, (GalleryImportHelper.Listener) second);
                break;
            case 18:
                GalleryImportHelper.importFileWithFlag((Context) target, (File) first, (boolean[]) second);
                break;
            case 19:
                // Here target holds the BiConsumer that receives the file and list, not an object
                // the call acts on.
                GalleryPetDetailActivity.deliverFileList((BiConsumer) target, (File) first, (List) second);
                break;
            case 20:
                GalleryPetDetailActivity.onDialogTask((GalleryPetDetailActivity) target, (BooleanSupplier) first, (Dialog) second);
                break;
            case 21:
                GalleryPetDetailActivity.onGalleryTextPair((GalleryPetDetailActivity) target, (String) first, (String) second);
                break;
            case 22:
                GalleryPetDetailActivity.updateLayouts((GalleryPetDetailActivity) target, (LinearLayout) first, (LinearLayout) second);
                break;
            case 23:
                // The result in first is passed ahead of the activity in target, unlike the
                // neighbouring MainActivity branches.
                MainActivity.onSessionCheckResult((SessionCheckRepository.Result) first, (MainActivity) target, (String) second);
                break;
            case 24:
                MainActivity.onPetFileReady((MainActivity) target, (PetRecord) first, (File) second);
                break;
            case 25:
                MainActivity.onTaskFailed((MainActivity) target, (String) first, (Exception) second);
                break;
            case 26:
                ProfileActivity.onUpdateInfo((ProfileActivity) target, (UpdateInfo) first, (String) second);
                break;
            // Reached for kind 27 and also for any value outside 0 to 26, so a mistyped kind lands
            // here and usually fails on the Session cast.
            default:
                PublicationItemUpdateCoordinator.deliverPrepared((CoverGenerationClient.Session) target, (PublicationItemUpdateCoordinator.Callback) first, (PublicationItemUpdateCoordinator.Prepared) second);
                break;
        }
    }
}
