/*
 * Adapter that implements several callback interfaces at once and casts its single target to
 * whatever type the called method expects. The constructor chosen sets type and, for most
 * constructors, creates or stores the target. Menu callbacks forward to a bubble manager or nested
 * popup; inset callbacks, chosen by type, update an inset-aware view, a bottom-sheet form or a
 * coordinator layout; the content accessors read a platform ContentInfo. It also runs Reed–Solomon
 * correction over interleaved codeword blocks and handles swipe-to-dismiss. Calling a method that
 * expects a different target type throws ClassCastException.
 */
package app.holder;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.core.widgets.analyzer.c_2;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.h2_2;
import androidx.core.view.h_2;
import androidx.core.view.j0_2;
import androidx.core.view.j2_2;
import androidx.core.view.k0_2;
import androidx.recyclerview.widget.m0_2;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.ChecksumException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import codec.GaloisFields;
import command.ViewCommand;
import coordinator.ChildLayoutParams;
import inputcontent.InputContentImpl;
import insets.InsetAwareView;
import listener.IndexListener;
import menu.DelayedHoverTask;
import menu.ExplicitCommitCallback;
import menu.GenerationFailedTask;
import menu.NestedMenuInfo;
import menu.NestedMenuPopup;
import menu.OperationTracker;
import menu.PreviewFileFilter;
import shared.SharedValues;
import sheet.EdgeInsetsCallback;
import sheet.LoginFormState;
import textview.TextViewHelper;
import widget.BubbleUIManager;
import widget.DismissClick;
import widget.ItemHoverListener;
import widget.StateCallback;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Holds one target object; {@link #type} selects how each interface method treats it.
 */
public class MultiTypeHolder implements h_2, IndexListener, StateCallback, PreviewFileFilter,
        ItemHoverListener, DismissClick, androidx.core.view.z_2, ViewCommand {

    /**
     * Not final; the (int, boolean) constructor leaves it null, so methods that dereference it
     * throw NullPointerException until it is assigned.
     */
    public Object target;
    /**
     * Read only by toString and f; every other method relies on the runtime type of target.
     */
    public final int type;

    public MultiTypeHolder(Object delegate, int type) {
        this.target = delegate;
        this.type = type;
    }

    /** Creates a holder without a target. */
    public MultiTypeHolder(int type, boolean marker) {
        this.type = type;
    }

    @Override
    public void onSelected(int index) { }

    @Override
    public void onStateChanged(int state) { }

    @Override
    public void closeMenu(ExplicitCommitCallback menu, boolean allMenusAreClosing) {
        // A GenerationFailedTask's whole root menu is closed without animation before the event is
        // forwarded.
        if (menu instanceof GenerationFailedTask) {
            ((GenerationFailedTask) menu).parent.getRoot().close(false);
        }
        // Forwarding happens only when a callback is set.
        PreviewFileFilter presenter = ((BubbleUIManager) target).callback;
        if (presenter != null) presenter.closeMenu(menu, allMenusAreClosing);
    }

    @Override
    public boolean onSubMenuSelected(ExplicitCommitCallback subMenu) {
        BubbleUIManager thiz = (BubbleUIManager) target;
        // The manager's own menu is not treated as a submenu; otherwise the callback decides, and
        // the result is false when there is no callback.
        if (subMenu == thiz.menu) return false;
        GenerationFailedTask sub = (GenerationFailedTask) subMenu;
        // The getClass calls serve as null checks, throwing NullPointerException for a missing
        // item or manager.
        sub.item.getClass();

        thiz.getClass();
        PreviewFileFilter p = thiz.callback;
        return p != null && p.onSubMenuSelected(subMenu);
    }

    /**
     * Removes every message posted with this menu as its token, which cancels its pending delayed
     * hover task.
     */
    @Override
    public void cancelPending(ExplicitCommitCallback menu, MenuItem item) {
        ((NestedMenuPopup) target).handler.removeCallbacksAndMessages(menu);
    }

    @Override
    public void postDelayedSelection(ExplicitCommitCallback rootMenu, OperationTracker itemImpl) {
        NestedMenuPopup thiz = (NestedMenuPopup) target;
        // All pending messages are cleared regardless of token, then rootMenu is located in
        // showingMenus by identity.
        thiz.handler.removeCallbacksAndMessages(null);
        java.util.ArrayList<NestedMenuInfo> monitor = thiz.showingMenus;
        int rootMenuIndex = -1;
        for (int i = 0, n = monitor.size(); i < n; i++) {
            if (rootMenu == monitor.get(i).menu) {
                rootMenuIndex = i;
                break;
            }
        }
        // If rootMenu is not currently shown, no task is posted.
        if (rootMenuIndex == -1) return;
        int nextIndex = rootMenuIndex + 1;
        // The menu after rootMenu, or null when rootMenu is last: with three menus and rootMenu at
        // index 2, nextIndex is 3 and the result is null.
        NestedMenuInfo nextMonitor = nextIndex < monitor.size()
                ? monitor.get(nextIndex) : null;
        // The task fires 200 ms after now on the uptime clock; rootMenu is the token, so
        // cancelPending can remove it.
        long token = (long) 200 + SystemClock.uptimeMillis();
        thiz.handler.postAtTime(new DelayedHoverTask(this, nextMonitor, itemImpl, rootMenu),
                rootMenu, token);
    }

    // Mode 0 corrects every codeword; other modes only the even or odd positions.
    public int correctErrors(byte[] codewordBytes, int start, int dataCodewords, int ecCodewords, int mode)
            throws ChecksumException {
        // With 4 data and 6 error-correction codewords in mode 1: 10 codewords, divisor 2, a
        // 5-element array filled from the even positions 0, 2, 4, 6, 8, and 3 correction codewords
        // passed on. Mode 2 takes the odd positions.
        int codewords = dataCodewords + ecCodewords;
        int divisor = mode == 0 ? 1 : 2;
        int[] codewordsInts = new int[codewords / divisor];
        for (int i = 0; i < codewords; i++) {
            if (mode == 0 || i % 2 == mode - 1) {
                // Masking turns each signed byte into an unsigned value from 0 to 255.
                codewordsInts[i / divisor] = codewordBytes[i + start] & 0xff;
            }
        }
        int errorsCorrected;
        try {
            // The decoder returns how many errors it fixed; a ReedSolomonException is rethrown as
            // ChecksumException.
            errorsCorrected = ((androidx.core.view.e_2) target).m(codewordsInts, ecCodewords / divisor);
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        }
        // Only data positions are written back; correction codewords keep their original bytes. In
        // mode 1 with 4 data codewords, positions 0 and 2 receive array entries 0 and 1.
        for (int i = 0; i < dataCodewords; i++) {
            if (mode == 0 || i % 2 == mode - 1) {
                codewordBytes[i + start] = (byte) codewordsInts[i / divisor];
            }
        }
        return errorsCorrected;
    }

    @Override
    public ClipData b() {
        return ((ContentInfo) target).getClip();
    }

    @Override
    public int l() {
        return ((ContentInfo) target).getSource();
    }

    @Override
    public int h() {
        return ((ContentInfo) target).getFlags();
    }

    @Override
    public ContentInfo i() {
        return (ContentInfo) target;
    }

    @Override
    public String toString() {
        switch (type) {
            case 1:
                return "ContentInfoCompat{" + (ContentInfo) target + "}";
            default:
                return super.toString();
        }
    }

    @Override
    public boolean swipeDismiss(View child) {
        // Acts only when v accepts the child. With direction 0 under right-to-left or direction 1
        // under left-to-right, the child moves left by its width; otherwise it moves right. It is
        // then hidden and the listener is told.
        SwipeDismissBehavior thiz = (SwipeDismissBehavior) target;
        if (thiz.v(child)) {
            WeakHashMap viewTags = androidx.core.view.a1_2.a;
            // Layout direction 1 is right-to-left.
            boolean trackingRtl = k0_2.d(child) == 1;

            int direction = thiz.e;
            boolean dismissToLeft = direction == 0 && trackingRtl
                    || direction == 1 && !trackingRtl;

            child.offsetLeftAndRight(dismissToLeft ? -child.getWidth() : child.getWidth());

            child.setAlpha(0f);

            androidx.core.view.e_2 listener = thiz.b;
            if (listener != null) {
                listener.p(child);
            }
            return true;
        }
        return false;
    }

    @Override
    public j2_2 f(View view, j2_2 insets) {
        switch (type) {
            case 14: {
                InsetAwareView delegate = (InsetAwareView) target;
                // Left, top and right insets are copied, not bottom; the insets are returned
                // unchanged.
                delegate.insetLeft = insets.a();
                delegate.insetTop = insets.b();
                delegate.insetRight = insets.c();
                delegate.updateInsets();
                return insets;
            }
            case 18: {
                LoginFormState thiz = (LoginFormState) target;
                // The old callback is removed before the new one is created, and the contains
                // check stops duplicates, so the behavior's list holds at most one callback from
                // this form.
                EdgeInsetsCallback old = thiz.edgeCallback;
                if (old != null) {
                    thiz.behavior.W.remove(old);
                }
                thiz.edgeCallback = new EdgeInsetsCallback(thiz.container, insets);
                thiz.edgeCallback.applyToWindow(thiz
                        .getWindow());
                BottomSheetBehavior bottomSheetBehavior = thiz.behavior;
                EdgeInsetsCallback edgeCallback = thiz.edgeCallback;
                ArrayList insetListeners = bottomSheetBehavior.W;
                if (!insetListeners.contains(edgeCallback)) {
                    insetListeners.add(edgeCallback);
                }
                return insets;
            }
            default: {
                h2_2 inset = insets.a;
                CoordinatorLayout thiz = (CoordinatorLayout) target;
                // Work happens only when the insets differ from the stored ones; the view draws
                // when d() is positive or a background exists.
                if (!androidx.core.util.b_2.a(thiz.o, insets)) {
                    thiz.o = insets;
                    boolean z = insets.d() > 0;
                    thiz.p = z;
                    thiz.setWillNotDraw(!z && thiz.getBackground() == null);

                    if (!inset.m()) {
                        for (int i = 0, childCount = thiz.getChildCount(); i < childCount; i++) {
                            View child = thiz.getChildAt(i);
                            WeakHashMap viewTags = androidx.core.view.a1_2.a;
                            if (j0_2.b(child)
                                    && ((ChildLayoutParams) child.getLayoutParams()).behavior != null
                                    && inset.m()) {
                                break;
                            }
                        }
                    }
                    // A layout pass is requested after any change of insets.
                    thiz.requestLayout();
                }
                return insets;
            }
        }
    }

    public MultiTypeHolder(int type) {
        this.type = type;
        // Type 8 uses the shared singleton; any other type gets a new e_2 built from the default
        // field and 24.
        switch (type) {
            case 8:
                target = SharedValues.INSTANCE;
                return;
            default:
                target = new androidx.core.view.e_2(GaloisFields.DEFAULT_FIELD, 24);
                return;
        }
    }

    public MultiTypeHolder(TextView view) {
        this.type = 16;
        this.target = new TextViewHelper(view);
    }

    public MultiTypeHolder(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.type = 13;
        // API 25 and later use InputContentImpl; earlier versions use c_2.
        if (Build.VERSION.SDK_INT >= 25) {
            this.target = new InputContentImpl(contentUri, description, linkUri);
        } else {
            this.target = new c_2(contentUri, description, linkUri);
        }
    }

    public MultiTypeHolder(ContentInfo info) {
        this.type = 1;
        // getClass acts as a null check, so a null info throws NullPointerException.
        info.getClass();
        this.target = info;
    }

    public MultiTypeHolder(Context context, m0_2 listener) {
        this.type = 2;
        this.target = new androidx.core.view.e_2(context, listener);
    }
}
