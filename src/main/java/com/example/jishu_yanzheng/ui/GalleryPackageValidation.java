/*
 * Checks an unpacked pet package directory before it is accepted. The server id must pass the
 * given predicate and pet.json must be contained. Then the publication check or the compatibility
 * check runs, depending on whether publication.json exists.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;
import java.io.IOException;
import java.util.function.Predicate;

final class GalleryPackageValidation {
    public interface Check { void run(File package_dir) throws Exception; }

    /**
     * Throws unless candidate is a non-empty regular file whose canonical path equals its absolute
     * path, which rejects links and aliases.
     */
    public static void requireContained(File root, File candidate) throws IOException {
        File canonical = candidate.getCanonicalFile();
        String rootPath = root.getCanonicalPath();
        if (!androidx.activity.h_2.appendAndIsPrefixOf(new StringBuilder().append(rootPath), java.io.File.separator, canonical.getPath())
                || !canonical.equals(candidate.getAbsoluteFile())
                || !candidate.isFile() || candidate.length() == 0) {
            throw new IOException("compatibility:missing_or_unsafe_resource");
        }
    }

    public static void validate(File directory, String server_pet_id, java.util.function.Predicate<String> is_server_id,
                         Check published, Check compatible) throws Exception {
        if (!is_server_id.test(server_pet_id)) throw new IOException("compatibility:missing_or_conflicting_server_id");
        File destination = directory.getCanonicalFile();
        requireContained(destination, new File(destination, "pet.json"));
        File publication = new File(destination, "publication.json");
        // A backup with no publication file fails rather than falling through to the compatibility
        // check.
        if (!publication.exists() && new File(destination, "publication.json.bak").exists()) {
            throw new IOException("compatibility:invalid_publication");
        }
        if (publication.exists()) {
            try {
                requireContained(destination, publication);
                published.run(destination);
            } catch (Exception error) {
                throw new IOException("compatibility:invalid_publication", error);
            }
        } else {
            compatible.run(destination);
        }
    }
}
