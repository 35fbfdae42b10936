package com.example.jishu_yanzheng.testing;

import android.system.ErrnoException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Android opens a directory read-only (Os.open) to fsync it after renames (the account commit
 * journal does); Robolectric's ShadowLinux opens paths as files and fails with EIO on a directory.
 * Registered in robolectric.properties; fsync/close on the returned descriptor are no-ops here.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class DirectoryOpenShadow extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (new File(path).isDirectory()) return new FileDescriptor();
        return super.open(path, flags, mode);
    }
}
