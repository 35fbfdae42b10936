package androidx.activity;

import android.os.Bundle;

import androidx.fragment.app.c0_2;
import androidx.lifecycle.p0_2;

/**
 * Saved-state provider that delegates to the component selected by {@code a}.
 */
public final class f implements androidx.savedstate.c_2 {
    public final int a;
    public final Object b;

    public f(Object o, int i) {
        a = i;
        b = o;
    }

    @Override
    public final Bundle a() {
        switch (a) {
            case 0:
                // Mode 0 saves through ComponentActivity. Any other mode uses p0_2.
                return ComponentActivity.b((c0_2) b);
            default:
                return p0_2.a((p0_2) b);
        }
    }

}
