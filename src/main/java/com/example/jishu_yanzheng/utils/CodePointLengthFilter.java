package com.example.jishu_yanzheng.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a pet name within 10 characters counted as code points, the same limit a0_2.petDisplayName applies when
 * the name is saved, so an emoji or other surrogate pair counts once and is never cut in half.
 */
public final class CodePointLengthFilter implements InputFilter {
    private static final int MAX_CODE_POINTS = 10;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int kept = Character.codePointCount(dest, 0, dest.length())
                - Character.codePointCount(dest, dstart, dend);
        int room = MAX_CODE_POINTS - kept;
        int incoming = Character.codePointCount(source, start, end);
        if (incoming <= room) {
            return null;
        }
        if (room <= 0) {
            return "";
        }
        return source.subSequence(start, Character.offsetByCodePoints(source, start, room));
    }
}
