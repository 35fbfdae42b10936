/*
 * Finds a pet's root images in a directory by fixed fallback orders, and turns image data or
 * bitmaps into lossless WebP bytes or files. preview, illustration and baseTransparent all pass
 * the same six names to firstExisting, in a different priority, trying WebP before PNG each time.
 * toLosslessWebp and writeLosslessWebp share losslessWebpFormat, and toLosslessWebp also checks
 * its output with hasWebpHeader.
 */
package com.example.jishu_yanzheng.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public final class PetMediaFiles {
    private PetMediaFiles() {}

    public static final String ILLUSTRATION_WEBP = "illustration.webp";
    public static final String BASE_TRANSPARENT_WEBP = "base_transparent.webp";
    public static final String DISPLAY_WEBP = "display.webp";
    public static final String ACTION_PREVIEW_WEBP = "preview.webp";
    public static final String PREVIEW_WEBP = "preview.webp";

    /**
     * Example: a directory holding only base_transparent.png and illustration.webp yields
     * illustration.webp, since the preview names come first and illustration precedes
     * base_transparent.
     */
    public static File preview(File dir) {
        return firstExisting(dir,
                "preview.webp", "preview.png", ILLUSTRATION_WEBP, "illustration.png",
                BASE_TRANSPARENT_WEBP, "base_transparent.png");
    }

    public static File illustration(File dir) {
        return firstExisting(dir, ILLUSTRATION_WEBP, "illustration.png", "preview.webp", "preview.png",
                BASE_TRANSPARENT_WEBP, "base_transparent.png");
    }

    public static File baseTransparent(File dir) {
        return firstExisting(dir, BASE_TRANSPARENT_WEBP, "base_transparent.png",
                "preview.webp", "preview.png", ILLUSTRATION_WEBP, "illustration.png");
    }

    public static boolean isActionPreviewName(String name) {
        return "preview.webp".equalsIgnoreCase(name)
                || "preview.png".equalsIgnoreCase(name);
    }

    /**
     * Case-insensitive; it also accepts base_raw_green.png, which none of the lookup methods here
     * search for.
     */
    public static boolean isCanonicalRootImageName(String name) {
        if (name == null) return false;
        return "preview.webp".equalsIgnoreCase(name)
                || "preview.png".equalsIgnoreCase(name)
                || "illustration.webp".equalsIgnoreCase(name)
                || "illustration.png".equalsIgnoreCase(name)
                || "base_transparent.webp".equalsIgnoreCase(name)
                || "base_transparent.png".equalsIgnoreCase(name)
                || "base_raw_green.png".equalsIgnoreCase(name);
    }

    public static File canonicalWebpSibling(File png) {
        if (png == null) return null;
        String name = png.getName();
        // A name ending in .webp, in any case, returns the same File.
        if (name.toLowerCase(Locale.US).endsWith(".webp")) return png;
        // The base is the name before the last dot, or the whole name when there is no dot or the
        // only dot comes first: "a.b.png" gives "a.b", while ".png" stays ".png".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        return new File(png.getParentFile(), androidx.activity.h_2.concat(base, ".webp"));
    }

    public static byte[] toLosslessWebp(byte[] data) throws IOException {
        if (data == null || data.length == 0) throw new IOException("empty image");
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) throw new IOException("decode image failed");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!bitmap.compress(losslessWebpFormat(), 100, out)) {
                throw new IOException("webp encode failed");
            }
            byte[] output = out.toByteArray();
            // Checks the RIFF container tag and the WEBP form type, so a compress call that
            // reported success but produced other bytes still throws.
            if (!hasWebpHeader(output)) throw new IOException("invalid webp output");
            return output;
        } finally {
            // Recycles the bitmap decoded here even when encoding fails. The caller-owned bitmap
            // in writeLosslessWebp is left intact.
            bitmap.recycle();
        }
    }

    public static void writeLosslessWebp(Bitmap bitmap, File file) throws IOException {
        if (bitmap == null) throw new IOException("missing bitmap");
        File parent = file == null ? null : file.getParentFile();
        if (file == null) throw new IOException("missing output file");
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("mkdir failed");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(losslessWebpFormat(), 100, out)) {
                throw new IOException("webp encode failed");
            }
        }
    }

    public static File firstExisting(File dir, String... names) {
        if (dir == null || names == null) return null;
        for (String name : names) {
            // Null or blank names are skipped and only regular files match, so a directory named
            // preview.webp is passed over; null is returned when nothing matches.
            if (name == null || name.trim().isEmpty()) continue;
            File file = new File(dir, name);
            if (file.isFile()) return file;
        }
        return null;
    }

    public static boolean hasWebpHeader(byte[] data) {
        // Bytes 4 to 7 hold the RIFF chunk size and are not checked; any input shorter than 12
        // bytes fails.
        return data != null && data.length >= 12
                && data[0] == 'R' && data[1] == 'I'
                && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E'
                && data[10] == 'B' && data[11] == 'P';
    }

    private static Bitmap.CompressFormat losslessWebpFormat() {
        // WEBP_LOSSLESS exists only from API 30 (Android R); older releases get the deprecated
        // WEBP format, which both callers here use with quality 100.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Bitmap.CompressFormat.WEBP_LOSSLESS
                : Bitmap.CompressFormat.WEBP;
    }
}
