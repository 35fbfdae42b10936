/*
 * Keeps a per-user copy of profile avatars on disk, named from SHA-256 hashes of the user id and
 * the avatar URL, so a stored image can be loaded instead of the remote URL. remember copies a
 * source file into a temporary file, syncs it, renames it into place, then prunes other files of
 * the same user. find and model compute the same name and treat a zero-length file as absent.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public final class ProfileAvatarCache {
    private ProfileAvatarCache() {}

    /**
     * Passes key through as the user id, which matchesOtherAvatar hashes to build the name prefix
     * it checks.
     */
    public static boolean isSupersededAvatar(File target, File existing, String key) {
        return matchesOtherAvatar(key, target, existing);
    }

    /**
     * Returns null when either id is null or empty, or when the computed file is missing or empty,
     * and model then falls back to the URL.
     */
    public static File find(File directory, String userId, String avatarUrl) {
        if (userId == null || userId.isEmpty() || avatarUrl == null || avatarUrl.isEmpty()) return null;
        File file = new File(directory, key(userId) + "_" + key(avatarUrl) + ".jpg");
        return file.isFile() && file.length() > 0L ? file : null;
    }

    /**
     * Renders each SHA-256 byte of the UTF-8 input as two lowercase hex digits, giving a
     * 64-character name part; a byte of -1 becomes 255 after the mask and prints as "ff". Any
     * failure is rethrown unchecked.
     */
    private static String key(String value) {
        try {
            StringBuilder result = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                result.append(String.format(Locale.US, "%02x", item & 0xff));
            }
            return result.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * True only for a regular file that is not target and whose name starts with the user's hash
     * plus an underscore.
     */
    private static boolean matchesOtherAvatar(String userId, File target, File file) {
        return file.isFile()
                && file.getName().startsWith(key(userId) + "_")
                && !file.equals(target);
    }

    /**
     * Returns the cached File when one exists for the current URL, otherwise the URL string;
     * returns null for a missing user or a blank URL.
     */
    public static Object model(Context context, MyUser user) {
        if (user == null || user.getAvatarUrl() == null || user.getAvatarUrl().trim().isEmpty()) return null;
        File cached = find(new File(context.getFilesDir(), "profile_avatars"), user.getObjectId(), user.getAvatarUrl());
        return cached == null ? user.getAvatarUrl() : cached;
    }

    public static void remember(Context context, String userId, String avatarUrl, File source) throws IOException {
        remember(new File(context.getFilesDir(), "profile_avatars"), userId, avatarUrl, source);
    }

    public static void remember(File directory, String userId, String avatarUrl,
                                File source) throws IOException {
        if (userId == null || userId.isEmpty() || avatarUrl == null || avatarUrl.isEmpty()) {
            throw new IOException("missing_avatar_identity");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("avatar_cache_unavailable");
        }
        File destination = new File(directory,
                key(userId) + "_" + key(avatarUrl) + ".jpg");
        // An avatar is already stored for this user and URL, so copying and pruning are both
        // skipped.
        if (destination.isFile() && destination.length() > 0L) return;
        // Creating the temporary file in the cache directory itself keeps the later renameTo on
        // one file system.
        File temporary = File.createTempFile("avatar_", ".tmp", directory);
        try {
            try (FileInputStream input = new FileInputStream(source);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                // Forces the copied bytes to the device before the rename, so the final name does
                // not point at unsynced data.
                output.getFD().sync();
            }
            // An empty copy or a failed rename counts as a commit failure.
            if (temporary.length() <= 0L || !temporary.renameTo(destination)) {
                throw new IOException("avatar_cache_commit_failed");
            }
            File[] candidates = directory.listFiles(new AvatarFileFilter(destination, userId));
            if (candidates != null) {
                // Keep only the most recent older avatar of this user.
                Arrays.sort(candidates,
                        Comparator.comparingLong(File::lastModified).reversed());
                // Starts at 1 so that index 0, the newest candidate after the descending sort,
                // survives; delete results are ignored.
                for (int index = 1; index < candidates.length; index++) {
                    candidates[index].delete();
                }
            }
        } finally {
            // After a successful rename the temporary path no longer exists and this does nothing;
            // on failure it discards the partial copy.
            temporary.delete();
        }
    }

}
