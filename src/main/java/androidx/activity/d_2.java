/*
 * Runnable that runs one of fifteen actions on the object in b, chosen by the integer in a:
 * refreshing menus, running a pending task once, a lock-guarded recompose step, loading emoji font
 * metadata, pausing or stopping a lifecycle, cancelling a job, animation ticks, showing the soft
 * keyboard, settling a side sheet, updating text-field end icons, or recreating an activity. The
 * constructor stores both values and run switches on a each time. b is cast without checks, so it
 * must have the type the chosen branch expects, or run throws ClassCastException.
 */
package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.c0_2;
import androidx.lifecycle.Lifecycle$Event;
import androidx.lifecycle.l0_2;

import actionbar.ActionBarHost;
import compat.ContextHelper;
import drag.DragHelper;
import endicon.ClearIconDelegate;
import endicon.DropdownIconDelegate;
import font.FontResult;
import fontprovider.FontFetcher;
import recreate.RecreateHelper;
import recreate.RecreationCallbacks;
import settle.SettleRunnable;
import typeface.TypefaceFactory;

import com.example.jishu_yanzheng.config.LoaderCallback;
import com.example.jishu_yanzheng.pet.FrameAnimPlayer;
import com.example.jishu_yanzheng.pet.PetBrain;
import com.example.jishu_yanzheng.utils.AnalyticsTracker;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

import kotlinx.coroutines.x0_2;

/**
 * Runnable whose behaviour is selected by {@code a}.
 */
public final class d_2 implements Runnable {
    /**
     * Selects the branch in run; codes 0 to 13 have their own cases and every other value falls to
     * the default, which treats b as an Activity.
     */
    public final int a;
    /**
     * Target of the action; its runtime type must match the branch chosen by a.
     */
    public final Object b;

    public d_2(Object o, int i) {
        a = i;
        b = o;
    }

    /**
     * Fetches a font through the delegate, builds a Typeface and metadata repository from it, and
     * reports the outcome to the delegate's callback under lock e. It returns early if no callback
     * is set when it starts. delegate.a() runs after either outcome, outside the lock.
     */
    private final void a() {
        androidx.emoji2.text.r_2 delegate = (androidx.emoji2.text.r_2) this.b;
        synchronized (delegate.e) {
            if (delegate.i == null) return;
        }
        FontResult fontRequestResult;
        try {
            fontRequestResult = delegate.b();
            int resultCode = fontRequestResult.resultCode;
            if (resultCode == 2) {
                synchronized (delegate.e) {
                    // Only takes the lock; nothing is retried here.
                }
            }
            // A non-zero code is thrown and caught by the outer catch, so it reaches onFailed; for
            // code 1 the message reads "fetchFonts result is not OK. (1)".
            if (resultCode != 0) throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");

            // Build the typeface and the metadata from the fetched font.
            Typeface typeface;
            androidx.emoji2.text.u_2 metadataRepo;
            try {
                int traceApiLevel = androidx.core.os.m_2.a;
                // Trace sections nest: each l_2.a is closed by l_2.b in a finally, so the metadata
                // section ends before the typeface section even when creation throws.
                androidx.core.os.l_2.a("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                FontFetcher fetcher = delegate.c;
                Context context = delegate.a;
                fetcher.getClass();
                FontResult[] fonts = {fontRequestResult};
                typeface = TypefaceFactory.IMPL.createFromFonts(context, fonts, 0);
                MappedByteBuffer buffer = AnalyticsTracker.mapFile(delegate.a, fontRequestResult.uri);
                // A missing buffer or typeface is turned into an exception so the failure goes
                // through onFailed.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    androidx.core.os.l_2.a("EmojiCompat.MetadataRepo.create");
                    metadataRepo = new androidx.emoji2.text.u_2(typeface, AnalyticsTracker.readMetadata(buffer));
                } finally {
                    androidx.core.os.l_2.b();
                }
            } finally {
                androidx.core.os.l_2.b();
            }
            // The callback is read again under the lock; if it is null by now, the loaded metadata
            // is dropped.
            synchronized (delegate.e) {
                LoaderCallback callback = delegate.i;
                if (callback != null) {
                    callback.onLoaded(metadataRepo);
                }
            }
            delegate.a();
        } catch (Throwable t) {
            // An exception thrown by onLoaded or by delegate.a() also lands here, so onFailed can
            // be called after onLoaded.
            synchronized (delegate.e) {
                LoaderCallback callback = delegate.i;
                if (callback != null) {
                    callback.onFailed(t);
                }
            }
            delegate.a();
        }
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0: {
                ((c0_2) this.b).invalidateMenu();
                return;
            }
            case 1: {
                // The pending runnable is cleared only after it runs without throwing.
                o_2 owner = (o_2) this.b;
                Runnable pending = owner.b;
                if (pending != null) {
                    pending.run();
                    owner.b = null;
                }
                return;
            }
            case 2: {
                ActionBarHost.refreshMenu((ActionBarHost) this.b);
                return;
            }
            case 3: {
                // Under lock c, e is always cleared, but b is invoked and a() called only when d
                // is zero and f is false; with d equal to 1 only the flag changes.
                q_2 recompose = (q_2) this.b;
                synchronized (recompose.c) {
                    recompose.e = false;
                    if (recompose.d == 0 && !recompose.f) {
                        recompose.b.invoke();
                        recompose.a();
                    }
                }
                return;
            }
            case 4: {
                a();
                return;
            }
            case 5: {
                // ON_PAUSE is sent only when b is zero, which also sets c; ON_STOP needs a to be
                // zero and c set. With b=0 and a=0 both events go out in one run; with b=0 and a=1
                // only pause.
                l0_2 owner = (l0_2) this.b;
                androidx.lifecycle.x_2 registry = owner.g;
                if (owner.b == 0) {
                    owner.c = true;
                    registry.e(Lifecycle$Event.ON_PAUSE);
                }
                if (owner.a == 0 && owner.c) {
                    registry.e(Lifecycle$Event.ON_STOP);
                    owner.e = true;
                }
                return;
            }
            case 6: {
                x0_2 job = (x0_2) this.b;
                if (job != null) {
                    job.e(null);
                }
                return;
            }
            case 7: {
                FrameAnimPlayer.onFrameTick((FrameAnimPlayer) this.b);
                return;
            }
            case 8: {
                PetBrain.onTick((PetBrain) this.b);
                return;
            }
            case 9: {
                View view = (View) this.b;
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                ContextHelper.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
                return;
            }
            case 10: {
                ((com.google.android.material.timepicker.e_2) this.b).m();
                return;
            }
            case 11: {
                // posted is cleared first so the settle runnable can be posted again; settling
                // continues toward the same target while the drag helper reports more work,
                // otherwise the target state is applied through w only when h is 2.
                SettleRunnable thiz = (SettleRunnable) this.b;
                thiz.posted = false;
                SideSheetBehavior behavior = (SideSheetBehavior) thiz.behavior;
                DragHelper dragHelper = behavior.i;
                if (dragHelper != null && dragHelper.continueSettling()) {
                    thiz.continueSettling(thiz.targetState);
                } else if (behavior.h == 2) {
                    behavior.w(thiz.targetState);
                }
                return;
            }
            case 12: {
                ((ClearIconDelegate) this.b).animateIcon(true);
                return;
            }
            case 13: {
                DropdownIconDelegate delegate = (DropdownIconDelegate) this.b;
                // Mirrors the popup's visibility into the icon's checked state and caches it for
                // later checks.
                boolean popupShowing = delegate.autoCompleteView.isPopupShowing();
                delegate.setChecked(popupShowing);
                delegate.popupShowing = popupShowing;
                return;
            }
            default: {
                // Finishing activities are left alone. API 28 and later use plain recreate; older
                // versions try a reflective path and fall back to recreate if it cannot run or
                // fails.
                Activity activity = (Activity) this.b;
                if (activity.isFinishing()) return;
                Handler handler = RecreateHelper.mainHandler;
                Method relaunch = RecreateHelper.relaunchMethod;
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= Build.VERSION_CODES.P) {
                    activity.recreate();
                } else {
                    boolean didRecreate = false;
                    // On API 26 and 27 the reflective relaunch method is required; on any version
                    // a stop method must have been found.
                    if ((sdk != Build.VERSION_CODES.O && sdk != Build.VERSION_CODES.O_MR1 || relaunch != null)
                            && (RecreateHelper.stopMethod != null || RecreateHelper.legacyStopMethod != null)) {
                        try {
                            // Token and main-thread object are read by reflection; if either is
                            // null, didRecreate stays false and the plain recreate below runs.
                            Object token = RecreateHelper.tokenField.get(activity);
                            if (token != null) {
                                Object mainThread = RecreateHelper.mainThreadField.get(activity);
                                if (mainThread != null) {
                                    Application application = activity.getApplication();
                                    RecreationCallbacks callbacks = new RecreationCallbacks(activity);
                                    application.registerActivityLifecycleCallbacks(callbacks);
                                    // Callbacks are registered before the relaunch and a runnable
                                    // tagged 10, carrying the callbacks and token, is queued; the
                                    // runnable tagged 11, carrying the application and callbacks,
                                    // is posted in finally so it is queued even if the relaunch
                                    // throws.
                                    handler.post(new androidx.work.impl.utils.k_2(callbacks, 10, token));
                                    try {
                                        if (sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1) {
                                            // On API 26 and 27 the thread's relaunch method is
                                            // invoked with the token and fixed null, zero and
                                            // false arguments; other versions recreate directly.
                                            relaunch.invoke(mainThread, token // activity token
                                                    , null, null, 0, false, null, null, false, false);
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        handler.post(new androidx.work.impl.utils.k_2(application, 11, callbacks));
                                    }
                                    didRecreate = true;
                                }
                            }
                        } catch (Throwable t) {
                            // any failure of the reflective path falls back to the standard recreate
                            didRecreate = false;
                        }
                    }
                    if (!didRecreate) {
                        activity.recreate();
                    }
                }
                return;
            }
        }
    }

}
