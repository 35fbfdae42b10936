package com.example.jishu_yanzheng.testing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Look-ups of the views a screen or dialog shows, as a user finds them: by text, type or description. */
public final class Views {
    private Views() {
    }

    public static View text(View root, String text) {
        return text(root, text, null);
    }

    /** The first TextView showing text, other than skip. */
    public static View text(View root, String text, View skip) {
        if (root != skip && root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text, skip);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of type under root. */
    public static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view whose content description is description. */
    public static View described(View root, String description) {
        if (description.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = described(((ViewGroup) root).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }
}
