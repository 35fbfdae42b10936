/*
 * Finds a dense dark badge in a bitmap's bottom-left corner and paints over it on a mutable
 * ARGB_8888 copy. The source comes back unchanged when any size, shape, density or surroundings
 * test fails or a Bitmap call throws. clean locates the badge; surroundingsClean checks the ring
 * around it; isOpaqueRegion chooses between a solid fill and transparency; averageAbove supplies
 * the fill colour.
 */
package com.example.jishu_yanzheng.data;

import android.graphics.Bitmap;

public final class AiBadgeCleaner {
    private AiBadgeCleaner() {}

    public static Bitmap clean(Bitmap source) {
        if (source == null) return null;
        int width = source.getWidth(), height = source.getHeight();
        // 尺寸小于96px时不做清理
        if (width < 96 || height < 96) return source;
        // The scan strip is 15% of the width (at least 32 px) by 10% of the height (at least 24
        // px), anchored at the bottom-left. For a 400×300 image: 60×30, starting at row 270.
        int scanWidth = Math.max(32, Math.round(width * 0.15f));
        int scanHeight = Math.max(24, Math.round(height * 0.10f));
        int scanTop = height - scanHeight;
        int[] pixels = new int[scanWidth * scanHeight];
        try { source.getPixels(pixels, 0, scanWidth, 0, scanTop, scanWidth, scanHeight); }
        catch (Exception e) { return source; }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1, dark = 0, light = 0;
        for (int y = 0; y < scanHeight; y++) for (int x = 0; x < scanWidth; x++) {
            int c = pixels[y * scanWidth + x];
            int a = (c >>> 24) & 255, r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            // Dark means alpha above 150 and r+g+b under 300; light means alpha above 150 with
            // every channel above 200. Only dark pixels shape the bounding box.
            if (a > 150 && (r + g + b) < 300) { dark++; minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y); }
            else if (a > 150 && r > 200 && g > 200 && b > 200) light++;
        }
        // At least 80 dark pixels are needed before the box is considered.
        if (dark < 80 || maxX < 0) return source;
        int bw = maxX - minX + 1, bh = maxY - minY + 1;
        // 左下角+贴底约束
        if (minX > Math.max(4, Math.round(width * 0.02f)) || (scanTop + maxY) < height - 2) return source;
        float density = dark / (float) (bw * bh), boxArea = (float) bw * bh / ((float) width * height);
        // The box must be at least 75% dark, cover 0.2% to 5% of the image (240 to 6000 px at
        // 400×300) and contain at least 3 light pixels.
        if (density < 0.75f || boxArea < 0.002f || boxArea > 0.05f || light < 3) return source;
        int left = minX, top = scanTop + minY;
        if (!surroundingsClean(source, width, height, left, top, bw, bh)) return source;
        Bitmap out;
        try { out = source.copy(Bitmap.Config.ARGB_8888, true); } catch (Exception e) { return source; }
        if (out == null) return source;
        // 区域多数像素不透明时用上方平均色填充，否则擦为透明
        boolean patchOpaque = isOpaqueRegion(out, left, top, bw, bh);
        int[] fill = new int[bw * bh];
        if (patchOpaque) {
            // 用标签上方几行的平均色整块填充
            int fillColor = averageAbove(out, left, top, bw);
            for (int i = 0; i < fill.length; i++) fill[i] = fillColor;
        } else {
            // 透明区直接填透明
            for (int i = 0; i < fill.length; i++) fill[i] = 0;
        }
        try { out.setPixels(fill, 0, bw, left, top, bw, bh); } catch (Exception e) { return source; }
        return out;
    }

    private static boolean isOpaqueRegion(Bitmap b, int x, int y, int bw, int bh) {
        int[] px = new int[bw * bh];
        // If the region cannot be read, it is treated as opaque.
        try { b.getPixels(px, 0, bw, x, y, bw, bh); } catch (Exception e) { return true; }
        int opaque = 0; for (int c : px) if (((c >>> 24) & 255) > 200) opaque++;
        // 超过一半像素不透明即视为不透明区域
        return opaque > px.length * 0.5f;
    }

    private static boolean surroundingsClean(Bitmap b, int w, int h, int x, int y, int bw, int bh) {
        // 取包围盒外扩6px的环带
        int dark = 0, transparent = 0, opaque = 0, ex0 = Math.max(0, x - 6), ey0 = Math.max(0, y - 6);
        int ex1 = Math.min(w, x + bw + 6), ey1 = Math.min(h, y + bh + 6);
        int ew = ex1 - ex0, eh = ey1 - ey0; if (ew <= bw || eh <= bh) return false;
        int[] px = new int[ew * eh]; try { b.getPixels(px, 0, ew, ex0, ey0, ew, eh); } catch (Exception e) { return false; }
        double sr = 0, sg = 0, sb = 0;
        for (int j = 0; j < eh; j++) for (int i = 0; i < ew; i++) {
            boolean inBox = i >= x - ex0 && i < x - ex0 + bw && j >= y - ey0 && j < y - ey0 + bh;
            if (inBox) continue; int c = px[j * ew + i]; int a = (c >>> 24) & 255, r = (c >> 16) & 255, g = (c >> 8) & 255, b2 = c & 255;
            if (a < 60) transparent++; else { opaque++; if (r + g + b2 < 300) dark++; sr += r; sg += g; sb += b2; }
        }
        // The count of ring pixels, excluding the box.
        int valid = ew * eh - bw * bh;
        // Rejects if more than 5% of the ring is dark, since the badge would then touch other dark
        // content.
        if (valid <= 0 || dark > valid * 0.05f) return false;
        // 环带大部分透明时直接判定可清理
        if (transparent >= valid * 0.6f) return true;
        // Needing at least half the ring opaque also keeps the divisor below above zero.
        if (opaque < valid * 0.5f) return false;
        double mr = sr / opaque, mg = sg / opaque, mb = sb / opaque, variance = 0;
        for (int j = 0; j < eh; j++) for (int i = 0; i < ew; i++) {
            boolean inBox = i >= x - ex0 && i < x - ex0 + bw && j >= y - ey0 && j < y - ey0 + bh;
            if (inBox) continue; int c = px[j * ew + i]; if (((c >>> 24) & 255) < 60) continue;
            int r = (c >> 16) & 255, g = (c >> 8) & 255, b2 = c & 255; variance += (r-mr)*(r-mr)+(g-mg)*(g-mg)+(b2-mb)*(b2-mb);
        }
        // 标准差小于26视为背景平整
        return Math.sqrt(variance / opaque) < 26;
    }

    private static int averageAbove(Bitmap bitmap, int x, int y, int width) {
        // Averages between 2 and 8 rows directly above the box, limited by the rows available
        // above it.
        int rows = Math.max(2, Math.min(8, y));
        if (rows <= 0) return -1;
        int[] px = new int[width * rows];
        try { bitmap.getPixels(px, 0, width, x, y - rows, width, rows); } catch (Exception e) { return -1; }
        long r = 0, g = 0, b = 0; int n = 0;
        for (int v : px) {
            int a = (v >>> 24) & 255; if (a < 60) continue;
            r += (v >> 16) & 255; g += (v >> 8) & 255; b += v & 255; n++;
        }
        if (n == 0) return -1;
        // Averages only pixels with alpha of at least 60, forces full alpha, and returns -1 when
        // there are none.
        return 0xFF000000 | (((int) (r / n)) << 16) | (((int) (g / n)) << 8) | (int) (b / n);
    }
}
