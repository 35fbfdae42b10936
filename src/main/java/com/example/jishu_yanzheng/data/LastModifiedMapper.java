/*
 * Maps a File to its last-modified time in milliseconds, usable as a long sort key.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastModifiedMapper implements ToLongFunction {
    @Override
    public final long applyAsLong(Object value) {
        return ((File) value).lastModified();
    }
}
