/*
 * Builds PetAction objects from an asset folder, a single file or a file-system folder, and
 * returns an empty action instead of null when nothing usable is found. Frames are ordered by name
 * length first and then lexically, so 2.png comes before 10.png. File-system folders may also
 * carry per-frame durations, read from a manifest.json beside the frames or from
 * app_idle_metadata.json two levels up.
 */
package com.example.jishu_yanzheng.pet;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PetActionLoader {

    public static int compareNameOrder(String name1, String name2) {
        return compareNames(name1, name2);
    }

    public static int compareFileNameOrder(String name1, String name2) {
        return compareNames(name1, name2);
    }

    /**
     * Sorting by length first keeps unpadded numbers in numeric order, so 9.png (5 chars) precedes
     * 10.png (6 chars); equal lengths fall back to String.compareTo.
     */
    private static int compareNames(String name1, String name2) {
        if (name1.length() != name2.length()) return name1.length() - name2.length();
        return name1.compareTo(name2);
    }

    public static boolean acceptFrameImage(File file) {
        return file.isFile() && isFrameImageName(file.getName());
    }

    /**
     * Used for file folders only: preview images are excluded from the frames there, while asset
     * folders keep them.
     */
    private static boolean isFrameImageName(String name) {
        if (!isSupportedImageName(name)) return false;
        return !"preview.png".equalsIgnoreCase(name) && !"preview.webp".equalsIgnoreCase(name);
    }

    /**
     * The extension check is case-insensitive and accepts webp, png and jpg.
     */
    private static boolean isSupportedImageName(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase();
        return lower.endsWith(".webp") || lower.endsWith(".png") || lower.endsWith(".jpg");
    }

    /**
     * Yields a one-frame FILE action with the absolute path, or an empty one if the path is blank
     * or is not an existing file.
     */
    public static PetAction loadFromFile(String filePath, int intervalMs, boolean isLoop) {
        if (filePath == null || filePath.trim().isEmpty()) {
            return new PetAction(new String[0], intervalMs, isLoop, PetAction.SourceType.FILE);
        }
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            return new PetAction(new String[]{file.getAbsolutePath()}, intervalMs, isLoop, PetAction.SourceType.FILE);
        }
        return new PetAction(new String[0], intervalMs, isLoop, PetAction.SourceType.FILE);
    }

    public static PetAction loadFromFileFolder(String folderPath, int intervalMs, boolean isLoop) {
        if (folderPath == null || folderPath.trim().isEmpty()) {
            return new PetAction(new String[0], intervalMs, isLoop, PetAction.SourceType.FILE);
        }
        File folder = new File(folderPath);
        File[] files = folder.listFiles(PetActionLoader::acceptFrameImage);
        if (files == null || files.length == 0) {
            return new PetAction(new String[0], intervalMs, isLoop, PetAction.SourceType.FILE);
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return compareFileNameOrder(f1.getName(), f2.getName());
            }
        });
        java.util.ArrayList<String> imagePathList = new java.util.ArrayList<>();
        for (File file : files) {
            imagePathList.add(file.getAbsolutePath());
        }
        String[] paths = imagePathList.toArray(new String[0]);
        // When durations are found, the first one also becomes the action's interval.
        int[] durations = readFrameDurations(folder, paths.length);
        int baseInterval = durations != null ? durations[0] : intervalMs;
        return new PetAction(paths, baseInterval, isLoop, PetAction.SourceType.FILE, durations);
    }

    /**
     * The asset variant reads no per-frame durations and applies no preview filter. A listing
     * error is printed, and the frames gathered so far, normally none, are used.
     */
    public static PetAction loadFromFolder(Context context, String folderPath, int intervalMs, boolean isLoop) {
        if (context == null) {
            return new PetAction(new String[0], intervalMs, isLoop);
        }
        java.util.ArrayList<String> imagePathList = new java.util.ArrayList<>();
        AssetManager assetManager = context.getAssets();
        try {
            String[] fileList = assetManager.list(folderPath);
            if (fileList != null) {
                Arrays.sort(fileList, PetActionLoader::compareNameOrder);
                for (String fileName : fileList) {
                    if (isSupportedImageName(fileName)) {
                        imagePathList.add(folderPath + "/" + fileName);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new PetAction(imagePathList.toArray(new String[0]), intervalMs, isLoop);
    }

    /**
     * Accepts only a JSON array with exactly one integer per frame, each from 16 to 60000 ms. Any
     * other length, a fractional or non-numeric entry, or an out-of-range value rejects the whole
     * array.
     */
    private static int[] parseDurations(JSONArray durations, int frameCount) {
        if (durations == null || durations.length() != frameCount) return null;
        int[] result = new int[frameCount];
        for (int i = 0; i < result.length; i++) {
            Object value = durations.opt(i);
            if (!(value instanceof Integer) && !(value instanceof Long)) return null;
            long duration = ((Number) value).longValue();
            if (duration < 16L || duration > 60_000L) return null;
            result[i] = (int) duration;
        }
        return result;
    }

    /**
     * Lookup order: manifest durations_ms, then manifest interval_ms applied to every frame, then
     * the metadata file's entry under actions keyed by this folder's name, then its top-level
     * durations_ms. A parse error just moves on to the next source, but a per-action array that is
     * present and invalid is not replaced by the top-level one.
     */
    private static int[] readFrameDurations(File folder, int frameCount) {
        if (folder == null || frameCount <= 0) return null;
        // Both sources need a grandparent folder; without one no durations are read, not even from
        // the manifest.
        File source = folder.getParentFile() == null ? null : folder.getParentFile().getParentFile();
        if (source == null) return null;
        File manifest = new File(folder, "manifest.json");
        if (manifest.exists() && manifest.isFile()) {
            try {
                JSONObject json = new JSONObject(readText(manifest));
                int[] parsed = parseDurations(json.optJSONArray("durations_ms"), frameCount);
                if (parsed != null) return parsed;
                int[] uniform = uniformDurations(json.opt("interval_ms"), frameCount);
                if (uniform != null) return uniform;
            } catch (Exception ignored) {}
        }
        File metadata = new File(source, "app_idle_metadata.json");
        if (metadata.exists() && metadata.isFile()) {
            try {
                JSONObject json = new JSONObject(readText(metadata));
                JSONArray top = json.optJSONArray("durations_ms");
                JSONObject actions = json.optJSONObject("actions");
                JSONArray actionDurations = null;
                if (actions != null) {
                    JSONObject action = actions.optJSONObject(folder.getName());
                    if (action != null) actionDurations = action.optJSONArray("durations_ms");
                }
                return parseDurations(actionDurations != null ? actionDurations : top, frameCount);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    private static String readText(File file) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        try (java.io.FileInputStream input = new java.io.FileInputStream(file)) {
            while ((length = input.read(buffer)) >= 0) output.write(buffer, 0, length);
        }
        return output.toString("UTF-8");
    }

    /**
     * Applies the same integer and range rules as parseDurations, repeated for every frame.
     */
    private static int[] uniformDurations(Object value, int frameCount) {
        if (!(value instanceof Integer) && !(value instanceof Long)) return null;
        long duration = ((Number) value).longValue();
        if (duration < 16L || duration > 60_000L) return null;
        int[] result = new int[frameCount];
        java.util.Arrays.fill(result, (int) duration);
        return result;
    }
}
