/*
 * Horizontal card carousel whose single LinearLayout child holds cards sized to the viewport
 * width. Every layout pass and scroll change runs applyTransformations. It finds the card nearest
 * the viewport centre, tells the page listener when that card changes, and shrinks, fades and
 * pulls each card toward the centre by its distance. On release, a drag longer than a twentieth of
 * the width steps one page from currentPage through forceSnapToPage. A shorter drag, or a fling,
 * starts a 50 ms timer whose check smoothly centres the nearest card once scrollX stops changing.
 */
package com.example.jishu_yanzheng.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;


public class GalleryScrollView extends HorizontalScrollView {
    /**
     * -1 means no card reported yet, so the first applyTransformations that finds a card always
     * notifies the listener.
     */
    private int currentPage = -1;
    private boolean initialSnapApplied = false;
    private OnPageChangeListener pageChangeListener;
    /**
     * scrollX sampled by the settle timer; checkScrollSettled compares the current scrollX against
     * it to tell whether scrolling has stopped.
     */
    private int lastScrollX;
    private int touchDownScrollX;
    /**
     * Created lazily by startSnapTimer and reused for every later post.
     */
    private Runnable snapTask;
    private View dotsContainer;

    public GalleryScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Entry points used by the snap runnables
    public static void dispatchScrollCheck(GalleryScrollView view) {
        view.checkScrollSettled();
    }

    public static void dispatchSnap(GalleryScrollView view) {
        view.snapToNearestCard();
    }

    private void applyTransformations() {
        if (getChildCount() == 0) return;
        // Centres are compared in content coordinates: a card's left within the LinearLayout plus
        // left padding, against scrollX plus half the viewport width.
        LinearLayout content = (LinearLayout) getChildAt(0);
        int scrollX = getScrollX();
        int screenCenterX = scrollX + getWidth() / 2;
        int paddingLeft = getPaddingLeft();
        
        // Find the card closest to the center
        int closestChildIndex = -1;
        float minDistance = Float.MAX_VALUE;

        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            int childLeft = child.getLeft();
            int childCenterX = childLeft + child.getWidth() / 2 + paddingLeft;
            float distance = Math.abs(screenCenterX - childCenterX);
            // Strict comparison, so on a tie the lower index wins.
            if (distance < minDistance) {
                minDistance = distance;
                closestChildIndex = i;
            }
        }
        
        // Stays -1 only when the LinearLayout has no cards, and then nothing is reported.
        if (closestChildIndex != currentPage && closestChildIndex != -1) {
            currentPage = closestChildIndex;
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(currentPage);
            }
        }

        // Scale, alpha and translation by distance from the center
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            
            int childLeft = child.getLeft();
            int childCenterX = childLeft + child.getWidth() / 2 + paddingLeft;
            
            float offset = Math.abs(screenCenterX - childCenterX);
            
            // Scale factor: 0.85~1.0 (Range: 0.15)
            float delta = 0.15f;
            // With a 1000 px card 450 px off centre, the ratio is 450/900 = 0.5, giving scale
            // 0.925, alpha 0.5 and a 50 px shift; at 900 px or more it bottoms out at 0.85, 0 and
            // 100 px.
            float scale = 1.0f - delta * Math.min(1.0f, offset / (child.getWidth() * 0.9f));
            child.setScaleX(scale);
            child.setScaleY(scale);
            
            // Alpha factor: 0.0~1.0
            float alpha = 1.0f - Math.min(1.0f, offset / (child.getWidth() * 0.9f));
            child.setAlpha(alpha);
            
            // Translation X (draw closer to center)
            float xTrans = 0.1f * child.getWidth() * Math.min(1.0f, offset / (child.getWidth() * 0.9f));
            // Cards left of centre move right and cards right of centre move left, so neighbours
            // lean toward the middle.
            if (childCenterX < screenCenterX) {
                child.setTranslationX(xTrans); 
            } else {
                child.setTranslationX(-xTrans); 
            }
            
            child.setTranslationZ(0);
        }
    }

    /**
     * Scrolls so that the given page is centered, clamped to the valid page range.
     */
    private void forceSnapToPage(int targetPage) {
        if (getChildCount() == 0) return;
        LinearLayout content = (LinearLayout) getChildAt(0);
        
        // Keeps swipes past either end on a real card: page -1 (swiping back from 0, or from an
        // unset currentPage) becomes 0, and one past the last becomes the last.
        int clampedPage = targetPage;
        if (clampedPage < 0) clampedPage = 0;
        if (clampedPage >= content.getChildCount()) clampedPage = content.getChildCount() - 1;
        
        View child = content.getChildAt(clampedPage);
        int paddingLeft = getPaddingLeft();
        int childLeft = child.getLeft();
        int childCenterX = childLeft + child.getWidth() / 2 + paddingLeft;
        // Unlike the other centre calculations this omits scrollX, so childCenterX minus half the
        // width is already the absolute target scroll. For example, a 1080 px card at left 1080
        // gives target 1620 - 540 = 1080.
        int screenCenterX = getWidth() / 2;
        
        smoothScrollTo(childCenterX - screenCenterX, 0);
    }

    private void checkScrollSettled() {
        // Unchanged since the previous sample means scrolling has settled; otherwise record the
        // new position and check again after 50 ms.
        if (lastScrollX == getScrollX()) {
            snapToNearestCard();
        } else {
            lastScrollX = getScrollX();
            postDelayed(snapTask, 50);
        }
    }

    private void snapToNearestCard() {
        if (getChildCount() == 0) return;
        LinearLayout content = (LinearLayout) getChildAt(0);
        int scrollX = getScrollX();
        int screenCenterX = scrollX + getWidth() / 2;
        int paddingLeft = getPaddingLeft();
        
        int closestChildIndex = 0;
        int minDistance = Integer.MAX_VALUE;

        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            int childLeft = child.getLeft();
            int childCenterX = childLeft + child.getWidth() / 2 + paddingLeft;
            int distance = Math.abs(childCenterX - screenCenterX);
            if (distance < minDistance) {
                minDistance = distance;
                closestChildIndex = i;
            }
        }
        
        // Scroll to make the closest child centered
        View targetChild = content.getChildAt(closestChildIndex);
        int targetChildLeft = targetChild.getLeft();
        int targetChildCenterX = targetChildLeft + targetChild.getWidth() / 2 + paddingLeft;
        // Width 1080, scrollX 1500, nearest card at left 1080 with width 1080: its centre is 1620,
        // the viewport centre is 2040, so it travels -420 and lands at 1080.
        int distanceToTravel = targetChildCenterX - (scrollX + getWidth() / 2);
        
        smoothScrollTo(scrollX + distanceToTravel, 0);
    }

    private void startSnapTimer() {
        if (snapTask == null) {
            snapTask = new SnapTask(this, 0);
        }
        // Baseline for the first settle check 50 ms later.
        lastScrollX = getScrollX();
        postDelayed(snapTask, 50);
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        // super.fling starts the scroller first, so the timer keeps checking until the fling ends.
        startSnapTimer();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs on every layout so cards are already scaled and faded before the first scroll.
        applyTransformations();
        
        // The flag limits this to one posted snap per view instance. Posting defers the snap until
        // the current layout pass is done.
        if (changed && !initialSnapApplied) {
            initialSnapApplied = true;
            // Snap once after the first layout
            post(new SnapTask(this, 1));
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Each card fills the viewport, so no side padding is needed
        int cardWidth = screenWidth;
        
        // With the card as wide as the viewport this is 0, so padding is reset only if something
        // else set it.
        int padding = (screenWidth - cardWidth) / 2;
        if (getPaddingLeft() != padding || getPaddingRight() != padding) {
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
            setClipToPadding(false);
        }

        // Skips resizing when the width spec carries no size.
        if (getChildCount() > 0 && screenWidth > 0) {
            LinearLayout content = (LinearLayout) getChildAt(0);
            for (int i = 0; i < content.getChildCount(); i++) {
                ViewGroup.LayoutParams params = content.getChildAt(i).getLayoutParams();
                // Widths are written before super.onMeasure, so this same measure pass already
                // uses them.
                if (params.width != cardWidth) {
                    params.width = cardWidth;
                }
            }
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        applyTransformations();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownScrollX = getScrollX();
        }
        
        // The super call runs before the release check, so getScrollX reflects this event's
        // movement.
        boolean result = super.onTouchEvent(ev);
        
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            int scrollDeltaX = getScrollX() - touchDownScrollX;
            // For a 1080 px wide view the threshold is 54 px of scroll since ACTION_DOWN.
            int swipeThreshold = getWidth() / 20;
            if (Math.abs(scrollDeltaX) > swipeThreshold) {
                if (scrollDeltaX > 0) {
                    forceSnapToPage(currentPage + 1);
                } else {
                    forceSnapToPage(currentPage - 1);
                }
            } else {
                // A small movement does not change page; the nearest card is re-centred once
                // scrolling stops.
                startSnapTimer();
            }
        }
        return result;
    }

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setDotsContainer(View dotsContainer) {
        this.dotsContainer = dotsContainer;
    }
}
