/*
 * Immutable holder of a name, an image path and an update time; the constructor takes them in a
 * different order from the field declarations.
 */
package com.example.jishu_yanzheng.config;

public final class PetInfo {
    public final String imagePath;
    public final String name;
    public final long updatedAt;

    public PetInfo(long updatedAt, String name, String imagePath) {
        this.updatedAt = updatedAt;
        this.name = name;
        this.imagePath = imagePath;
    }
}
