/*
 * Gives a MaterialButton a flat, dp-sized look: 48dp minimum height, 8dp corners, no vertical
 * insets, 14sp text in mixed case, no elevation and 16dp side padding. Colours depend on Kind. The
 * disabled state uses one fixed text colour and one fixed fill for every kind, and PRIMARY uses
 * white text.
 */
package com.example.jishu_yanzheng.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;

import com.google.android.material.button.MaterialButton;

/** Applies local styling to MaterialButton instances. */
final class PetUiButtons {
    public enum Kind { PRIMARY, SECONDARY, TEXT, DANGER }

    private PetUiButtons() {
    }

    public static void style(MaterialButton button, Kind kind) {
        float density = button.getResources().getDisplayMetrics().density;
        // TextView's min height and View's minimum height are separate limits, so both are set to
        // 48dp.
        button.setMinHeight(Math.round(48 * density));
        button.setMinimumHeight(Math.round(48 * density));
        button.setCornerRadius(Math.round(8 * density));
        // With zero insets the background covers the full height instead of leaving transparent
        // bands.
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setAllCaps(false);
        button.setLetterSpacing(0f);
        button.setElevation(0f);
        // A null animator removes the elevation change on press.
        button.setStateListAnimator(null);

        // stroke is used only as the enabled text colour for non-PRIMARY kinds. The outline colour
        // is chosen separately below.
        int stroke = kind == Kind.DANGER ? Color.parseColor("#B44444") : Color.parseColor("#202328");
        // TEXT falls through to a transparent fill.
        int fill = kind == Kind.PRIMARY
                ? Color.parseColor("#202328")
                : kind == Kind.SECONDARY
                ? Color.parseColor("#F7F8FA")
                : kind == Kind.DANGER
                ? Color.parseColor("#FFECEC")
                : Color.TRANSPARENT;
        // A ColorStateList returns the first matching entry, so the not-enabled state must come
        // before the empty catch-all.
        button.setTextColor(new ColorStateList(new int[][] {
                { -android.R.attr.state_enabled },
                {}
        }, new int[] {
                Color.parseColor("#8393A0"),
                kind == Kind.PRIMARY ? Color.WHITE : stroke
        }));
        button.setBackgroundTintList(new ColorStateList(new int[][] {
                { -android.R.attr.state_enabled },
                {}
        }, new int[] { Color.parseColor("#EFF2F5"), fill }));
        // Only SECONDARY and DANGER get an outline, at least 1 px wide; at density 2.75 it is 3
        // px.
        button.setStrokeWidth(kind == Kind.SECONDARY || kind == Kind.DANGER
                ? Math.max(1, Math.round(density))
                : 0);
        button.setStrokeColor(ColorStateList.valueOf(kind == Kind.DANGER
                ? Color.parseColor("#FFD2D2")
                : Color.parseColor("#D5D9DE")));
        button.setRippleColor(ColorStateList.valueOf(kind == Kind.PRIMARY
                ? Color.parseColor("#33FFFFFF")
                : Color.parseColor("#18202328")));
        // Only the horizontal padding is replaced. The current top and bottom padding are kept.
        button.setPaddingRelative(Math.round(16 * density), button.getPaddingTop(),
                Math.round(16 * density), button.getPaddingBottom());
    }
}
