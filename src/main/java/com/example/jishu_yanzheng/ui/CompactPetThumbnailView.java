package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

/**
 * Thumbnail that draws only the visible (non-transparent) part of a bitmap,
 * either cropped to fill or fitted inside the padded area.
 *
 * <p>The finished rendering is cached in a view-sized bitmap ({@link #baked}) and
 * drawn directly while the source, size and scale mode stay the same. Drawables
 * that are not plain bitmaps go through the stock {@link ImageView} drawing.</p>
 */
final class CompactPetThumbnailView extends ImageView {
    /** Reused across all instances: every thumbnail draws the same way. */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused by every fallback draw so onDraw does not allocate a RectF per frame.
     */
    private final RectF destination = new RectF();

    /**
     * {@code true} scales the visible bounds to cover the padded area (overflow
     * clipped); {@code false} fits them inside it, never larger than the scale at
     * which the bitmap's longer side matches the available width. Updated by
     * {@link #setCropFill}.
     */
    private boolean cropFill;

    /** Source bitmap that {@link #visibleBounds} was computed for. */
    private Bitmap measuredBitmap;

    /**
     * Visible-pixel rectangle of measuredBitmap in source pixel coordinates. It is null until the
     * first draw of a BitmapDrawable and is recomputed only when the bitmap instance changes.
     */
    private Rect visibleBounds;

    /**
     * Finished thumbnail rendered once at this view's current size, then drawn
     * with {@link Canvas#drawBitmap(Bitmap, float, float, Paint)} on later frames.
     */
    private Bitmap baked;

    /**
     * Together with the next three fields, this is the key of the bake: source instance, scale
     * mode and view size. isBakeUsable compares all of them with the live state, and any
     * difference forces a re-render.
     */
    private Bitmap bakedFrom;

    private boolean bakedCropFill;

    private int bakedWidth;
    private int bakedHeight;

    public CompactPetThumbnailView(Context context) {
        super(context);
    }

    /**
     * @return the bound drawable's bitmap, or {@code null} when it is not a
     * {@link BitmapDrawable}.
     */
    private Bitmap currentSourceBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /**
     * Finds the non-transparent pixels. Bitmaps without alpha and hardware bitmaps
     * (whose pixels cannot be read back) use the whole frame. Alpha is the upper
     * 8 bits of a pixel.
     *
     * @return the smallest rectangle containing every non-transparent pixel, or the
     * whole frame when there is none
     */
    private static Rect findVisibleBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (!bitmap.hasAlpha() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.getConfig() == Bitmap.Config.HARDWARE)) {
            return new Rect(0, 0, width, height);
        }

        // Start with an inverted box (left = width, right = -1) so the first visible pixel sets
        // every edge. With no visible pixel it stays inverted, and the check below catches that.
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        // One row buffer is reused for every row, so scratch memory is width ints rather than the
        // whole bitmap.
        int[] row = new int[width];
        for (int y = 0; y < height; y += 1) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x += 1) {
                if ((row[x] >>> 24) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    // Rows are scanned top-down, so the last row with a visible pixel is the
                    // bottom edge.
                    bottom = y;
                }
            }
        }
        // No visible pixel: fall back to the whole frame.
        if (right < left) {
            return new Rect(0, 0, width, height);
        }
        // Rect right and bottom are exclusive. Visible pixels in columns 3..7 and rows 2..5 give
        // Rect(3, 2, 8, 6), which is 5 × 4.
        return new Rect(left, top, right + 1, bottom + 1);
    }

    /**
     * @return {@code true} when {@link #baked} was rendered from the <em>current</em>
     * source bitmap at the <em>current</em> size and scale mode, so drawing it is a
     * faithful stand-in for the live drawable.
     */
    private boolean isBakeUsable() {
        // The source is compared by identity. A new bitmap instance invalidates the bake even if
        // its pixels are equal.
        return baked != null
                && !baked.isRecycled()
                && bakedFrom != null
                && !bakedFrom.isRecycled()
                && bakedFrom == currentSourceBitmap()
                && bakedCropFill == cropFill
                && bakedWidth == getWidth()
                && bakedHeight == getHeight();
    }

    /** Drops the cached finished thumbnail, e.g. when the source or size changes. */
    private void releaseBaked() {
        // A failing recycle is swallowed so release never throws out of onDraw or detach. The
        // fields below are reset either way.
        if (baked != null && !baked.isRecycled()) {
            try {
                baked.recycle();
            } catch (Throwable ignored) {
            }
        }
        // bakedCropFill is left as is; a null bakedFrom is enough to make isBakeUsable fail.
        baked = null;
        bakedFrom = null;
        bakedWidth = 0;
        bakedHeight = 0;
    }

    /**
     * Renders the visible bounds of {@code source} into {@link #baked} once.
     *
     * <p>Best-effort: any throwable while allocating or drawing leaves
     * {@link #baked} {@code null}, and {@link #onDraw} then draws the bitmap
     * directly.</p>
     *
     * <p>Allocated as software {@code ARGB_8888}: a HARDWARE bitmap cannot be the
     * target of a {@link Canvas}.</p>
     */
    private boolean tryBake(Bitmap source, float left, float top, float width, float height) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // No bake before layout or for an empty target. The caller then draws the bitmap directly.
        if (viewWidth <= 0 || viewHeight <= 0 || width <= 0.0f || height <= 0.0f) {
            return false;
        }
        // Release the previous cache before allocating a new view-sized bitmap.
        releaseBaked();
        Bitmap target = null;
        try {
            // Recycle on a partially failed bake: allocation may succeed and a later
            // draw still throw.
            target = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas bakeCanvas = new Canvas(target);
            // The destination is rounded to whole pixels. For example, left 10.4 with width 50.3
            // gives 10 to 61.
            Rect bakedDest = new Rect(Math.round(left), Math.round(top), Math.round(left + width), Math.round(top + height));
            bakeCanvas.drawBitmap(source, visibleBounds, bakedDest, bitmapPaint);
        } catch (Throwable bakeFailure) {
            if (target != null && !target.isRecycled()) {
                try {
                    target.recycle();
                } catch (Throwable ignored) {
                }
            }
            return false;
        }
        // Fields are set only after the draw succeeded, so a failed bake leaves baked null.
        baked = target;
        bakedFrom = source;
        bakedCropFill = cropFill;
        bakedWidth = viewWidth;
        bakedHeight = viewHeight;
        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        // Frees the view-sized cache while off-window. The first draw after reattaching bakes
        // again.
        releaseBaked();
        super.onDetachedFromWindow();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDraw(Canvas canvas) {
        // Fast path: paint the cached finished thumbnail.
        if (isBakeUsable()) {
            canvas.drawBitmap(baked, 0.0f, 0.0f, null);
            return;
        }
        // Drawables that are not plain bitmaps use the stock ImageView drawing.
        if (!(getDrawable() instanceof BitmapDrawable)) {
            // The stock path never uses the cache, so it is freed here.
            releaseBaked();
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        // Drawing a recycled bitmap throws, so a missing or recycled bitmap draws nothing.
        if (bitmap == null || bitmap.isRecycled()) {
            releaseBaked();
            return;
        }

        // The full pixel scan runs only when the bitmap instance changes.
        if (bitmap != measuredBitmap || visibleBounds == null) {
            measuredBitmap = bitmap;
            visibleBounds = findVisibleBounds(bitmap);
        }
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // When the padding takes the whole view there is nothing to draw.
        if (availableWidth <= 0.0f || availableHeight <= 0.0f) {
            return;
        }

        // Example with a 200 × 170 padded area, a 400 × 400 bitmap and visible bounds of 100 × 50:
        // covering = max(2, 3.4) = 3.4; fitting = min(2, 3.4) = 2; natural = 200 / 400 = 0.5. Fit
        // uses 0.5 (50 × 25), and crop uses 3.4 (340 × 170).
        int source = Math.max(bitmap.getWidth(), bitmap.getHeight());
        float coveringScale = Math.max(availableWidth / (float) visibleBounds.width(),
                availableHeight / (float) visibleBounds.height());
        // Only the available width is compared with the longer bitmap side, whatever the available
        // height is.
        float naturalScale = availableWidth / (float) source;
        float fittingScale = Math.min(availableWidth / (float) visibleBounds.width(),
                availableHeight / (float) visibleBounds.height());
        // Crop covers the padded area; fit keeps the visible bounds inside it and
        // never exceeds the whole-bitmap scale.
        float scale = cropFill
                ? coveringScale
                : Math.min(naturalScale, fittingScale);
        float width = visibleBounds.width() * scale;
        float height = visibleBounds.height() * scale;
        // In crop mode the width can exceed availableWidth, and the negative offset splits the
        // overflow evenly. A width of 340 in 200 gives paddingLeft - 70.
        float left = getPaddingLeft() + (availableWidth - width) / 2.0f;
        float top = getPaddingTop() + (availableHeight - height) / 2.0f;

        // After a successful bake, later frames take the fast path until the source, size or mode
        // changes.
        if (tryBake(bitmap, left, top, width, height)) {
            canvas.drawBitmap(baked, 0.0f, 0.0f, null);
            return;
        }

        // Clipping to the padded area keeps crop-mode overflow off the padding.
        destination.set(left, top, left + width, top + height);
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + availableWidth, getPaddingTop() + availableHeight);
        canvas.drawBitmap(bitmap, visibleBounds, destination, bitmapPaint);
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is always 0.85 × width, whatever the height spec allows; a width of 200 gives
        // 170. The width spec's mode is not consulted.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round(width * 0.85f);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Switches between crop-to-fill and fit, invalidating any bake rendered for
     * the previous mode. Does nothing when the mode is unchanged.
     */
    public void setCropFill(boolean cropFill) {
        if (this.cropFill == cropFill) {
            return;
        }
        this.cropFill = cropFill;
        // The bake was produced with the old scale; drop it so the next draw
        // re-renders with the other geometry.
        releaseBaked();
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Releases the bake before the new bitmap is bound.
        releaseBaked();
        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Setting the same drawable again keeps the bake. isBakeUsable still checks the bitmap
        // instance on every draw.
        if (drawable != getDrawable()) {
            // Only a different drawable invalidates the cache.
            releaseBaked();
        }
        super.setImageDrawable(drawable);
    }
}
