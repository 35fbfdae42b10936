/*
 * Position, screen-size, rotation, scale, relative-move, edge-docking and restore operations that
 * a pet view exposes to movement logic.
 */
package com.example.jishu_yanzheng.pet;

public interface IPetMover {
    int getX();
    int getY();
    int getScreenWidth();
    int getScreenHeight();
    void setRotation(float angle);
    void setScaleX(float scale);
    void moveBy(int dx, int dy);
    void dockToEdge(boolean isLeft, boolean isCeil, String gravityMode);
    void restorePosition();
}
