/*
 * Decodes an image file to an ARGB_8888 bitmap after checking its file size and pixel count. It
 * then either scans the pixels for any alpha below 255 or re-encodes the bitmap as PNG to a
 * stream. Each public operation decodes the file on its own and recycles the bitmap before
 * returning. saveLabel picks the save text from the transparency result.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

final class StaticImageExport {
    private StaticImageExport() {}
    /**
     * Scans the whole array. The private overload below checks only the first count entries, so a
     * reused row buffer can be partly filled.
     */
    public static boolean containsTransparency(int[] pixels) { return containsTransparency(pixels, pixels.length); }

    private static Bitmap decode(File file) throws IOException {
        // The file must exist and be between 1 byte and 128 MiB in size.
        if (file == null || !file.isFile() || file.length() <= 0L || file.length() > 128L * 1024L * 1024L) {
            throw new IOException("export_source_unavailable");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This bounds-only pass reads the dimensions without allocating pixels. The cap below is
        // 33,554,432 pixels, so 8000x4000 passes and 8192x4097 fails.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 32L * 1024L * 1024L) {
            throw new IOException("export_dimensions_invalid");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) throw new IOException("export_decode_failed");
            return bitmap;
        } catch (OutOfMemoryError error) {
            // Out-of-memory is turned into an IOException so callers handle one failure type.
            throw new IOException("export_memory_unavailable", error);
        }
    }

    public static boolean inspectTransparency(File file) throws IOException {
        Bitmap bitmap = decode(file);
        try { return transparent(bitmap); }
        finally { bitmap.recycle(); }
    }

    public static String saveLabel(boolean transparentOutput) { return transparentOutput ? "保存透明图片" : "保存图片"; }

    private static boolean transparent(Bitmap bitmap) {
        // A bitmap without an alpha channel is reported as opaque without scanning it.
        if (!bitmap.hasAlpha()) return false;
        // Each row is read in chunks of at most 4096 pixels, so a width of 10000 gives chunks of
        // 4096, 4096 and 1808.
        int chunkWidth = Math.min(bitmap.getWidth(), 4_096);
        int[] row = new int[chunkWidth];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x += chunkWidth) {
                int count = Math.min(chunkWidth, bitmap.getWidth() - x);
                bitmap.getPixels(row, 0, count, x, y, count, 1);
                if (containsTransparency(row, count)) return true;
            }
        }
        return false;
    }

    public static void writePng(File file, OutputStream output) throws IOException {
        Bitmap bitmap = decode(file);
        try {
            // A false return from compress becomes an IOException. The stream is left open for the
            // caller.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("png_export_failed");
        } finally {
            bitmap.recycle();
        }
    }

    private static boolean containsTransparency(int[] pixels, int count) {
        // The unsigned shift isolates the top alpha byte, so 0xFF000000 gives 255 (opaque) and
        // 0x80FFFFFF gives 128 (transparent).
        for (int i = 0; i < count; i++) if (pixels[i] >>> 24 < 255) return true;
        return false;
    }
}
