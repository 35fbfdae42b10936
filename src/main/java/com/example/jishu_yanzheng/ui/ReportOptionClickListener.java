/*
 * Serves two option sheets with one click listener class. Kind 0 calls
 * CustomPetDetailActivity.onOptionToggled and any other kind calls
 * GalleryPetDetailActivity.onReportSheetItemClicked, each with the stored index and the clicked
 * view.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

// Handles a click on an option row; the field types depend on kind.
public final class ReportOptionClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * An array for both kinds, boolean[] or int[]. Arrays are shared by reference, so writes a
     * handler makes to its elements are seen by every listener built with the same array.
     */
    public final Object first;
    public final int index;
    public final Object second;
    public final Object third;

    public ReportOptionClickListener(Object first, int index, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.index = index;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0 -> { boolean[] first = (boolean[]) this.first; TextView second = (TextView) this.second; MaterialButton[] third = (MaterialButton[]) this.third; CustomPetDetailActivity.onOptionToggled(first, index, second, third, v); }
            default -> { int[] first = (int[]) this.first; ArrayList second = (ArrayList) this.second; LinearLayout third = (LinearLayout) this.third; GalleryPetDetailActivity.onReportSheetItemClicked(first, index, second, third, v); }
        }
    }
}
