/*
 * Builds the shop catalog in memory: three skins priced 0, 500 and 1200, each with a drawable
 * resource and an optional animation file name.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import com.ywc.AMi.R;

import java.util.ArrayList;
import java.util.List;

public class ShopRepository {

    // 虚拟商品清单
    public static List<ShopItem> getCatalog() {
        // A new list is built on each call, so changing one caller's copy never affects another.
        List<ShopItem> list = new ArrayList<>();

        list.add(new ShopItem("skin_default", "原味米粒", "最经典的米粒，初始陪伴伙伴", 1, 0, R.drawable.pet_bg, null, null));
        list.add(new ShopItem("skin_pink", "粉红回忆", "换上粉嫩的新装", 1, 500, R.drawable.pet_skin_2, null, null));
        list.add(new ShopItem("skin_ghost", "暗夜幽灵", "万圣节限定装扮", 1, 1200, R.drawable.pet_skin_3, "halloween.svga", null));


        return list;
    }

    /**
     * 购买并装备商品的占位入口，目前始终返回 false。
     */
    public static boolean buyAndEquipItem(Context context, ShopItem item) {
        return false;
    }
}
