/*
 * Adapts many callback interfaces to static handlers elsewhere in the UI by holding two captured
 * objects and casting them to whatever each handler needs. Most interface methods ignore kind and
 * always forward to one handler; only onResult and run branch on it. Whoever builds an instance
 * must pair kind, first and second with the interface it will serve. Every cast happens at call
 * time, so a wrong pairing fails with ClassCastException only when the callback fires.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Activity;
import android.widget.TextView;

import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.data.SessionCheckRepository;
import com.example.jishu_yanzheng.feedback.FeedbackCallback;
import com.example.jishu_yanzheng.feedback.FeedbackForm;
import com.example.jishu_yanzheng.ui.widget.GalleryScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.json.JSONObject;

// One object serves many callback interfaces; kind picks the target where a method is shared.
public final class CallbackRouter
        implements GalleryResourceStore.Progress, InlinePlaybackEditor.SaveCompletion, ActionOrderDialog.AsyncCommit, InlinePlaybackSaveTask.Completion, PetInteractionPreviewSheet.IntValue, PrivateShareRestoreSafety.Guard, PublicationSubmissionTracker.Subscription, FeedbackCallback, CoverGenerationClient.Checked, GalleryScrollView.OnPageChangeListener, SessionCheckRepository.Callback {
    /**
     * Read only by onResult (11 versus anything else) and run (8 versus anything else); the other
     * callbacks ignore it.
     */
    public final int kind;
    /**
     * Untyped captures whose real types depend on which interface method is invoked, as the cast
     * in each method shows.
     */
    public final Object first, second;

    /**
     * The argument order is (first, kind, second), which differs from the order the fields are
     * declared in.
     */
    public CallbackRouter(Object first, int kind, Object second) {
        this.kind = kind; this.first = first; this.second = second;
    }

    @Override
    public void onResult2(String message, String detail, boolean success) {
        // Reorders the arguments because the handler takes success before message and detail.
        FeedbackActivity.onSubmitCompleted(((FeedbackActivity) first), ((FeedbackForm) second), success, message, detail);
    }

    @Override
    public void check() throws Exception {
        // first is cast to PrivateShareRestoreSafety.Guard, so the router passes another Guard
        // object together with the workspace.
        PrivateShareRestoreSafety.checkWorkspace(((PrivateShareRestoreSafety.Guard) first), ((PrivateShareRestoreSafety.Workspace) second));
    }

    @Override
    public void close() {
        // Closing the subscription removes the captured observer from the captured task.
        PublicationSubmissionTracker.Task.unsubscribe(((PublicationSubmissionTracker.Task) first), ((PublicationSubmissionTracker.Observer) second));
    }

    @Override
    public void complete(InlinePlaybackSession.SaveResult result, Exception error) {
        // second is passed as the InteractionPreviewState.Playback the handler expects, alongside
        // the save result and any error.
        InlinePlaybackEditor.onAutoSaveResult(((InlinePlaybackEditor) first), ((InteractionPreviewState.Playback) second), result, error);
    }

    @Override
    public void onPageSelected(int page) {
        // Forwards the tab label array and the selected page index to MainActivity's tab handler.
        MainActivity.onInitAppTabsClick(((MainActivity) first), ((TextView[]) second), page);
    }

    @Override
    public void onResult(SessionCheckRepository.Result result) {
        switch (kind) {
            // Kind 11 goes to MainActivity's own handler; any other kind uses SessionExpiryHelper,
            // which accepts any Activity.
            case 11: MainActivity.onSessionExpiryResult(result, ((MainActivity) first), ((String) second)); break;
            default: SessionExpiryHelper.promptIfInvalid (((Activity) first), result, ((String) second));
        }
    }

    @Override
    public void run() throws Exception {
        switch (kind) {
            // Kind 8 acknowledges the pending item with a JSONObject, and every other kind rejects
            // it with an ApiFailure, so second must match the branch that kind selects.
            case 8: InteractionPublicationPackage.Pending.acknowledgePending(((InteractionPublicationPackage.Pending) first), ((JSONObject) second)); break;
            default: InteractionPublicationPackage.Pending.rejectPending (((InteractionPublicationPackage.Pending) first), ((GalleryRepository.ApiFailure) second));
        }
    }

    @Override
    public void save(List list, Consumer consumer) {
        // The raw List and Consumer come from the interface signature; the captured ArrayList is
        // passed ahead of the incoming list.
        InlinePlaybackEditor.applyReorder(((InlinePlaybackEditor) first), ((ArrayList) second), list, consumer);
    }

    @Override
    public void set(int value) {
        // The integer from the sheet is forwarded to setProbabilityTrigger together with the
        // captured playback.
        PetInteractionPreviewSheet.setProbabilityTrigger(((PetInteractionPreviewSheet) first), ((InteractionPreviewState.Playback) second), value);
    }

    @Override
    public void update(long current, long total) {
        // current and total pass through unchanged, so turning them into a fraction or percentage
        // is left to updateEntryProgress.
        GalleryResourceStore.updateEntryProgress(((GalleryResourceStore) first), ((GalleryResourceStore.Entry) second), current, total);
    }

    @Override
    public void complete(InteractionPreviewState state, InlinePlaybackSession.SaveResult result, Exception error) {
        // first is an Exception array and second a CountDownLatch; both are passed with the save
        // outcome to LocalIdleSelectionStore.onSaveComplete.
        LocalIdleSelectionStore.onSaveComplete(((Exception[]) first), ((CountDownLatch) second), state, result, error);
    }
}
