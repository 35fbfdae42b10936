package com.example.jishu_yanzheng.data;

import java.io.File;
import java.io.FileFilter;

/**
 * A file filter that accepts cached avatar files in a base directory relative
 * to a given file name.
 */
public final class AvatarFileFilter implements FileFilter {
    /**
     * The name each candidate is compared against; it is passed on unchanged.
     */
    public final String name;
    public final File baseDir;

    public AvatarFileFilter(File baseDir, String keepName) {
        this.name = keepName;
        this.baseDir = baseDir;
    }

    /**
     * Accepts a file only when the avatar cache reports it superseded relative to baseDir and
     * name.
     */
    @Override public final boolean accept(File pathname) {
        return com.example.jishu_yanzheng.data.ProfileAvatarCache.isSupersededAvatar(baseDir, pathname, name);
    }
}
