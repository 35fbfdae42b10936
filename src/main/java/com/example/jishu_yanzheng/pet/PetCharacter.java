/*
 * Immutable description of one pet character: id, display name, unlock flag, asset folder,
 * illustration drawable, artist id and description text, each exposed by a getter.
 */
package com.example.jishu_yanzheng.pet;

public class PetCharacter {

    private final String id;
    private final String name;
    private final boolean isUnlocked;
    private final String assetFolder; // 对应 assets 下文件夹名
    private final int illustrationResId;
    private final String artistId;
    private final String description;

    /**
     * Shorter form for callers without artwork: the illustration id defaults to 0 and the artist
     * id and description to empty strings.
     */
    public PetCharacter(String id, String name, boolean isUnlocked, String assetFolder) {
        this(id, name, isUnlocked, assetFolder, 0, "", "");
    }

    public PetCharacter(
            String id,
            String name,
            boolean isUnlocked,
            String assetFolder,
            int illustrationResId,
            String artistId,
            String description) {
        this.id = id;
        this.name = name;
        this.isUnlocked = isUnlocked;
        this.assetFolder = assetFolder;
        this.illustrationResId = illustrationResId;
        this.artistId = artistId;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    public String getAssetFolder() {
        return assetFolder;
    }

    public int getIllustrationResId() {
        return illustrationResId;
    }

    public String getArtistId() {
        return artistId;
    }

    public String getDescription() {
        return description;
    }
}
