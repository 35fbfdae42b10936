/*
 * Shows a full-screen guide image and overlays a start button that must line up with the button
 * drawn in the artwork. Each layout change of the image view posts a placement pass, which scales
 * the artwork's pixel box by the fit-center scale and centring offsets. The last placed rectangle
 * is cached so an unchanged result skips the layout update. The button background is mutated once
 * in onCreate so that radius changes on it do not affect other views, and finish suppresses the
 * exit animation.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ywc.AMi.R;

import host.BaseActivity;

/**
 * 新用户上手引导页。
 * 「开始使用」按钮的像素坐标以美术图（941×1672）为准：(197,1503)-(744,1620)，
 * 由 placeStartButton() 按当前视图尺寸等比换算定位。
 */
public class NewUserGuideActivity extends BaseActivity {

    private static final String TAG = "NewUserGuide";

    // 美术图原始像素坐标（941×1672）
    private static final float IMG_W = 941f;
    private static final float IMG_H = 1672f;

    private static final float BTN_LEFT   = 197f;
    private static final float BTN_TOP    = 1503f;
    private static final float BTN_RIGHT  = 744f;
    private static final float BTN_BOTTOM = 1620f;

    private static final float BTN_RADIUS  = 26f;
    private static final float BTN_TEXT_SIZE = 38f;

    private ImageView guideImage;
    private TextView  startButton;
    private Drawable  startButtonBg;

    /**
     * Set to -1 so the first placement never matches the cache and always applies.
     */
    private int lastWidth  = -1;
    private int lastHeight = -1;
    private int lastLeft   = -1;
    private int lastTop    = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 透明状态栏，内容延伸到状态栏下
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        setContentView(R.layout.activity_new_user_guide);

        guideImage  = findViewById(R.id.iv_new_user_guide);
        startButton = findViewById(R.id.btn_guide_start);

        // 「开始使用」结束引导并返回上一页
        if (startButton != null) {
            startButton.setOnClickListener(new NavigationClickListener(this, 5));
            Drawable bg = startButton.getBackground();
            if (bg != null) {
                // mutate gives this button its own drawable state, so the corner radius set later
                // does not leak to other views built from the same resource.
                startButtonBg = bg.mutate();
                startButton.setBackground(startButtonBg);
            }
        }

        if (guideImage != null) {
            guideImage.addOnLayoutChangeListener(new PullLayoutListener(this, 2));
        }
    }

    static void finishOnClick(NewUserGuideActivity activity, View v) {
        activity.finish();
    }

    static void onGuideLayoutChanged(NewUserGuideActivity activity, View v, int l, int t, int rr, int b, int ol, int ot, int orr, int ob) {
        if (activity.guideImage != null) {
            // Placement is posted to run after the current layout pass, since changing layout
            // params inside the layout callback would request layout in the middle of that pass.
            activity.guideImage.post(new LifecycleRunnable(activity, 17));
        }
    }

    static void advanceGuide(NewUserGuideActivity activity) {
        activity.placeStartButton();
    }

    /** 按 centerInside 计算图在 ImageView 内的实际内容区，再把按钮像素框等比换算到屏幕坐标 */
    private void placeStartButton() {
        if (guideImage == null || startButton == null) return;
        int ow = guideImage.getWidth();
        int oh = guideImage.getHeight();
        if (ow <= 0 || oh <= 0) return; // 布局未就绪，跳过

        // For a 1080x1920 view, scale = min(1.1477, 1.1483) = 1.1477, padX = 0 and padY ≈ 0.51,
        // giving btnW 628, btnH 134, btnX 226 and btnY 1726.
        float scale = Math.min(ow / IMG_W, oh / IMG_H); // fitCenter 缩放比
        float padX  = (ow - IMG_W * scale) / 2f;   // 左右留白
        float padY  = (oh - IMG_H * scale) / 2f;   // 上下留白

        int   btnW   = Math.round((BTN_RIGHT  - BTN_LEFT) * scale);
        int   btnH   = Math.round((BTN_BOTTOM - BTN_TOP)  * scale);
        int   btnX   = Math.round(BTN_LEFT * scale + padX);
        int   btnY   = Math.round(BTN_TOP  * scale + padY);

        // An unchanged rectangle returns early; setting layout params again would trigger another
        // layout change and a further placement pass.
        if (btnW == lastWidth && btnH == lastHeight && btnX == lastLeft && btnY == lastTop) return;
        lastWidth = btnW; lastHeight = btnH; lastLeft = btnX; lastTop = btnY;

        // Assumes the button's parent is a FrameLayout, since these params are cast to
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) startButton.getLayoutParams();
        lp.gravity      = Gravity.START | Gravity.TOP;
        lp.width        = btnW;
        lp.height       = btnH;
        lp.leftMargin   = btnX;
        lp.topMargin    = btnY;
        startButton.setLayoutParams(lp);

        // 文字与圆角随实际按钮尺寸等比
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, BTN_TEXT_SIZE * scale);
        applyCornerRadius(BTN_RADIUS * scale);

        Log.i(TAG, "start button placed: imgView=" + ow + "x" + oh
                + " scale=" + scale
                + " -> rect=[" + btnX + "," + btnY + "][" + (btnX + btnW) + "," + (btnY + btnH) + "]"
                + " viewNow=" + startButton.getWidth() + "x" + startButton.getHeight());
    }

    /** 把圆角像素距离写入按钮背景所有 GradientDrawable（含 ripple 内层） */
    private void applyCornerRadius(float radiusPx) {
        applyRadiusTo(startButtonBg, radiusPx);
    }

    /**
     * Recurses through LayerDrawable layers, which include ripple backgrounds, to set the radius
     * on every nested GradientDrawable; other drawable types are left unchanged.
     */
    private void applyRadiusTo(Drawable d, float r) {
        if (d instanceof GradientDrawable) {
            ((GradientDrawable) d).setCornerRadius(r);
        } else if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                applyRadiusTo(ld.getDrawable(i), r);
            }
        }
    }

    // finish() 时不做退出动画。
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
