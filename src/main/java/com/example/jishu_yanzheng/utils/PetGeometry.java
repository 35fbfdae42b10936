/*
 * Supplies the pet and screen measurements that PetBubbleLayouter places its bubble with.
 */
package com.example.jishu_yanzheng.utils;

public interface PetGeometry {
    int getPetX();
    int getPetY();
    int getPetWidth();
    boolean isEdgeIdling();
    int getScreenWidth();
}
