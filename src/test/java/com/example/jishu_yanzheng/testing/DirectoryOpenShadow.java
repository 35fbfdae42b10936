package com.example.jishu_yanzheng.testing;

import java.io.File;
import java.io.FileDescriptor;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The host's open(2) as Android has it: a directory opens read-only (the app fsyncs directories
 * after renames). Robolectric's ShadowLinux opens through RandomAccessFile, which refuses
 * directories; fsync and close of the returned descriptor are no-ops under Robolectric.
 */
@Implements(value = Linux.class, isInAndroidSdk = false)
public class DirectoryOpenShadow extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws android.system.ErrnoException {
        return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
    }
}
