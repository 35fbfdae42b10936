/*
 * Listener that ignores the activity it receives and calls ComponentActivity.a with the stored
 * c0_2.
 */
package androidx.activity;

import androidx.fragment.app.c0_2;

public final class g implements androidx.activity.contextaware.d_2 {
    public final c0_2 a;

    public g(c0_2 a) {
        this.a = a;
    }

    @Override
    public final void a(ComponentActivity context) {
        ComponentActivity.a(this.a);
    }

}
