/*
 * Holds one catalog entry as final fields set once by the constructor, so an item never changes
 * after it is built; the id, name, description and image resource are read back through getters.
 */
package com.example.jishu_yanzheng.data;

/** One entry of the virtual shop catalog (ShopRepository.getCatalog). */
public class ShopItem {
    private final String id;
    private final String name;
    private final String description;
    private final int type;
    private final int price;
    private final int imageResId;
    private final String animAsset;
    private final String extra;

    /**
     * Stores each argument as given, with no checks, so a null string stays null.
     */
    public ShopItem(String id, String name, String description, int type, int price, int imageResId,
                    String animAsset, String extra) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.price = price;
        this.imageResId = imageResId;
        this.animAsset = animAsset;
        this.extra = extra;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public int getImageResId() { return imageResId; }
}
