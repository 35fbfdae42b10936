/*
 * Guards a preview cache root with a lease file and removes preview directories only when their
 * contents are known. acquireLease must succeed before the root is used, and releaseLease ends the
 * lease. deleteCharged pairs removing a directory with returning its bytes to a
 * GalleryPreviewWork.Budget.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;
import java.io.IOException;

/** Owner-controlled preview disk operations. */
final class GalleryPreviewDisk {
    public GalleryPreviewDisk() {
    }

    /** Mutual exclusion for one configured preview root. */
    public static File acquireLease(File root) throws IOException {
        // Canonical and absolute forms differ when the path runs through a symbolic link or dot
        // segments, so such roots are refused before anything is created.
        if (!root.getCanonicalFile().equals(root.getAbsoluteFile())
                || !(root.isDirectory() || root.mkdirs())) {
            throw new IOException("cache_root_unverified");
        }
        File lease = new File(root, ".lease");
        // createNewFile is atomic and fails if the file exists, so a lease that was never released
        // blocks every later acquire until it is removed.
        if (!lease.createNewFile()) throw new IOException("cache_owner_or_recovery_unresolved");
        return lease;
    }

    /** Releases the lease file. */
    public static boolean releaseLease(File lease) {
        return lease != null && lease.delete() && !lease.exists();
    }

    public static boolean deleteCharged(File directory, long size, GalleryPreviewWork.Budget budget) {
        if (!deleteOwned(directory)) return false;
        // Bytes are released only after deletion succeeds, so a failed delete leaves them charged.
        budget.release(size);
        return true;
    }

    /** Deletes a directory only when it holds nothing but regular 000000.png files. */
    public static boolean deleteOwned(File directory) {
        try {
            File canonical = directory.getCanonicalFile();
            if (!canonical.equals(directory.getAbsoluteFile())) return false;
            // A directory that is already missing counts as deleted.
            if (!directory.exists()) return true;
            if (!directory.isDirectory()) return false;
            File[] files = directory.listFiles();
            if (files == null) return false;
            // Validate every direct child before removing any of them.
            for (File file : files) {
                if (!file.getName().equals("000000.png") || !file.isFile()
                        || !file.getCanonicalFile().equals(file.getAbsoluteFile())) return false;
            }
            for (File file : files) {
                // A failed delete is tolerated only when the file is gone anyway.
                if (!file.delete() && file.exists()) return false;
            }
            return directory.delete() && !directory.exists();
        } catch (IOException | SecurityException exception) {
            return false;
        }
    }
}
